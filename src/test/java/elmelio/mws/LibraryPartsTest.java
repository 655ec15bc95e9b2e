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
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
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

    private Globals g;

    // The caller's part: globals with a _R table for the libraries' metatables.
    @Before
    public void globals() {
        g = JsePlatform.standardGlobals();
        g.set("_R", new LuaTable());
    }

    private String run(String script) {
        return g.load(script).call().tojstring();
    }

    @Test
    public void cryptoHashesAndChecksPasswords() {
        CryptoLib.InstallCryptoLib(g);
        assertEquals("true", run("local h = crypto.Encrypt('bcrypt', 'pw', crypto.GenerateSalt(4))\n"
                + "return tostring(crypto.CheckPW('pw', h) and not crypto.CheckPW('wrong', h))"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", run("return crypto.Encrypt('MD5', 'abc')"));
        assertEquals("nil", run("return tostring(crypto.Encrypt('NoSuchHash', 'abc'))"));
    }

    @Test
    public void jsonDecodesAndEncodes() {
        LuaJson.Init(g);
        assertEquals("3 1.5 true 1 2 x", run("local t = json.Decode('{\"n\": 3, \"d\": 1.5, \"b\": true, \"a\": [1, [2, \"x\"]]}')\n"
                + "return t.n .. ' ' .. t.d .. ' ' .. tostring(t.b) .. ' ' .. t.a[1] .. ' ' .. t.a[2][1] .. ' ' .. t.a[2][2]"));
        assertEquals("x 2", run("local t = json.Decode(json.Encode({name = 'x', list = {1, 2}}))\n"
                + "return t.name .. ' ' .. t.list[2]"));
        assertEquals("false", run("return tostring(pcall(json.Decode, '{bad'))"));
    }

    @Test
    public void fileReadsAndWrites() {
        FileLib.InstallFileLib(g);
        g.set("dir", new File(tmp.getRoot(), "sub").getAbsolutePath());
        assertEquals("abcd 4 a.txt true false", run("local f = dir .. '/a.txt'\n"
                + "file.MkDir(dir) file.Write(f, 'ab') file.Append(f, 'cd')\n"
                + "return file.Read(f) .. ' ' .. file.Size(f) .. ' ' .. file.Find(dir)[1] .. ' ' .. tostring(file.Delete(f))"
                + " .. ' ' .. tostring(file.Read(f))"));
    }

    @Test
    public void httpGetReadsTheBody() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "hello.txt"), "hello");
        int port = startServer(root).socketaddress.getPort();
        get(port, "/hello.txt");
        HttpLib.InstallHttpLib(g);
        g.set("url", "http://127.0.0.1:" + port + "/");
        assertEquals("hello\n", run("return http.Get(url .. 'hello.txt')"));
        assertEquals("", run("return http.Get(url .. 'missing.txt')"));
    }

    @Test
    public void httpUtilsSendsHeadersAndFormBodies() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "echo.txt"), "unused");
        Server server = startServer(root);
        server.setGlobalRequestHook((req, resp) -> {
            resp.writeString(req.getRequestHeader("X-Token") + " " + req.POST.get("a"));
            resp.close();
        });
        String url = "http://127.0.0.1:" + server.socketaddress.getPort() + "/echo.txt";
        get(server.socketaddress.getPort(), "/echo.txt");
        assertEquals("t:1 null\n", HTTPUtils.getRequest(url, "X-Token: t:1\n"));
        assertEquals("null b@c\n", HTTPUtils.postRequest(url, "a=b%40c"));
    }

    @Test
    public void websocketServerAnswersMessages() throws Exception {
        WebSocketLib.initWebSocketLib(g);
        int port = freePort();
        g.set("port", port);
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
        assertTrue(answer.get(10, TimeUnit.SECONDS).startsWith("echo hi from 127.0.0.1:"));
    }

    @Test
    public void sqliteRunsQueriesInPlace() throws Exception {
        LuaSQLiteDatabase.Init(g);
        LuaSQLiteQuery.Init(g);
        Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        g.set("db", LuaValue.userdataOf(connection, g.get("_R").get("SQLiteDatabase")));
        String result = run("assert(db:Update('CREATE TABLE t (id INTEGER, name TEXT)') == nil)\n"
                + "local q = db:CreateQuery('INSERT INTO t VALUES (?, ?)') q:SetInt(1, 7) q:SetString(2, 'seven') q:Update()\n"
                + "local rows = db:Query('SELECT * FROM t')\n"
                + "return #rows .. ' ' .. rows[1].id .. ' ' .. rows[1].name .. ' ' .. tostring(db:TableExists('t'))"
                + " .. ' ' .. db:Query('SELECT * FROM missing')");
        assertTrue(result, result.startsWith("1 7 seven true "));
        assertTrue(result, result.contains("no such table: missing"));
    }

    @Test
    public void sqlQueryCallsBackWithRows() throws Exception {
        LuaSQLDatabase.Init(g);
        LuaSQLQuery.Init(g);
        Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        connection.createStatement().execute("CREATE TABLE t (id INTEGER)");
        connection.createStatement().execute("INSERT INTO t VALUES (1), (2)");
        g.set("db", LuaValue.userdataOf(connection, g.get("_R").get("SQLDatabase")));
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
        g.set("done", new OneArgFunction() {
            public LuaValue call(LuaValue arg) {
                results.add(arg.tojstring());
                return NIL;
            }
        });
        run("db:Query('SELECT id FROM t ORDER BY id', function(rows) done(#rows .. ' ' .. rows[1].id .. ' ' .. rows[2].id) end)");
        assertEquals("2 1 2", results.poll(10, TimeUnit.SECONDS));
        run("db:Query('SELECT * FROM missing', function(rows, err) done(#rows .. ' ' .. err) end)");
        assertTrue(results.poll(10, TimeUnit.SECONDS).matches("0 .*no such table: missing.*"));
    }

    @Test
    public void cgiPassesVariablesToThePhpStandIn() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "page.php"), "<?php");
        Server server = startServer(root);
        server.setGlobalRequestHook((req, resp) -> {
            new CGIHandler().cgiRun(req.requestFile.getPath(), req, resp);
            resp.close();
        });
        String answer = send(server.socketaddress.getPort(),
                "GET /page.php?x=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Quote: say \"hi\"\r\n\r\n");
        assertTrue(answer, answer.contains("SCRIPT_FILENAME=\"" + new File(root, "page.php").getAbsolutePath() + "\"\n"));
        assertTrue(answer, answer.contains("REQUEST_URI=\"/page.php?x=1\"\n"));
        assertTrue(answer, answer.contains("HTTP_X_QUOTE=\"say \\\"hi\\\"\"\n"));
    }

    @Test
    public void dirFunctionsReadsTheIniFile() throws Exception {
        File dir = tmp.newFolder("with");
        write(new File(dir, ".dirfunctions"), "[index]\nfile = home.html\n");
        assertNotNull(DirFunctions.get(dir));
        assertNull(DirFunctions.get(tmp.newFolder("without")));
    }
}
