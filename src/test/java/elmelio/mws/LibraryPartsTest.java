/*
 * Tests the Lua-facing libraries and other helper parts one at a time. A test installs a library
 * into fresh LuaJ globals, runs a script through run and compares the string it returns. Tests
 * that need HTTP borrow startServer, get and send from MicroWebServerTest to start a real Server
 * on a loopback port. The two SQL tests wrap a JDBC connection in a proxy that records each
 * Statement it creates, then check that the library closed all of them. The websocket and
 * callback-based SQL tests wait or poll with timeouts because their results arrive later.
 */
package elmelio.mws;

import static elmelio.mws.MicroWebServerTest.freePort;
import static elmelio.mws.MicroWebServerTest.get;
import static elmelio.mws.MicroWebServerTest.send;
import static elmelio.mws.MicroWebServerTest.startServer;
import static elmelio.mws.MicroWebServerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import com.braneren.LuaJson;
import com.braneren.sql.LuaSQLDatabase;
import com.braneren.sql.LuaSQLQuery;
import com.braneren.sql.LuaSQLiteDatabase;
import com.braneren.sql.LuaSQLiteQuery;

import elmelio.mws.cgi.CGIHandler;
import elmelio.mws.lua.CryptoLib;
import elmelio.mws.lua.FileLib;
import elmelio.mws.lua.HttpLib;
import elmelio.mws.lua.websockets.WebSocketLib;
import elmelio.potatoop.HTTPUtils;

public class LibraryPartsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced before every test, so installed libraries and script globals do not carry over from
     * one test to the next.
     */
    private Globals g;

    // The caller's part: globals with a _R table for the libraries' metatables.
    @Before
    public void globals() {
        g = JsePlatform.standardGlobals();
        g.set("_R", new LuaTable());
    }

    private String run(String script) {
        // Compiles the script, calls it with no arguments and converts its first return value with
        // tojstring, so a nil result comes back as the text "nil".
        return g.load(script).call().tojstring();
    }

    // The caller's connection, recording each Statement that createStatement hands out.
    private static Connection recording(Connection connection, List<Statement> statements) {
        // The dynamic proxy forwards every Connection method unchanged to the real connection.
        // Only the result of createStatement is also recorded; prepareStatement calls are
        // forwarded without being recorded.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(connection, args);
                    if (method.getName().equals("createStatement"))
                        statements.add((Statement) result);
                    return result;
                });
    }

    /**
     * Also true for an empty list, so the assertion only has weight when the script actually
     * created statements.
     */
    private static boolean allClosed(List<Statement> statements) throws Exception {
        for (Statement statement : statements)
            if (!statement.isClosed())
                return false;
        return true;
    }

    @Test
    public void cryptoHashesAndChecksPasswords() {
        CryptoLib.InstallCryptoLib(g);
        // A hash made with an explicit salt must accept the right password and reject a wrong one
        // in the same script.
        assertEquals("true", run("local h = crypto.Encrypt('bcrypt', 'pw', crypto.GenerateSalt(4))\n"
                + "return tostring(crypto.CheckPW('pw', h) and not crypto.CheckPW('wrong', h))"));
        // Without a salt argument, Encrypt still yields a hash that CheckPW accepts.
        assertEquals("true", run("return tostring(crypto.CheckPW('pw', crypto.Encrypt('bcrypt', 'pw')))"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", run("return crypto.Encrypt('MD5', 'abc')"));
        // An unknown algorithm name makes Encrypt return nil instead of raising a Lua error.
        assertEquals("nil", run("return tostring(crypto.Encrypt('NoSuchHash', 'abc'))"));
    }

    @Test
    public void jsonDecodesAndEncodes() {
        LuaJson.Init(g);
        // Nested JSON arrays become Lua tables indexed from 1. The numbers keep their form when
        // concatenated: t.n shows as 3 and t.d as 1.5.
        assertEquals("3 1.5 true 1 2 x", run("local t = json.Decode('{\"n\": 3, \"d\": 1.5, \"b\": true, \"a\": [1, [2, \"x\"]]}')\n"
                + "return t.n .. ' ' .. t.d .. ' ' .. tostring(t.b) .. ' ' .. t.a[1] .. ' ' .. t.a[2][1] .. ' ' .. t.a[2][2]"));
        // Round trip: a table with a string field and an array field is encoded to JSON and
        // decoded back to the same values.
        assertEquals("x 2", run("local t = json.Decode(json.Encode({name = 'x', list = {1, 2}}))\n"
                + "return t.name .. ' ' .. t.list[2]"));
        // Decode raises on malformed JSON, so pcall's first result is false; tostring uses only
        // that first value.
        assertEquals("false", run("return tostring(pcall(json.Decode, '{bad'))"));
    }

    @Test
    public void fileReadsAndWrites() {
        FileLib.InstallFileLib(g);
        // The sub folder does not exist yet; the script's MkDir creates it before the first Write.
        g.set("dir", new File(tmp.getRoot(), "sub").getAbsolutePath());
        // Expected parts: Append adds to the end, Size counts 4 bytes, Find lists a.txt as the
        // only entry, Delete returns true, and Read of the deleted file gives false.
        assertEquals("abcd 4 a.txt true false", run("local f = dir .. '/a.txt'\n"
                + "file.MkDir(dir) file.Write(f, 'ab') file.Append(f, 'cd')\n"
                + "return file.Read(f) .. ' ' .. file.Size(f) .. ' ' .. file.Find(dir)[1] .. ' ' .. tostring(file.Delete(f))"
                + " .. ' ' .. tostring(file.Read(f))"));
        // A character whose bytes cross the 1024-byte read chunks; writes that cannot happen.
        assertEquals("true false false", run("local f, s = dir .. '/b.txt', string.rep('a', 1023) .. '\\195\\169'\n"
                + "file.Write(f, s)\n"
                + "return tostring(file.Read(f) == s) .. ' ' .. tostring(file.Write(f .. '/x', 'y'))"
                + " .. ' ' .. tostring(file.Append(dir .. '/none/c.txt', 'y'))"));
    }

    @Test
    public void httpGetReadsTheBody() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "hello.txt"), "hello");
        int port = startServer(root).socketaddress.getPort();
        get(port, "/hello.txt");
        // The get just before retries until the server accepts connections, so http.Get does not
        // race the server's startup.
        HttpLib.InstallHttpLib(g);
        g.set("url", "http://127.0.0.1:" + port + "/");
        // The file holds only the five bytes of hello, yet http.Get returns them followed by a
        // newline.
        assertEquals("hello\n", run("return http.Get(url .. 'hello.txt')"));
        // A missing file gives an empty string, neither nil nor the text of an error page.
        assertEquals("", run("return http.Get(url .. 'missing.txt')"));
    }

    @Test
    public void httpUtilsSendsHeadersAndFormBodies() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "echo.txt"), "unused");
        Server server = startServer(root);
        // The hook answers every request in place of the file. It echoes the X-Token header and
        // the form field a, and closes the response itself.
        server.setGlobalRequestHook((req, resp) -> {
            resp.writeString(req.getRequestHeader("X-Token") + " " + req.POST.get("a"));
            resp.close();
        });
        String url = "http://127.0.0.1:" + server.socketaddress.getPort() + "/echo.txt";
        get(server.socketaddress.getPort(), "/echo.txt");
        // Headers are passed as one newline-separated string, and the value t:1 keeps its colon.
        // With no body, the POST field prints as null.
        assertEquals("t:1 null\n", HTTPUtils.getRequest(url, "X-Token: t:1\n"));
        // The percent-encoded form body decodes to b@c, and the absent header reads as null.
        assertEquals("null b@c\n", HTTPUtils.postRequest(url, "a=b%40c"));
    }

    @Test
    public void websocketServerAnswersMessages() throws Exception {
        WebSocketLib.initWebSocketLib(g);
        int port = freePort();
        g.set("port", port);
        // The reply goes back on the same socket and carries the message and the peer address from
        // GetIP.
        run("local server = websocket.CreateServer(port, '127.0.0.1')\n"
                + "server.OnMessage = function(sock, msg) sock:Send('echo ' .. msg .. ' from ' .. sock:GetIP()) end");
        CompletableFuture<String> answer = new CompletableFuture<String>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                answer.complete(data.toString());
                return null;
            }
        };
        WebSocket ws = null;
        // The server may not be listening yet. Each failed connection attempt is retried after 50
        // ms, and the error is rethrown after the 101st failure.
        for (int tries = 0; ws == null; tries++) {
            try {
                ws = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), listener).get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
        ws.sendText("hi", true);
        // GetIP includes a port after the colon, so only the prefix up to the colon is fixed.
        assertTrue(answer.get(10, TimeUnit.SECONDS).startsWith("echo hi from 127.0.0.1:"));
        // A second server on the taken port hands its error to the OnError fallback of a script that defines none.
        LinkedBlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An error on the second server's thread would reach this default handler. The test
        // expects none within one second.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            run("websocket.CreateServer(port, '127.0.0.1')");
            assertNull(uncaught.poll(1, TimeUnit.SECONDS));
        } finally {
            // Restored in finally, so a failed assertion does not leave the queue-based handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void sqliteRunsQueriesInPlace() throws Exception {
        LuaSQLiteDatabase.Init(g);
        LuaSQLiteQuery.Init(g);
        // A thread-safe list, so recording statements and the allClosed scan need no locking.
        List<Statement> statements = new CopyOnWriteArrayList<Statement>();
        // An in-memory SQLite database lives only as long as this one connection.
        Connection connection = recording(DriverManager.getConnection("jdbc:sqlite::memory:"), statements);
        // Uses the metatable that LuaSQLiteDatabase.Init stored under _R, which gives db methods
        // such as Update, Query and CreateQuery.
        g.set("db", LuaValue.userdataOf(connection, g.get("_R").get("SQLiteDatabase")));
        // Update of a CREATE TABLE returns nil. The prepared INSERT binds its parameters by
        // 1-based index. Query returns an array of row tables keyed by column name.
        String result = run("assert(db:Update('CREATE TABLE t (id INTEGER, name TEXT)') == nil)\n"
                + "local q = db:CreateQuery('INSERT INTO t VALUES (?, ?)') q:SetInt(1, 7) q:SetString(2, 'seven') q:Update()\n"
                + "local rows = db:Query('SELECT * FROM t')\n"
                + "return #rows .. ' ' .. rows[1].id .. ' ' .. rows[1].name .. ' ' .. tostring(db:TableExists('t'))"
                + " .. ' ' .. db:Query('SELECT * FROM missing')");
        // The last part of the result is what Query returns for a missing table. The script
        // concatenates it like a string, and the test only checks that it contains SQLite's error
        // text.
        assertTrue(result, result.startsWith("1 7 seven true "));
        assertTrue(result, result.contains("no such table: missing"));
        // Every Statement created through the connection must be closed once the script returns,
        // including the one for the failing query.
        assertTrue(allClosed(statements));
    }

    @Test
    public void sqlQueryCallsBackWithRows() throws Exception {
        LuaSQLDatabase.Init(g);
        LuaSQLQuery.Init(g);
        Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        // Setup goes through the unwrapped connection, so these statements are not recorded in
        // statements.
        connection.createStatement().execute("CREATE TABLE t (id INTEGER)");
        connection.createStatement().execute("INSERT INTO t VALUES (1), (2)");
        List<Statement> statements = new CopyOnWriteArrayList<Statement>();
        g.set("db", LuaValue.userdataOf(recording(connection, statements), g.get("_R").get("SQLDatabase")));
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
        // Results arrive through callbacks, so done puts each one into a blocking queue that the
        // test polls with a timeout.
        g.set("done", new OneArgFunction() {
            public LuaValue call(LuaValue arg) {
                results.add(arg.tojstring());
                return NIL;
            }
        });
        run("db:Query('SELECT id FROM t ORDER BY id', function(rows) done(#rows .. ' ' .. rows[1].id .. ' ' .. rows[2].id) end)");
        assertEquals("2 1 2", results.poll(10, TimeUnit.SECONDS));
        // On failure the callback still receives a rows table, here with 0 entries, and gets the
        // error text as its second argument.
        run("db:Query('SELECT * FROM missing', function(rows, err) done(#rows .. ' ' .. err) end)");
        assertTrue(results.poll(10, TimeUnit.SECONDS).matches("0 .*no such table: missing.*"));
        // Each Update of a prepared query runs with the parameters set before it.
        run("local q = db:CreateQuery('INSERT INTO t VALUES (?)') q:SetInt(1, 3) q:Update() q:SetInt(1, 4) q:Update()\n"
                + "db:Update('DELETE FROM t WHERE id = 1')");
        String ids = "";
        // The writes finish later, so the table is reread every 50 ms, up to 100 times, until ids
        // is 2,3,4 and every recorded statement is closed.
        for (int tries = 0; tries < 100 && !(ids.equals("2,3,4") && allClosed(statements)); tries++) {
            Thread.sleep(50);
            try (Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT group_concat(id) FROM (SELECT id FROM t ORDER BY id)")) {
                ids = rs.getString(1);
            }
        }
        assertEquals("2,3,4", ids);
        assertTrue(allClosed(statements));
    }

    @Test
    public void cgiPassesVariablesToThePhpStandIn() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "page.php"), "<?php");
        Server server = startServer(root);
        server.setGlobalRequestHook((req, resp) -> {
            // Every request goes to CGIHandler with the path of the requested file. The response
            // body is then checked for NAME="value" lines, one per passed variable.
            new CGIHandler().cgiRun(req.requestFile.getPath(), req, resp);
            resp.close();
        });
        String answer = send(server.socketaddress.getPort(),
                "GET /page.php?x=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Quote: say \"hi\"\r\n\r\n");
        // SCRIPT_FILENAME is the absolute path of the requested file, and REQUEST_URI keeps the
        // query string.
        assertTrue(answer, answer.contains("SCRIPT_FILENAME=\"" + new File(root, "page.php").getAbsolutePath() + "\"\n"));
        assertTrue(answer, answer.contains("REQUEST_URI=\"/page.php?x=1\"\n"));
        assertTrue(answer, answer.contains("HTTP_X_QUOTE=\"say \\\"hi\\\"\"\n"));
    }

    @Test
    public void dirFunctionsReadsTheIniFile() throws Exception {
        File dir = tmp.newFolder("with");
        // Written as an INI section index with a file key. get gives non-null for a folder holding
        // .dirfunctions and null for one without it.
        write(new File(dir, ".dirfunctions"), "[index]\nfile = home.html\n");
        assertNotNull(DirFunctions.get(dir));
        assertNull(DirFunctions.get(tmp.newFolder("without")));
    }
}
