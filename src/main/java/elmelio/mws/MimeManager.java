/*
 * Maps file extensions to content types and lets hooks take over whole requests. getMime with a
 * request sets Content-Type unless one is already set, then runs the "*" hook or the extension's
 * hook and returns false. It returns true when no hook applies, telling the caller to send the
 * file itself. Lookups are case-sensitive, so PNG falls back to text/plain.
 */
package elmelio.mws;

import java.io.IOException;
import java.util.HashMap;

public class MimeManager {

    public static interface MimeHook {
        public void onConnect(Request req, Response resp) throws IOException;
    }

    public MimeManager() {
        setMimes("htm", "html", "htmls", "htx", "shtml", "text/html");
        setMime("css", "text/css");
        setMime("js", "text/javascript");
        setMime("png", "image/png");
        setMimes("jpg", "jpeg", "image/jpeg");
        setMime("gif", "image/gif");
        setMime("ogg", "audio/ogg");
    }


    /**
     * Field initializers run before the constructor body whatever their position, so this map
     * exists when the defaults are added.
     */
    private HashMap<String, String> mimes = new HashMap<String, String>();

    /**
     * The last argument is the type and every earlier one is an extension, e.g. ("jpg", "jpeg",
     * "image/jpeg").
     */
    public void setMimes(String... mimeList) {
        for (int i = 0; i < mimeList.length - 1; i++)
            setMime(mimeList[i], mimeList[mimeList.length - 1]);
    }

    public void setMime(String extension, String mime) {
        mimes.put(extension, mime);
    }

    public boolean getMime(String extension, Request req, Response resp) throws IOException {
        // Unknown extensions get text/plain, and "; charset=UTF-8" is appended for every type,
        // images included.
        if (!resp.headers.containsKey("Content-Type"))
            resp.setHeader("Content-Type", ((mimes.containsKey(extension)) ? mimes.get(extension) : "text/plain") + "; charset=UTF-8");
        // A "*" hook takes every request, even when a hook exists for the extension.
        if (mimeHooks.containsKey("*")) {
            mimeHooks.get("*").onConnect(req, resp);
            return false;
        } else if (mimeHooks.containsKey(extension)) {
            mimeHooks.get(extension).onConnect(req, resp);
            return false;
        }
        return true;
    }

    public String getMime(String extension) {
        return ((mimes.containsKey(extension)) ? mimes.get(extension) : "text/plain");
    }

    private HashMap<String, MimeHook> mimeHooks = new HashMap<String, MimeHook>();

    public void setMimeHook(String extension, MimeHook hook) {
        mimeHooks.put(extension, hook);
    }

    /**
     * Copies the source's current type at call time; later changes to the source are not followed.
     */
    public void setMimeDerive(String extension, String deriveFrom) {
        setMime(extension, getMime(deriveFrom));
    }
}
