/*
 * Serves one accepted connection by handling exactly one request on it. The constructor takes the
 * socket's streams and calls read at once. Request parses the incoming text and resolves the
 * target file, and Response writes to the same output stream. The file is sent only if it exists,
 * is not a directory, the socket is still open and the MIME manager did not hand the request to a
 * hook.
 */
package elmelio.mws;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class Client {

    public Socket socket;
    private OutputStream out;
    private InputStream in;
    private BufferedReader reader;
    public File rootDir;
    public Server server;
    public Response response;
    public Request request;

    public Client(Socket s, Server server) throws IOException {
        rootDir = server.rootDir;
        this.server = server;
        socket = s;
        out = s.getOutputStream();
        in = s.getInputStream();
        reader = new BufferedReader(new InputStreamReader(in));
        // Handling runs inside the constructor, so creating a Client blocks until this request has
        // been answered.
        read();
    }

    public void read() throws IOException {
        request = new Request(reader, this);
        response = new Response(out, this);

        request.process();

        File reqFile = request.requestFile;
        // setStatusCode with true writes an error page and closes the socket, so returning here
        // ends the connection.
        if (!reqFile.exists()) {
            response.setStatusCode(StatusCodes.NotFound, true);
            this.server.logger.fine(StatusCodes.NotFound.toString() + " @ " + reqFile.getPath());
            return;
        }
        if (reqFile.isDirectory()) {
            response.setStatusCode(StatusCodes.Forbidden, true);
            this.server.logger.fine(StatusCodes.Forbidden.toString() + " @ " + reqFile.getPath());
            return;
        }
        // The extension is the text after the last dot, for example index.html gives html. A name
        // with no dot gives the whole name, because lastIndexOf returns -1. getMime returns false
        // when a hook answered, which skips writeFile.
        if (!response.isClosed())
            if (this.server.mgr.getMime(reqFile.getName().substring(reqFile.getName().lastIndexOf('.') + 1), request, response))
                response.writeFile(reqFile);
    }
}
