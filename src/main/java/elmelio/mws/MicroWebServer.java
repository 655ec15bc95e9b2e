/*
 * Program entry point. It parses .htconfig into the static configurator and starts one Server for
 * each top-level block of type server. The first server also gets the console CommandThread. Each
 * server gets its own block, is started, and then has the shared http block applied, when one
 * exists.
 */
package elmelio.mws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import elmelio.mws.plugins.PluginManager;

public class MicroWebServer {

    /**
     * A relative path, resolved against the process's working directory.
     */
    public static File CONFIG_FILE = new File(".htconfig");

    public static Configurator configurator;

    private ArrayList<Server> webservers = new ArrayList<Server>();
    public PluginManager pluginManager = new PluginManager();

    private Configurator.Block httpBlock;

    public MicroWebServer() throws IOException {

        /** Configuration */
        configurator = new Configurator(new FileInputStream(CONFIG_FILE));
        configurator.process();
        httpBlock = configurator.lookupBlock("http");
        for (Configurator.Block block : configurator.blocks) {
            // This type check is case-sensitive, unlike lookupBlock.
            if (block.type.equals("server")) {
                String listen = block.getString("listen");
                int port = 80;
                String ip = InetAddress.getLocalHost().getHostAddress();
                if (listen != null && listen.indexOf(':') != -1) {
                    String[] parts = listen.split(":");
                    ip = parts[0];
                    port = Integer.parseInt(parts[1]);
                } else if (listen != null)
                    port = Integer.parseInt(listen);
                Server server = new Server(InetSocketAddress.createUnresolved(ip, port), new File(block.getString("root", "www")), this);
                server.setConfigBlock(block);
                server.start();
                // The list is empty only on the first server, so exactly one CommandThread is
                // started, tied to that server.
                if (webservers.isEmpty())
                    new CommandThread(server);
                webservers.add(server);
                if (httpBlock != null)
                    server.loadConfigBlock(httpBlock);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new MicroWebServer();
    }
}
