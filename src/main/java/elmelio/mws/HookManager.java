/*
 * Keeps a public map from a hook name to a list of Hook objects; Hook declares no methods.
 */
package elmelio.mws;

import java.util.ArrayList;
import java.util.HashMap;

public class HookManager {

    public static interface Hook {

    }

    public HashMap<String, ArrayList<Hook>> hooks = new HashMap<String, ArrayList<Hook>>();

    public void callHook(String name) {

    }
}
