/*
 * Loads plugins from the jar files in a "plugins" folder: each jar names its plugin class in a
 * pluginmanifest.prop entry, and that class is loaded through a class loader over the jar,
 * instantiated and added to a Server's plugin list. startPlugins then calls onLoad on every plugin
 * held by that server, so loading must come first.
 */
package elmelio.mws.plugins;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import elmelio.mws.Server;

public class PluginManager {
	public boolean loadPlugin(Server server,File plugin) {
		try {
			JarFile jar = new JarFile(plugin);
			ZipEntry entry = jar.getEntry("pluginmanifest.prop");
			if(entry==null) {
				jar.close();
				System.err.println("Loading of plugin "+plugin.getName()+" failed, missing properties.");
				return false;
			}
			Properties prop = new Properties();
			prop.load(jar.getInputStream(entry));
			jar.close();
			String classname = prop.getProperty("class");
			if(classname==null) {
				System.err.println("Loading of plugin "+plugin.getName()+" failed, missing class property.");
				return false;
			}
			// A new loader per jar keeps each plugin's classes separate; it is stored on the
			// plugin instance and not closed here.
			URLClassLoader classloader = new URLClassLoader(new URL[]{plugin.toURI().toURL()});
			Class<?> c = classloader.loadClass(classname);
			if(!WebServerPlugin.class.isAssignableFrom(c)) {
				return false;
			}
			// Needs an accessible no-argument constructor; a missing or inaccessible one is caught
			// below and reported as failure.
			WebServerPlugin inst = (WebServerPlugin)c.newInstance();
			inst.classloader=classloader;
			inst.server=server;
			server.plugins.add(inst);
			return true;
		} catch (IOException | ClassNotFoundException |
				InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}
	}
	public static final File pluginFolder = new File("plugins");
	public boolean loadPlugins(Server server) {
		// A missing folder counts as success; otherwise the result is false if any .jar fails,
		// though the remaining jars are still tried.
		if(!pluginFolder.exists())return true;
		boolean ret = true;
		for(File f:pluginFolder.listFiles()) {
			if(f.getName().endsWith(".jar")) {
				System.out.println("Loading plugin "+f.getName());
				if(loadPlugin(server,f)==false) {
					ret = false;
					System.out.println("Loaded plugin "+f.getName()+" unsuccessfuly.");
				}else {
					System.out.println("Loaded plugin "+f.getName()+" successfuly.");
				}
			}
		}
		return ret;
	}
	public void startPlugins(Server server) {
		for(WebServerPlugin p:server.plugins) {
			p.onLoad();
		}
	}
}
