/*
 * End-to-end tests start the web server in one of two ways: as main would, through startProgram
 * with a config file and console input, or as a bare Server through startServer. They then talk to
 * it over raw loopback sockets and check the exact bytes of each response. freePort, write and the
 * retrying sendBytes are also used by LibraryPartsTest. Tests that check logging swap System.err
 * for a tee into err, and restoreStderr puts the original back after every test. One test launches
 * separate JVMs to observe their exit codes.
 */
package elmelio.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MicroWebServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saved when the test instance is built, before any test replaces System.err, so both the tee
     * and restoreStderr reach the real stream.
     */
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @After
    public void restoreStderr() {
        System.setErr(stderr);
    }

    // Copies what the program prints to System.err into err.
    void captureStderr() {
        // Autoflush is on, so printed lines reach err promptly and stderrText can see them.
        System.setErr(new PrintStream(new OutputStream() {
            // synchronized, so bytes from threads printing at once reach err and the real stream
            // in the same order.
            public synchronized void write(int b) {
                err.write(b);
                stderr.write(b);
            }
        }, true));
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 seconds), until awaited appears. It then returns
     * all captured text whether or not awaited was found, and the caller's assertion catches a
     * timeout.
     */
    String stderrText(String awaited) throws InterruptedException {
        for (int tries = 0; tries < 100 && !err.toString().contains(awaited); tries++)
            Thread.sleep(50);
        return err.toString();
    }

    static int freePort() throws IOException {
        // Binding port 0 on loopback lets the system assign an unused port. The socket is closed
        // on return, and the number is handed to the server to bind.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static void write(File f, String text) throws IOException {
        // Creates missing parent folders, so paths like docs/index.html work in one call;
        // Files.write replaces any existing content.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // Sends a raw request to 127.0.0.1, its parts 200 ms apart, and reads until the server closes,
    // waiting for it to listen.
    static byte[] sendBytes(int port, String... request) throws Exception {
        // A ConnectException means nothing is listening yet. It is retried 50 ms later, up to 101
        // attempts in all. Other I/O errors, including a read timeout, propagate at once.
        for (int tries = 0;; tries++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // The 10 second read timeout makes a server that never closes the connection fail
                // the test instead of hanging it.
                s.setSoTimeout(10000);
                for (int i = 0; i < request.length; i++) {
                    if (i > 0)
                        Thread.sleep(200);
                    s.getOutputStream().write(request[i].getBytes(StandardCharsets.UTF_8));
                }
                InputStream in = s.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // Reads until end of stream, that is until the server closes the connection; only
                // then is the response complete.
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
                return out.toByteArray();
            } catch (ConnectException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    static String send(int port, String... request) throws Exception {
        return new String(sendBytes(port, request), StandardCharsets.UTF_8);
    }

    static String get(int port, String path) throws Exception {
        // A minimal HTTP/1.1 request: the Host header, then the blank line that ends the head.
        return send(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }

    // Starts the program as main does, on a config written here, with console as its standard input.
    MicroWebServer startProgram(String config, String console) throws IOException {
        File conf = tmp.newFile("htconfig");
        write(conf, config);
        // CONFIG_FILE and System.in are process-wide, and both are set before the constructor
        // runs.
        MicroWebServer.CONFIG_FILE = conf;
        System.setIn(new ByteArrayInputStream(console.getBytes(StandardCharsets.UTF_8)));
        return new MicroWebServer();
    }

    // Starts one Server on a free loopback port, without a config, as a plugin's host would.
    static Server startServer(File root) throws IOException {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()), root, null);
        // start may return before the socket accepts connections; the retries in sendBytes cover
        // that.
        server.start();
        return server;
    }

    @Test
    public void servesFilesIndexPagesAndErrorPages() throws Exception {
        File root = tmp.newFolder("site");
        write(new File(root, "page.v1.html"), "<p>hi</p>");
        write(new File(root, "docs/index.html"), "docs index");
        write(new File(root, "custom/home.txt"), "custom index");
        new File(root, "empty").mkdir();
        write(new File(tmp.getRoot(), "secret.txt"), "secret");
        int port = freePort();
        startProgram("http {\nindex home.txt;\n}\nserver {\nlisten 127.0.0.1:" + port + ";\nroot " + root + ";\n}\n", "");

        String page = get(port, "/page.v1.html");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page, page.contains("Content-Type: text/html; charset=UTF-8\r\n"));
        // <p>hi</p> is 9 bytes. The .v1 inside the name does not stop the html extension from
        // choosing the content type.
        assertTrue(page, page.contains("Content-Length: 9\r\n"));
        assertTrue(page, page.endsWith("\r\n\r\n<p>hi</p>"));
        assertTrue(get(port, "/docs/").endsWith("\r\n\r\ndocs index"));
        assertTrue(get(port, "/custom/").endsWith("\r\n\r\ncustom index"));
        assertTrue(get(port, "/missing.html").startsWith("HTTP/1.1 404 Not Found\r\n"));
        // A folder with no index file gets 403, neither a listing nor 404.
        assertTrue(get(port, "/empty/").startsWith("HTTP/1.1 403 Forbidden\r\n"));
        // A path that climbs above root gets no bytes back at all, only a closed connection.
        assertEquals("", get(port, "/../secret.txt"));
    }

    @Test
    public void indentedConfigAppliesLocationRules() throws Exception {
        File root = tmp.newFolder("site");
        write(new File(root, "a.txt"), "text");
        write(new File(root, "b.css"), "css");
        write(new File(root, "secret.html"), "secret");
        write(new File(root, "old.html"), "old");
        write(new File(root, "new.html"), "new");
        int port = freePort();
        // Every line is indented, to check that leading spaces are ignored. listen gives only a
        // port, and each location pattern is a regular expression tested against the request path.
        startProgram("  server {\n    listen " + port + ";\n    root " + root + ";\n"
                + "    location \\.txt$ {\n        contenttype text/x-custom;\n    }\n"
                + "    location .*/secret\\.html$ {\n        return 403;\n    }\n"
                + "    location .*/old\\.html$ {\n        return 301 /new.html;\n    }\n  }\n", "");

        assertTrue(get(port, "/a.txt").contains("Content-Type: text/x-custom\r\n"));
        // b.css matches no location, so it gets the default type with a charset.
        assertTrue(get(port, "/b.css").contains("Content-Type: text/css; charset=UTF-8\r\n"));
        assertTrue(get(port, "/secret.html").startsWith("HTTP/1.1 403 Forbidden\r\n"));
        String moved = get(port, "/old.html");
        assertTrue(moved, moved.startsWith("HTTP/1.1 301 Moved Permanently\r\n"));
        // The 301 from the location rule still carries the body of new.html in the same response.
        assertTrue(moved, moved.endsWith("\r\n\r\nnew"));

        // A server block without listen reads it as null, and MicroWebServer keeps port 80.
        Configurator noListen = new Configurator(new ByteArrayInputStream("server {\n}\n".getBytes(StandardCharsets.UTF_8)));
        noListen.process();
        assertEquals(null, noListen.lookupBlock("server").getString("listen"));
    }

    @Test
    public void requestDataAndResponseCookiesAndRedirect() throws Exception {
        File root = tmp.newFolder("site");
        write(new File(root, "form.txt"), "unused");
        Server server = startServer(root);
        // The MIME hook for txt takes over every .txt request, so the content of form.txt is never
        // sent.
        server.mgr.setMimeHook("txt", (req, resp) -> {
            resp.setCookie("msg", "hello world");
            resp.setCookie("later", "1", 60000);
            resp.deleteCookie("old");
            // false gives 301 here, while true gives 307 in globalRequestHookAnswersEveryRequest.
            resp.redirect("/next.txt", false);
            resp.writeString(req.GET.get("q") + "|" + req.POST.get("a") + "|" + req.getCookie("a") + "|"
                    + req.getCookie("b") + "|" + req.getRequestHeader("X-Test"));
            resp.close();
        });

        // The headers and the body come in pieces after the request line.
        String answer = send(server.socketaddress.getPort(), "POST /form.txt?q=a%26b%2B HTTP/1.1\r\n", "Host: 127.0.0.1\r\n"
                + "X-Test: yes\r\nCookie: a=1; b=hello+world\r\nContent-Length: 7\r\n\r\na=b", "%40c");
        // The query q=a%26b%2B decodes to a&b+. The body a=b%40c arrives in two writes 200 ms
        // apart and decodes to b@c once all seven Content-Length bytes are in. The cookie value
        // hello+world reads back with the plus as a space.
        assertTrue(answer, answer.startsWith("HTTP/1.1 301 Moved Permanently\r\n"));
        assertTrue(answer, answer.contains("Location: /next.txt\r\n"));
        // Setting a cookie encodes the space in hello world as a plus.
        assertTrue(answer, answer.contains("Set-Cookie: msg=hello+world\r\n"));
        assertTrue(answer, answer.contains("Set-Cookie: later=1; Expires="));
        // Deleting a cookie sends an empty value with an expiry in the past.
        assertTrue(answer, answer.contains("Set-Cookie: old=; Expires=Thu, 1-Jan-1970 00:00:01 GMT\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\na&b+|b@c|1|hello world|yes"));
        answer = send(server.socketaddress.getPort(), "POST /form.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        // With no query, body or cookies, missing GET and POST keys read as null, while missing
        // cookies read as empty strings.
        assertTrue(answer, answer.endsWith("\r\n\r\nnull|null|||null"));
    }

    public static class EchoPlugin extends elmelio.mws.plugins.WebServerPlugin {
        /**
         * Static, so the test can see that onLoad ran on the instance the loader created.
         */
        static boolean loaded;

        public void onLoad() {
            loaded = true;
        }

        public void onRequest(Request request, Response response) throws IOException {
            response.writeString("plugin " + request.requestFile.getName());
            response.close();
        }
    }

    /**
     * With a null manifest, pluginmanifest.prop is left out of the jar, which is how a-broken.jar
     * fails to load.
     */
    static void jar(File file, String manifest, String entry, InputStream content) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
            if (manifest != null) {
                jar.putNextEntry(new ZipEntry("pluginmanifest.prop"));
                jar.write(manifest.getBytes(StandardCharsets.UTF_8));
            }
            jar.putNextEntry(new ZipEntry(entry));
            content.transferTo(jar);
        }
    }

    @Test
    public void loadsPluginJarsAndRoutesLocationsToThem() throws Exception {
        // The plugins folder is created in the working directory, and the finally block removes it
        // together with its jars.
        File plugins = new File("plugins");
        plugins.mkdir();
        try {
            jar(new File(plugins, "a-broken.jar"), null, "readme.txt", new ByteArrayInputStream(new byte[1]));
            // The manifest names the class by its binary name with $, and the jar holds the
            // compiled class copied from the test classpath.
            jar(new File(plugins, "echo.jar"), "class=elmelio.mws.MicroWebServerTest$EchoPlugin",
                    "elmelio/mws/MicroWebServerTest$EchoPlugin.class",
                    getClass().getResourceAsStream("MicroWebServerTest$EchoPlugin.class"));
            File root = tmp.newFolder("site");
            write(new File(root, "page.dyn"), "unused");
            write(new File(root, "page.html"), "static");
            int port = freePort();
            captureStderr();
            // The plugin directive names the class with a dot before EchoPlugin, not a $.
            startProgram("server {\nlisten " + port + ";\nroot " + root + ";\n"
                    + "location \\.dyn$ {\nplugin elmelio.mws.MicroWebServerTest.EchoPlugin;\n}\n}\n", "");

            assertTrue(EchoPlugin.loaded);
            assertTrue(get(port, "/page.dyn").endsWith("\r\n\r\nplugin page.dyn"));
            assertTrue(get(port, "/page.html").endsWith("\r\n\r\nstatic"));
            // The jar without a manifest only produces a log line; the other plugin still loads.
            assertTrue(err.toString().contains("Loading of plugin a-broken.jar failed, missing properties."));
        } finally {
            for (File f : plugins.listFiles())
                f.delete();
            plugins.delete();
        }
    }

    @Test
    public void consoleRunsRegisteredCommandsAndRejectsUnknownWords() throws Exception {
        CompletableFuture<String[]> said = new CompletableFuture<String[]>();
        CompletableFuture<String[]> counted = new CompletableFuture<String[]>();
        // addCommand is static, so these commands stay registered for any later test in the same
        // JVM.
        CommandThread.addCommand("say", (server, args) -> said.complete(args));
        CommandThread.addCommand("count", (server, args) -> counted.complete(args));
        captureStderr();
        // The console input holds three lines: two registered commands and one unknown word.
        startProgram("server {\nlisten " + freePort() + ";\nroot " + tmp.getRoot() + ";\n}\n",
                "say \"hello\" \"world\"\ncount to three\nnope\n");

        String[] args = said.get(10, TimeUnit.SECONDS);
        // The line is split at its double quotes, so the quoted words land at indexes 1 and 3;
        // without quotes, as for count, index 0 holds the whole line.
        assertEquals("hello", args[1]);
        assertEquals("world", args[3]);
        assertEquals("count to three", counted.get(10, TimeUnit.SECONDS)[0]);
        assertTrue(stderrText("Unknown Command nope").contains("Unknown Command nope\n"));
    }

    static Process runMain(File folder) throws IOException {
        // Runs main in a child JVM with the same classpath, so its exit code can be checked
        // without ending the test JVM. Its stderr is merged into stdout.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MicroWebServer.class.getName())
                .directory(folder).redirectErrorStream(true).start();
    }

    @Test
    public void programStopsWithoutConfigOrWhenItsServerDies() throws Exception {
        Process noConfig = runMain(tmp.newFolder("empty"));
        assertTrue(noConfig.waitFor(30, TimeUnit.SECONDS));
        // With no .htconfig in the working directory, the output names the missing file and the
        // process exits with 1.
        assertTrue(new String(noConfig.getInputStream().readAllBytes()).contains(".htconfig (No such file or directory)"));
        assertEquals(1, noConfig.exitValue());

        // Holding this socket open keeps the port taken, so the child's server cannot bind and the
        // program reports its main thread dead.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File folder = tmp.newFolder("taken");
            write(new File(folder, ".htconfig"), "server {\nlisten " + taken.getLocalPort() + ";\n}\n");
            Process dead = runMain(folder);
            assertTrue(dead.waitFor(30, TimeUnit.SECONDS));
            assertTrue(new String(dead.getInputStream().readAllBytes()).contains("Main thread unexpectedly dead"));
            assertEquals(1, dead.exitValue());
        }
    }

    @Test
    public void globalRequestHookAnswersEveryRequest() throws Exception {
        File root = tmp.newFolder("site");
        write(new File(root, "a.html"), "a");
        write(new File(root, "b.png"), "b");
        Server server = startServer(root);
        // The hook sets a header, a redirect and a two-byte body but never closes the response.
        // The answer still arrives complete, for an html and a png file alike.
        server.setGlobalRequestHook((req, resp) -> {
            resp.setHeader("X-File", req.requestFile.getName());
            resp.redirect("/next", true);
            resp.writeNulls(2);
        });

        for (String name : new String[] { "a.html", "b.png" }) {
            String answer = get(server.socketaddress.getPort(), "/" + name);
            assertTrue(answer, answer.startsWith("HTTP/1.1 307 Temporary Redirect\r\n"));
            assertTrue(answer, answer.contains("X-File: " + name + "\r\n"));
            assertTrue(answer, answer.contains("Content-Length: 2\r\n"));
            assertTrue(answer, answer.endsWith("\r\n\r\n\0\0"));
        }
    }

    @Test
    public void gzipOutputIsDeclaredAndDecodes() throws Exception {
        File root = tmp.newFolder("site");
        write(new File(root, "six.txt"), "hello!");
        write(new File(root, "quiet.none"), "unused");
        Server server = startServer(root);
        server.setGZipOutput(true);
        server.mgr.setMimeHook("none", (req, resp) -> resp.close());
        // A response closed without any write sends nothing, not even a status line, even with
        // gzip output on.
        assertEquals("", get(server.socketaddress.getPort(), "/quiet.none"));

        byte[] answer = sendBytes(server.socketaddress.getPort(), "GET /six.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        String head = new String(answer, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the string index after the blank line is also
        // the byte offset where the gzip body starts.
        int bodyStart = head.indexOf("\r\n\r\n") + 4;
        head = head.substring(0, bodyStart);
        assertTrue(head, head.contains("Content-Encoding: gzip\r\n"));
        // With gzip on, no length is announced; the body ends when the server closes the
        // connection.
        assertTrue(head, !head.contains("Content-Length"));
        GZIPInputStream body = new GZIPInputStream(new ByteArrayInputStream(answer, bodyStart, answer.length - bodyStart));
        assertEquals("hello!", new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }
}
