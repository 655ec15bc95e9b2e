package elmelio.mws.lua.websockets;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class WebSocketLib {
	/**
	 * Maps each open connection to its userdata across all servers. Entries are added in onOpen
	 * and removed in onClose, by the servers' worker threads, so the map is synchronized.
	 */
	static Map<WebSocket, LuaUserdata> websockets = Collections.synchronizedMap(new HashMap<WebSocket, LuaUserdata>());

	public static void initWebSocketLib(LuaTable _G) {
		LuaWebSocketServer.initMeta(_G.get("_R"));
		LuaWebSocket.initMeta(_G.get("_R"));

		LuaTable ws = new LuaTable();

		_G.set("websocket", ws);

		ws.set("CreateServer", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				// Takes the port first, then an optional host. toint gives 0 for a missing or
				// non-numeric port.
				LuaWebSocketServer.LuaWebSocketServerImpl impl = new LuaWebSocketServer.LuaWebSocketServerImpl(
						new InetSocketAddress(args.optjstring(2, ""), args.toint(1)));

				LuaTable tbl = new LuaTable();
				tbl.setmetatable(LuaWebSocketServer.luawebsocket);

				impl.inst = tbl;
				// Returns right after starting. Handlers set on the returned table later still
				// apply, since they are looked up per event.
				impl.start();
				return tbl;
			}
		});
	}
}
