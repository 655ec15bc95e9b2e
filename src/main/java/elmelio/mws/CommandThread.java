/*
 * Reads operator commands from standard input on its own thread and dispatches each line to a
 * handler registered under its first word. The constructor starts the thread itself. The loop
 * polls about every 100 ms and exits the process with status 1 as soon as the server reports it is
 * no longer alive.
 */
package elmelio.mws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class CommandThread extends Thread {

    public static interface Command {
        public void onRun(Server server, String[] args);
    }

    /**
     * The map is static and shared by every CommandThread, so a command must be registered before
     * its line is typed.
     */
    private static HashMap<String, Command> commands = new HashMap<String, Command>();

    public static void addCommand(String command, Command cmd) {
        commands.put(command, cmd);
    }

    private Server server;

    public CommandThread(Server server) {
        this.server = server;
        start();
    }

    private void parseCommandLine(String line) {
        // Arguments are split on double quotes, not on whitespace. For example, say "hello world"
        // gives ["say ", "hello world"]. The command name is the first whitespace-separated word
        // of the first piece.
        String[] split = line.split("\"");

        String cmd = split[0].trim().split("\\s+")[0];
        if (!commands.containsKey(cmd)) {
            System.err.println("Unknown Command " + cmd);
            return;
        }
        commands.get(cmd).onRun(server, split);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            if (!server.isAlive()) {
                System.err.println("Warning: Main thread unexpectedly dead. Terminating MicroWebServer!");
                System.exit(1);
            }
            try {
                try {
                    // Checking ready first avoids blocking in readLine, so the loop can keep
                    // checking that the server is alive.
                    if (in.ready())
                        parseCommandLine(in.readLine());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
