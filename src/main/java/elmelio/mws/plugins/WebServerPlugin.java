package elmelio.mws.plugins;

import java.io.IOException;
import java.net.URLClassLoader;

import elmelio.mws.Request;
import elmelio.mws.Response;
import elmelio.mws.Server;

/**
 * Base plugin with no-op hooks for subclasses to override.
 */
public class WebServerPlugin {
	Server server;
	URLClassLoader classloader;
	public void onRequest(Request request,Response response) throws IOException {

	}
	// Returns name of plugin
	public String getName() {
		return null;
	}
	// Returns author of plugin
	public String getAuthor() {
		return null;
	}
	// Version of plugin
	public double getVersion() {
		return 0;
	}
	// Called on load
	public void onLoad() {

	}
	// Called on unload
	public void onUnload() {

	}
	/**
	 * Null until PluginManager.loadPlugin assigns it.
	 */
	protected Server getServer() {
		return server;
	}
}
