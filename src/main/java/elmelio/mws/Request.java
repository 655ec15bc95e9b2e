/*
 * Parses one HTTP request from the client's reader: the request line, headers, cookies and an
 * optional POST body. It then maps the path to a file under the root chosen by the Host header.
 * The constructor only stores its arguments; process does the work and must run before the fields
 * are read.
 */
package elmelio.mws;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HashMap;

public class Request {

    public static enum RequestMethod {
        HEAD, GET, POST, PUT, DELETE, TRACE, OPTIONS, CONNECT, PATCH;
    }

    /**
     * Start as empty maps, so lookups need no null check when there is no query or body.
     */
    public HashMap<String, String> GET = new HashMap<String, String>();
    public HashMap<String, String> POST = new HashMap<String, String>();
    /**
     * Stays null until process runs; keys are stored lowercased.
     */
    public HashMap<String, String> headers;
    public HashMap<String, String> cookies = new HashMap<String, String>();
    public RequestMethod requestMethod;
    public File requestFile;
    public InetAddress IP;
    public Client client;
    private BufferedReader reader;
    private Client cli;

    /**
     * A missing cookie gives "" rather than null.
     */
    public String getCookie(String key) {
        return cookies.containsKey(key) ? cookies.get(key) : "";
    }

    public String getRequestHeader(String header) {
        return headers.get(header.toLowerCase());
    }

    /**
     * "a=1&b&c=x=y" gives a→1, b→"" and c→"x=y". A later duplicate key overwrites an earlier one,
     * and an empty line yields one entry "" → "".
     */
    public HashMap<String, String> ParseKV(String line) {
        HashMap<String, String> ret = new HashMap<String, String>();
        String[] pairs = line.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String part = pairs[i];
            int eqPos = part.indexOf('=');
            String value;
            if (eqPos == -1)
                value = "";
            else
                value = part.substring(eqPos + 1);
            String key = part.substring(0, (eqPos == -1 ? part.length() : eqPos));
            ret.put(Server.unescape(key), Server.unescape(value));
        }
        return ret;
    }

    public Request(BufferedReader reader, Client cli) throws IOException {
        this.cli = cli;
        this.reader = reader;
    }

    /**
     * Normalizes the joined path and rejects it when it leaves the root. For example, root
     * /srv/www with path /../x normalizes to /srv/x and throws. The returned File keeps the
     * unnormalized path.
     */
    private static File resolveInRoot(File rootDir, String path) throws IOException {
        Path base = rootDir.getAbsoluteFile().toPath().normalize();
        Path target = new File(base.toFile(), path).toPath().normalize();
        if (!target.startsWith(base))
            throw new IOException("Invalid URL Request!");
        return new File(rootDir, path);
    }

    public String fixedPath = null;

    public void process() throws IOException {
        this.client = cli;
        this.IP = cli.socket.getInetAddress();
        headers = new HashMap<String, String>();
        // A null first line means the stream ended before any request arrived.
        String firstLine = reader.readLine();
        if (firstLine == null)
            throw new IOException("Bad Request");
        // "GET /a?x=1 HTTP/1.1" splits into three parts; fewer throws. The method is uppercased,
        // so "get" is accepted.
        String[] init = firstLine.split(" ");
        if (init.length < 3)
            throw new IOException("Invalid URL Request!");
        try {
            requestMethod = RequestMethod.valueOf(init[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IOException("Invalid Request Method " + init[0] + "!");
        }

        // requestUrl keeps the whole unescaped target, query included.
        requestUrl = Server.unescape(init[1]);

        // The query is cut from the raw target before the path is unescaped, and its pairs are
        // unescaped separately in ParseKV.
        if (init[1].contains("?")) {
            int getpos = init[1].indexOf('?');
            GET = ParseKV(init[1].substring(getpos + 1));
            init[1] = init[1].substring(0, getpos);
        }

        init[1] = Server.unescape(init[1]);

        String path = init[1];

        this.cli.server.logger.info("Request from " + cli.socket.getInetAddress() + ": " + requestMethod.name() + " " + path);

        String line;
        // Header lines run until the first blank line. For a repeated header, the last value wins.
        while ((line = this.reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                int findPos = line.indexOf(':');
                if (findPos == -1)
                    throw new IOException("Invalid Header: " + line);
                String key = line.substring(0, findPos).toLowerCase();
                String val = line.substring(findPos + 1).trim();
                // Cookie values are unescaped, but names are not. A cookie with no '=' is stored
                // as "1". The Cookie header itself is not put into headers.
                if (key.equals("cookie")) {
                    String[] cookiesArray = val.split(";");
                    for (int i = 0; i < cookiesArray.length; i++) {
                        String cookie = cookiesArray[i].trim();
                        int eqPos = cookie.indexOf("=");
                        if (eqPos != -1) {
                            String cookieName = cookie.substring(0, eqPos);
                            String cookieValue = Server.unescape(cookie.substring(eqPos + 1));
                            cookies.put(cookieName, cookieValue);
                        } else {
                            cookies.put(cookie, "1");
                        }
                    }
                } else {
                    headers.put(key, val);
                }
            } else {
                // The body is read only for POST with a Content-Length. Reading loops until that
                // many chars arrive or input ends, so "a=1&b=2" with length 7 is parsed whole.
                if (requestMethod == RequestMethod.POST && headers.containsKey("content-length")) {
                    char[] buf = new char[Integer.parseInt(getRequestHeader("Content-Length"))];
                    int got = 0, len;
                    while (got < buf.length && (len = this.reader.read(buf, got, buf.length - got)) != -1)
                        got += len;
                    POST = ParseKV(new String(buf, 0, got));
                }
                break;
            }
        }
        // getpath holds the unescaped path without its query.
        headers.put("getpath", path);
        boolean watchDir = false;
        // With a Host header the server picks a root for that host; otherwise its default root is
        // used.
        if (headers.containsKey("host")) {
            File rootDir = cli.server.getRootDir(headers.get("host"));
            requestFile = cli.server.processPaths(resolveInRoot(rootDir, init[1]), rootDir, cli);
        } else
            requestFile = cli.server.processPaths(resolveInRoot(this.cli.server.rootDir, init[1]), this.cli.server.rootDir, cli);
        if (watchDir && requestFile.isFile())
            fixedPath = requestUrl + "/";
    }

    public String requestUrl = "";

    public String getRequestURL() {
        return requestUrl;
    }
}
