/*
 * Installs a global crypto table: GenerateSalt and CheckPW wrap jBCrypt, and Encrypt either
 * bcrypt-hashes a string or returns a lowercase hex digest for a MessageDigest algorithm name such
 * as SHA-256.
 */
package elmelio.mws.lua;

import java.security.MessageDigest;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.mindrot.jbcrypt.BCrypt;

public class CryptoLib {
	public static void InstallCryptoLib( LuaTable _G ) {
		LuaTable crypto = new LuaTable();
		_G.set( "crypto", crypto );
		
		crypto.set( "GenerateSalt", new VarArgFunction() {
			@Override
			public Varargs invoke( Varargs args ) {
				// The optional argument is the bcrypt cost, 11 when omitted.
				return LuaValue.valueOf( BCrypt.gensalt( args.optint( 1, 11 ) ) );
			}
		});
		crypto.set( "CheckPW", new VarArgFunction() {
			@Override
			public Varargs invoke( Varargs args ) {
				// Argument 1 is the plain text and argument 2 the stored hash.
				return LuaValue.valueOf( BCrypt.checkpw(args.checkjstring( 1 ), args.checkjstring( 2 ) ) );
			}
		});
		crypto.set( "Encrypt", new VarArgFunction() {
			@Override
			public Varargs invoke( Varargs args ) {
				String method = args.checkjstring( 1 );
				String str = args.checkjstring( 2 );
				// "bcrypt" matches in any case, and the third argument is passed to hashpw as the
				// salt, a new one of cost 11 when omitted. Any other name goes to
				// MessageDigest.getInstance.
				if(method.equalsIgnoreCase( "bcrypt" )) return LuaValue.valueOf( BCrypt.hashpw( str, args.optjstring( 3, BCrypt.gensalt( 11 ) ) ) );				
				try{
					MessageDigest messageDigest = MessageDigest.getInstance(method);
					byte[] digest = messageDigest.digest(str.getBytes("UTF-8"));
					String hashtext = "";
					for (int i=0;i<digest.length;i++) {
						// OR-ing 0x100 forces three hex digits and substring drops the leading 1,
						// so byte 0x0a gives 10a and then 0a.
						String hex=Integer.toHexString((0xff & digest[i]) | 0x100);
						hex=hex.substring(1,3);
						hashtext+=hex;
					}
					return LuaValue.valueOf(hashtext);
				} catch( Exception e) {}
				return LuaValue.NIL;
			}
		});
	}
}
