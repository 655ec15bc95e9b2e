/*
 * Installs a global http table whose Get passes a URL and an optional second string, empty by
 * default, to HTTPUtils.getRequest and returns the result, or an empty string on IOException.
 */
package elmelio.mws.lua;

import java.io.IOException;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import elmelio.potatoop.HTTPUtils;

public class HttpLib {
	public static void InstallHttpLib( LuaTable _G ) {
		LuaTable http = new LuaTable();
		_G.set( "http",	http );
		
		http.set( "Get", new VarArgFunction() {
			@Override
			public Varargs invoke( Varargs args ) {
				try {
					return LuaValue.valueOf( HTTPUtils.getRequest( args.checkjstring( 1 ), args.optjstring( 2, "" ) ) );
				} catch (IOException e) {
					e.printStackTrace();
				}
				return LuaValue.valueOf("");
			}
		});
	}
}
