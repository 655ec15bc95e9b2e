/*
 * Bridges a java_websocket server to Lua: the server implementation forwards each connection event
 * to the handler of the same name on its inst table, passing the connection's userdata from the
 * shared map in WebSocketLib. The registry table WebSocketServer is that inst table's metatable
 * and supplies do-nothing defaults through __index, so scripts override only the events they need.
 * inst must be set before the server starts, because events arrive on the server's own threads.
 */
package elmelio.mws.lua.websockets;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaWebSocketServer {
	public static LuaTable luawebsocket;

	static class LuaWebSocketServerImpl extends WebSocketServer{
		/**
		 * Handlers are looked up on this table at each event, so replacing one takes effect on the
		 * next event.
		 */
		LuaTable inst;

		public LuaWebSocketServerImpl(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onClose(WebSocket sock, int code, String reason, boolean remote) {
			// The handler runs before the entry is removed, so it still receives the userdata; the
			// server table itself is not passed.
			inst.get("OnClose").invoke(LuaValue.varargsOf(new LuaValue[]{WebSocketLib.websockets.get(sock), LuaValue.valueOf(code), LuaValue.valueOf(reason), LuaValue.valueOf(remote)}));
			WebSocketLib.websockets.remove(sock);
		}

		@Override
		public void onError(WebSocket sock, Exception err) {
			err.printStackTrace();
			inst.get("OnError").invoke(LuaValue.varargsOf(new LuaValue[]{WebSocketLib.websockets.get(sock), LuaValue.valueOf(err.getMessage())}));
		}

		@Override
		public void onMessage(WebSocket sock, String msg) {
			inst.get("OnMessage").invoke(LuaValue.varargsOf(new LuaValue[]{WebSocketLib.websockets.get(sock), LuaValue.valueOf(msg)}));
		}

		@Override
		public void onOpen(WebSocket sock, ClientHandshake hs) {
			// Stored before OnOpen runs so that later events for this connection get the same
			// userdata.
			LuaUserdata ud = new LuaUserdata(sock, LuaWebSocket.luawebsocket);
			WebSocketLib.websockets.put(sock, ud);
			inst.get("OnOpen").invoke(LuaValue.varargsOf(new LuaValue[]{WebSocketLib.websockets.get(sock)}));
		}
	}

	public static void initMeta(LuaValue _R) {
		luawebsocket = new LuaTable();

		_R.set("WebSocketServer", luawebsocket);
		VarArgFunction noop = new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				return NIL;
			}
		};

		luawebsocket.set("__index", luawebsocket);
		luawebsocket.set("OnConnect", noop);
		luawebsocket.set("OnClose", noop);
		luawebsocket.set("OnOpen", noop);
		luawebsocket.set("OnMessage", noop);
		luawebsocket.set("OnError", noop);
	}
}
