/*
 * Installs a global file table of path helpers over java.io.File: queries (Exists, IsDir, Size,
 * Time, Find), changes (Delete, MkDir) and whole-file text Read, Write and Append. Each function
 * takes a path string, with relative paths resolved against the JVM working directory, and raises
 * a Lua error when that argument is not a string or number. Read, Write and Append report I/O
 * failures by printing the stack trace and returning false rather than raising a Lua error.
 */
package elmelio.mws.lua;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class FileLib {
    public static void InstallFileLib( LuaTable _G ) {
        LuaTable file = new LuaTable();
        
        OneArgFunction Exists = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                // A single LuaValue is its own first vararg, so this checks arg itself.
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                return LuaValue.valueOf( file.exists() );
            }
        };
        
        OneArgFunction IsDir = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                return LuaValue.valueOf( file.isDirectory() );
            }
        };
        
        OneArgFunction Delete = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                // Returns false when the path is missing or is a directory that is not empty.
                return LuaValue.valueOf( file.delete() );
            }
        };
        
        OneArgFunction Size = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                // File.length gives 0 for a missing path, so 0 cannot tell an empty file from no
                // file.
                return LuaValue.valueOf( file.length() );
            }
        };
        
        OneArgFunction Time = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                // Milliseconds since the epoch, or 0 when the file is missing.
                return LuaValue.valueOf( file.lastModified() );
            }
        };
        
        OneArgFunction Find = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                // A missing path or a plain file yields this table empty.
                LuaTable ret = new LuaTable();
                
                if (file.exists() && file.isDirectory()) {
                	File[] list = file.listFiles();
                	
                	for(int i=0;i<list.length;i++) {
                		// Only names, not full paths, are stored, in whatever order listFiles
                		// returns them.
                		ret.set(i+1, list[i].getName());
                	}
                	
                	return ret;
                }
                
                return ret;
            }
        };
        
        OneArgFunction MkDir = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                
                // An existing path, file or directory, gives false; otherwise the result is true
                // only if mkdirs created the directory and any missing parents.
                if (!file.exists()) {
                	return LuaValue.valueOf(file.mkdirs());
                }
                
                return LuaValue.FALSE;
            }
        };
        
        OneArgFunction Read = new OneArgFunction() {
            public LuaValue call( LuaValue arg ) {
                arg.checkjstring( 1 );
                File file = new File( arg.tojstring() );
                
                // Returns false for a missing file or on IOException. Otherwise the bytes are
                // collected and decoded at once with the platform default charset.
                if (!file.exists()) {
                	return LuaValue.FALSE;
                }
                
                try {
                	ByteArrayOutputStream ret = new ByteArrayOutputStream();
                	
                	FileInputStream in = new FileInputStream(file);
                	byte[] buffer = new byte[1024];
                	int len = 0;
                	// read returns -1 at end of file, which ends the loop.
                	while((len=in.read(buffer))>0) {
                		ret.write(buffer, 0, len);
                	}
                	in.close();            	
                	return LuaValue.valueOf(ret.toString());
                } catch (IOException e) {
					e.printStackTrace();
				}
                
                return LuaValue.FALSE;
            }
        };
        
        TwoArgFunction Write = new TwoArgFunction() {
            public LuaValue call( LuaValue path, LuaValue data ) {
                path.checkjstring();
                data.checkjstring();
                File file = new File( path.tojstring() );
                
                try {
                	 // Parent directories are created only when missing; getParentFile is null for
                	 // a bare file name.
                	 if(file.getParentFile() != null && !file.getParentFile().exists()) {
                		file.getParentFile().mkdirs();
                		file.createNewFile();
                	}
                	// FileOutputStream creates the file if needed and truncates an existing one.
                	FileOutputStream out = new FileOutputStream(file);
                	// getBytes uses the platform default charset, the same one Read decodes with.
                	out.write(data.tojstring().getBytes());
                	out.close();
                } catch (IOException e) {
					e.printStackTrace();
					return LuaValue.FALSE;
				}
                return LuaValue.TRUE;
            }
        };
        
        TwoArgFunction Append = new TwoArgFunction() {
            public LuaValue call( LuaValue path, LuaValue data ) {
                path.checkjstring();
                data.checkjstring();
                File file = new File( path.tojstring() );
                
                try {
                	// Unlike Write, a missing parent directory makes createNewFile throw, so this
                	// returns false.
                	if(!file.exists()) {
                		file.createNewFile();
                	}
                	// Opening with append set to true writes at the current end, so repeated calls
                	// accumulate data.
                	FileOutputStream out = new FileOutputStream(file,true);
                	out.write(data.tojstring().getBytes());
                	out.close();
                } catch (IOException e) {
					e.printStackTrace();
					return LuaValue.FALSE;
				}
                return LuaValue.TRUE;
            }
        };
        
        file.set( "Exists", Exists );
        file.set( "IsDir",  IsDir  );
        file.set( "Delete", Delete );
        file.set( "Size",   Size   );
        file.set( "Time",   Time   );
        file.set( "Find",   Find   );
        file.set( "MkDir",  MkDir  );
        file.set( "Read",   Read   );
        file.set( "Write",  Write  );
        file.set( "Append", Append );
        
        _G.set( "file", file );
    }
}
