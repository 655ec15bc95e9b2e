package elmelio.mws;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import elmelio.mws.plugins.WebServerPlugin;

/**
 * Accepts connections on socketaddress and handles each one as a Client on its own thread.
 */
public class Server extends Thread {
	// The socket server
	public ServerSocket server;
	// The root directory
	public File rootDir;
	// Mime data
	public MimeManager mgr;
	// Logger
	public Logger logger;
	
	//Loaded plugins
	public ArrayList<WebServerPlugin> plugins = new ArrayList<WebServerPlugin>();
	
	//Request hook
	public MimeManager.MimeHook hook;
	public void setGlobalRequestHook(MimeManager.MimeHook mh) {
		hook = mh;
		mgr.setMimeHook("*", mh);
	}
	// Called when the config is reloaded; only logs it.
	public void reloadConfig() {
		logger.info("Config reloaded.");
	}

	// Gets the root directory of a website
	public File getRootDir(String path) {
		return rootDir;
	}

	// Whether to GZip the output.
	public boolean shouldGzip = false;

	// Sets whether to GZip the output.
	public void setGZipOutput(boolean shouldUse) {
		shouldGzip = shouldUse;
	}
	public SecurityManager securityMgr = new SecurityManager(){
		public void checkAccept(String host, int port) {
		}
		public void checkPermission(java.security.Permission perm) {
		}
		public void checkPermission(java.security.Permission perm, Object context) {
		}
	};
	MicroWebServer mws;

	/**
	 * Plugins load first so they are in the plugins list before setConfigBlock calls onLoad for
	 * location blocks. With a null mws no plugins load and plugin actions are skipped.
	 */
	public Server(InetSocketAddress inetSocketAddress, File rootDir, MicroWebServer mws) throws IOException {
		this.mws=mws;
		//Load plugins
		if(mws!=null)mws.pluginManager.loadPlugins(this);
		System.setSecurityManager(securityMgr);
		mainThread = Thread.currentThread();
		logger = Logger.getLogger("Micro Web Server");
		reloadConfig();
		this.rootDir = rootDir;
		this.socketaddress = inetSocketAddress;
		this.mgr = new MimeManager();
	}

	public InetSocketAddress socketaddress;
	public Thread serverThread;
	public Thread mainThread;
	public void run() {
		try {
			// Binds the given address, with a backlog of five pending connections. The unresolved
			// address from MicroWebServer has none, so the socket takes every address of the machine.
			server = new ServerSocket(socketaddress.getPort(), 5,
					socketaddress.getAddress());
			while (true) {
				// Standby for a client connection.
				final Socket s;
				try {
					s = server.accept();
				} catch (SecurityException e) {
					// A SecurityException from accept drops only that connection; the loop keeps
					// running.
					continue;
				}
				new Thread() {
					public void run() {
						try {
							new Client(s, Server.this);
						} catch (IOException e) {
							e.printStackTrace();
							// Close immediately
							try {
								s.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} catch (Error e) {
							// An Error stops the whole process, while other throwables are only
							// logged.
							e.printStackTrace();
							System.exit(0);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} catch (IOException e) {
			// An IOException from binding or accepting ends the loop and this thread.
			e.printStackTrace();
		}
	}

	// Unescape a piece of text.
	public static String unescape(String string) {
		try {
			return URLDecoder.decode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Escape a piece of text
	public static String escape(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Process a file's canonical path.
	public File processPaths(File f, File rootDir, Client client)
			throws IOException {
		// Get the canonical path.
		String requested = f.getCanonicalPath();
		String root = rootDir.getCanonicalPath();
		// Only allow the root itself or paths inside it.
		String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
		if (!requested.equals(root) && !requested.startsWith(rootPrefix)) {
			throw new IOException("Unsafe path!: "
					+ f.getCanonicalPath());
		}
		// Missing files skip index lookup and all location blocks.
		if(!f.exists())return f;
		File idxFile = lookupIndex(f);
		if (idxFile!=null) {
			// Serve the index page.
			f = idxFile;
		}
		// Blocks are tried in config order, and find() matches anywhere in the path. Every
		// matching block applies its content type, so a later match overrides an earlier one.
		for(LocationBlock block:locationBlocks) {
			if(block.locationPattern.matcher(f.getPath()).find()) {
				Configurator.Block action = block.action;
				if(action.has("contenttype")) {
					client.response.setHeader("Content-Type", action.getString("contenttype"));
				}
				if(action.has("plugin")) {
					if(mws==null)continue;
					for(WebServerPlugin plugin:plugins) {
						// The first plugin whose class name matches, ignoring case, handles
						// the request and ends processing. With no match, the next block is
						// tried.
						if(plugin.getClass().getCanonicalName().equalsIgnoreCase(action.getString("plugin"))) {
							client.request.requestFile = f;
							plugin.onRequest(client.request,client.response);
							return f;
						}
					}
					continue;
				}
				if(action.has("return")) {
					String ret = action.getString("return");
					// For "CODE PATH" the code must parse as an int. The matched part of the path
					// is replaced and resolved under rootDir.
					if(ret.indexOf(' ')!=-1) {
						int start = ret.indexOf(' ');
						String code = ret.substring(0,start).trim();
						String path = ret.substring(start+1).trim();
						client.response.setStatusCode(StatusCodes.getStatusCode(Integer.parseInt(code)));
						return new File(rootDir,block.locationPattern.matcher(f.getPath()).replaceAll(path));
					}else {
						// A bare code sets the status and goes on to later blocks.
						int statusCode = action.getInt("return");
						client.response.setStatusCode(StatusCodes.getStatusCode(statusCode),true);
					}
				}
			}
		}
		return f;
	}
	//Index filenames
	public ArrayList<String> indexes = new ArrayList<String>(
			Arrays.asList(new String[]{ "index.htm", "index.html", "index.shtml", "index.xhtml" }));
	//The raw config block
	public Configurator.Block configBlock;
	/**
	 * Duplicates are ignored. lookupIndex takes the first match in directory listing order, not in
	 * this list's order.
	 */
	public void addIndexPage(String name) {
		if(!indexes.contains(name))indexes.add(name);
	}
	//Returns the file itself, the index file found in the directory, or null if there is none.
	public File lookupIndex(File f) {
		if(f.isFile())return f;
		File[] files = f.listFiles();
		if(files==null)return null;
		for (File file:files) {
			if(indexes.contains(file.getName()))return file;
		}
		return null;
	}
	public void setConfigBlock(Configurator.Block configBlock) {
		this.configBlock = configBlock;
		loadConfigBlock(configBlock);
	}
	class LocationBlock {
		Pattern locationPattern;
		Configurator.Block action;
	}
	ArrayList<LocationBlock> locationBlocks=new ArrayList<LocationBlock>();
	public void loadConfigBlock(Configurator.Block configBlock) {
		if(configBlock.has("index")) {
			// Names are space-separated and added to the defaults. Location blocks accumulate
			// across calls.
			String[] indexes = configBlock.getString("index").split(" ");
			for(int i=0;i<indexes.length;i++) {
				addIndexPage(indexes[i]);
			}
		}
		for(Configurator.Block block:configBlock.children) {
			if(block.type.equalsIgnoreCase("location")) {
				LocationBlock loc = new LocationBlock();
				// The block name is the regex, compiled with DOTALL.
				loc.locationPattern=Pattern.compile(block.name,Pattern.DOTALL);
				loc.action=block;
				if(block.has("plugin") && mws!=null){
					for(WebServerPlugin plugin:plugins) {
						if(plugin.getClass().getCanonicalName().equalsIgnoreCase(block.getString("plugin"))) {
							// A plugin named by several blocks gets onLoad once per block.
							plugin.onLoad();
						}
					}
				}
				locationBlocks.add(loc);
			}
		}
	}
}
