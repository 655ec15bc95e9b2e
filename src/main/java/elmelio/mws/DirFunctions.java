/*
 * Loads the INI file .dirfunctions from a directory with ini4j. get returns null when the file is
 * missing, and also when loading fails, after printing the error.
 */
package elmelio.mws;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class DirFunctions {
    private Ini dirFuncs;

    public DirFunctions(File dirf) throws IOException {
        dirFuncs = new Ini(dirf);
    }

    public static DirFunctions get(File dir) {
        File dirf = new File(dir, ".dirfunctions");
        if (dirf.exists()) {
            try {
                return new DirFunctions(dirf);
            } catch (IOException e) {
                System.err.println("Error loading dirfunctions: ");
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void main(String[] args) {
    }
}
