/*
 * Builds and sends an HTTP response on the client's socket. Status, headers and cookies are
 * collected first. writeHeaders then emits them once, after which the output is wrapped in gzip
 * when the server asks for it. writeFile, writeNulls and setStatusCode with true each close the
 * socket, so a connection carries one body.
 */
package elmelio.mws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Response {

    public OutputStream out;
    public Client client;
    public HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
    GZIPOutputStream gzout;

    public void setCookie(String key, String value) {
        this.cookies.put(key, new Cookie(key, value));
    }

    public void setCookie(String key, String value, long msTilExpire) {
        this.cookies.put(key, new Cookie(key, value, msTilExpire));
    }

    public void setCookie(String key, Cookie cookie) {
        this.cookies.put(key, cookie);
    }

    /**
     * An expiry 1000 ms after the epoch is long past, so the browser drops the cookie.
     */
    public void deleteCookie(String key) {
        Cookie cookie = new Cookie(key, "");
        cookie.expire = 1000;
        cookies.put(key, cookie);
    }

    public Response(OutputStream out, Client client) throws IOException {
        this.out = out;
        this.client = client;
    }

    /**
     * With handleDefault, the status's file is sent, or a small HTML page when it has none. The
     * socket is closed in every case.
     */
    public void setStatusCode(StatusCodes code, boolean handleDefault) throws IOException {
        setStatusCode(code);
        if (handleDefault && code != null) {
            if (code.getFile() != null)
                writeFile(code.getFile());
            else
                writeString("<title>" + code.getCode() + " Error</title><b>" + code.toString() + "</b>");
        }
        this.close();
    }

    /**
     * 0 means no code was set, and writeHeaders then sends OK.
     */
    public int code;

    public void setStatusCode(StatusCodes code) {
        this.code = code.getCode();
    }

    public void setStatusCode(int code) {
        this.code = code;
    }

    /**
     * Writes to the current out: the raw socket before headers are done, the gzip stream after.
     * Nothing is written once the socket is closed.
     */
    public void rawWriteString(String str) throws IOException {
        if (!client.socket.isClosed())
            this.out.write(str.getBytes("UTF-8"));
    }

    /**
     * Only sets the code and Location; nothing is sent until a later write.
     */
    public void redirect(String newURL, boolean temp) {
        setStatusCode(temp ? StatusCodes.TemporaryRedirect : StatusCodes.MovedPermanently);
        setHeader("Location", newURL);
    }

    public HashMap<String, String> headers = new HashMap<String, String>();

    public void writeHeaders() throws IOException {
        // The flag makes repeated calls no-ops, so writeString can be called many times.
        if (writtenHeaders)
            return;
        // Under gzip, Content-Length is removed, because the compressed size differs from the
        // file's length.
        if (client.server.shouldGzip) {
            headers.remove("Content-Length");
            setHeader("Content-Encoding", "gzip");
        }
        rawWriteString("HTTP/1.1 ");
        rawWriteString(this.code != 0 ? StatusCodes.getStatusCode(this.code).toString() : StatusCodes.OK.toString());
        this.rawWriteString("\r\n");

        // Headers come from a HashMap, so their order on the wire is not fixed.
        Iterator<Map.Entry<String, String>> headerSet = headers.entrySet().iterator();
        while (headerSet.hasNext()) {
            Map.Entry<String, String> header = headerSet.next();
            this.rawWriteString(header.getKey() + ": " + header.getValue() + "\r\n");
        }
        Iterator<Map.Entry<String, Cookie>> cookieSet = cookies.entrySet().iterator();
        while (cookieSet.hasNext()) {
            Map.Entry<String, Cookie> cookie = cookieSet.next();
            this.rawWriteString(cookie.getValue().getHeaderString() + "\r\n");
        }
        this.rawWriteString("\r\n");
        writtenHeaders = true;
        // Wrapping happens only after the header block, so headers stay uncompressed. With
        // syncFlush true, each flush pushes out the compressed data so far.
        if (client.server.shouldGzip) {
            out = new GZIPOutputStream(out, true);
        }
    }

    public void setHeader(String key, Object value) {
        this.headers.put(key, value.toString());
    }

    /**
     * finish writes the gzip trailer before the socket closes; without it the body would be
     * incomplete.
     */
    public void close() throws IOException {
        if (out instanceof GZIPOutputStream)
            ((GZIPOutputStream) out).finish();
        client.socket.close();
    }

    public boolean writtenHeaders = false;

    /**
     * This is used for basic writes, only use writeFile for writing a file, or your file will be massive!
     */
    public void writeString(String str) throws IOException {
        if (!client.socket.isClosed())
            writeHeaders();
        // Uses the platform default charset, while rawWriteString encodes UTF-8.
        if (!client.socket.isClosed())
            out.write(str.getBytes());
    }

    /**
     * Static, so a change affects the buffer size of every response.
     */
    public static int CHUNK_SIZE = 1024;

    /**
     * Sends size zero bytes in chunks, e.g. 2500 goes out as 1024, 1024, 452, then closes.
     */
    public void writeNulls(int size) throws IOException {
        setHeader("Content-Length", size);
        writeHeaders();
        byte[] buffer = new byte[CHUNK_SIZE];
        int len = 0;
        for (int written = 0; written < size; written += len) {
            len = Math.min(CHUNK_SIZE, size - written);
            out.write(buffer, 0, len);
        }
        close();
    }

    public void writeFile(File f) throws IOException {
        // An unreadable file gets the Forbidden page, which closes the socket.
        if (!f.canRead()) {
            setStatusCode(StatusCodes.Forbidden, true);
            return;
        }
        setHeader("Content-Length", f.length());
        writeHeaders();
        byte[] buffer = new byte[CHUNK_SIZE];
        int len = 0;
        FileInputStream in = new FileInputStream(f);
        try {
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
        } finally {
            // The file stream is closed even when writing to the socket fails.
            in.close();
        }
        close();
    }

    public boolean isClosed() {
        return client.socket.isClosed();
    }

}
