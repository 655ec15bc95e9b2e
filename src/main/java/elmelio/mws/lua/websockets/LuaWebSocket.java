/*
 * Builds the WebSocket metatable in the registry, giving connection userdata Send, Close and GetIP
 * methods through __index. The server wraps each accepted connection as userdata with the table
 * held in the static field, so initMeta must run before any connection opens.
 */
package elmelio.mws.lua.websockets;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaWebSocket {
	public static LuaTable luawebsocket;

	private static class Send extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			// checkuserdata raises a Lua argument error unless argument 1 wraps a WebSocket.
			WebSocket sock = (WebSocket) args.checkuserdata(1, WebSocket.class);
			sock.send(args.tojstring(2));
			return NIL;
		}
	}

	private static class Close extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			WebSocket sock = (WebSocket) args.checkuserdata(1, WebSocket.class);
			// Defaults to a normal closure and an empty reason.
			sock.close(args.optint(2, CloseFrame.NORMAL), args.optjstring(3, ""));
			return NIL;
		}
	}

	private static class GetIP extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			WebSocket sock = (WebSocket) args.checkuserdata(1, WebSocket.class);
			return valueOf(
					sock.getRemoteSocketAddress().getAddress().getHostAddress() + ":" + sock.getRemoteSocketAddress().getPort());
		}
	}

	public static void initMeta(LuaValue _R) {
		luawebsocket = new LuaTable();

		_R.set("WebSocket", luawebsocket);
		luawebsocket.set("__index", luawebsocket);

		luawebsocket.set("Send", new Send());
		luawebsocket.set("Close", new Close());
		luawebsocket.set("GetIP", new GetIP());
		// Close is also registered as __gc, with the same defaults.
		luawebsocket.set("__gc", new Close());
	}
}
