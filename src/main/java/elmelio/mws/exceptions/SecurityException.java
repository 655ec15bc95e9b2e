/*
 * A LuaError carrying a message, so scripts see a runtime error.
 */
package elmelio.mws.exceptions;

import org.luaj.vm2.LuaError;

public class SecurityException extends LuaError {

    private static final long serialVersionUID = 1L;
    public SecurityException(String message) {
        super(message);
    }

}
