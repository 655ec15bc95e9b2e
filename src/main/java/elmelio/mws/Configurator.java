/*
 * Parses a brace-based configuration text into a tree of blocks holding typed settings. process
 * makes two passes: it turns characters into tokens, then turns tokens into Blocks. Top-level
 * blocks collect in blocks, and lookupBlock searches them, so process must run before any lookup.
 * Values become Boolean, Long or String depending on their text.
 */
package elmelio.mws;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Configurator {

    /**
     * Token type codes used only between the two passes of process.
     */
    public static final byte TK_BLOCK_START = 0;
    public static final byte TK_BLOCK_END = 1;
    public static final byte TK_SEPERATOR = 2;
    public static final byte TK_EOF = 3;
    public static final byte TK_TOKEN = 4;
    private InputStream in;

    /**
     * A section opened by "type name {"; nested sections are reachable through children, and
     * parent links point back up.
     */
    class Block {
        public String type = null;
        public String name = null;
        public Block parent = null;

        public ArrayList<Block> children = new ArrayList<Block>();
        public HashMap<String, Object> variables = new HashMap<String, Object>();

        public Block(String type, String name, Block parent) {
            this.type = type;
            this.name = name;
            this.parent = parent;
        }

        public void set(String name, Object value) {
            variables.put(name, value);
        }

        /**
         * Returns the stored value only when the default is an instance of the stored value's
         * class, so the default also selects the expected type. For example, with port stored as
         * Long 8080, get("port", 0L) gives 8080 but get("port", "x") gives "x".
         */
        public Object get(String name, Object def) {
            if (variables.containsKey(name)) {
                Object ret = variables.get(name);
                if (ret == null || !ret.getClass().isInstance(def))
                    return def;
                return ret;
            }
            return def;
        }

        public boolean getBool(String name) {
            return (boolean) get(name, false);
        }

        public String getString(String name) {
            return getString(name, null);
        }

        /**
         * Any stored type is turned into text, so a Long 80 gives "80" and a bare flag gives
         * "true".
         */
        public String getString(String name, String def) {
            return (has(name)) ? variables.get(name).toString() : def;
        }

        public boolean has(String key) {
            return variables.containsKey(key);
        }

        public long getLong(String name) {
            return (long) get(name, (long) 0);
        }

        public long getLong(String name, long def) {
            return (long) get(name, def);
        }

        public int getInt(String name) {
            return (int) getLong(name);
        }

        public int getInt(String name, int def) {
            return (int) getLong(name, def);
        }

        boolean tsOnce = false;

        /**
         * tsOnce stops endless recursion, because parent and child print each other: a block
         * already being printed returns "1". A child is shown only when there is exactly one.
         */
        public String toString() {
            if (tsOnce)
                return "1";
            tsOnce = true;
            String ret = "Block [ Name: " + name + ", Type: " + type + ", Parent: " + parent + ", Children: " + (children.size() == 1 ? children.get(0) : "None") + "]";
            tsOnce = false;
            return ret;
        }
    }

    private class Token {
        public int tokenType = 0;
        public String token = "";

        public Token(int tokenType) {
            this.tokenType = tokenType;
        }

        public Token(int tokenType, String token) {
            this.tokenType = tokenType;
            this.token = token;
        }
    }

    /**
     * A zero char means no bytes are available, and process treats it as the end of input. Each
     * byte becomes one char.
     */
    protected char nextChar() throws IOException {
        if (in.available() == 0)
            return (char) 0;
        return (char) in.read();
    }

    /**
     * Filled by process with top-level blocks only, each added when its closing brace is read.
     */
    ArrayList<Block> blocks = new ArrayList<Block>();

    public void process() throws IOException {
        String curToken = "";
        ArrayList<Token> tokens = new ArrayList<Token>();
        boolean inComment = false;
        while (true) {
            char c = nextChar();
            if (c == '\r')
                continue;
            // Reaching the end clears comment mode, so pending text is still flushed as a final
            // token.
            if (c == (char) 0)
                inComment = false;
            // A '#' toggles comment mode, and a newline also ends it.
            if (c == '#')
                if (inComment)
                    inComment = false;
                else
                    inComment = true;
            // Newlines are dropped, not turned into spaces, so statements end only at ';' and text
            // split across lines joins with no gap.
            if (c == '\n') {
                inComment = false;
                continue;
            }
            if (inComment)
                continue;
            if (c != (char) 0) {
                // Empty statements such as ";;" produce no token.
                if (c == ';') {
                    if (!curToken.isEmpty()) {
                        tokens.add(new Token(TK_SEPERATOR, curToken));
                        curToken = "";
                    }
                } else if (c == '{') {
                    // The text gathered before '{' becomes the block header, even when it is
                    // empty.
                    tokens.add(new Token(TK_BLOCK_START, curToken));
                    curToken = "";
                } else if (c == '}') {
                    // Text left before '}' without a ';' becomes TK_TOKEN, which the second pass
                    // has no branch for, so it is not stored.
                    if (!curToken.isEmpty()) {
                        tokens.add(new Token(TK_TOKEN, curToken));
                        curToken = "";
                    }
                    tokens.add(new Token(TK_BLOCK_END));
                } else {
                    curToken += c;
                }
            } else {
                if (!curToken.isEmpty()) {
                    tokens.add(new Token(TK_TOKEN, curToken));
                    curToken = "";
                }
                tokens.add(new Token(TK_EOF));
                break;
            }
        }
        // curBlock is the innermost open block; it is null between top-level blocks.
        Block curBlock = null;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.tokenType == TK_BLOCK_START) {
                Block newBlock;
                token.token = token.token.trim();
                // "server main" gives type server and name main; "http" gives name null.
                if (token.token.contains(" ")) {
                    int start = token.token.indexOf(' ');
                    newBlock = new Block(token.token.substring(0, start).trim(), token.token.substring(start + 1).trim(), null);
                } else
                    newBlock = new Block(token.token, null, null);
                if (curBlock != null) {
                    curBlock.children.add(newBlock);
                    newBlock.parent = curBlock;
                }
                curBlock = newBlock;
            } else if (token.tokenType == TK_BLOCK_END) {
                if (curBlock == null)
                    throw new IOException("Configurator parse error: Unpaired TK_BLOCK_END( } )");
                else {
                    // Only a block with no parent goes into blocks; curBlock then falls back to
                    // the enclosing block, or to null at top level.
                    if (curBlock.parent == null)
                        blocks.add(curBlock);
                    curBlock = curBlock.parent;
                }
            } else if (token.tokenType == TK_SEPERATOR) {
                if (curBlock == null)
                    throw new IOException("Configurator parse error: Got " + token.token.trim() + ", expected a block");
                // Whitespace runs collapse to one space, so the first space splits key from value.
                // "listen   8080" gives Long 8080, "gzip on" gives true, "index a b" gives the
                // String "a b". Keys are lowercased, but a bare word such as "Debug" is stored
                // unchanged as true.
                String tkn = token.token.trim().replaceAll("\\s+", " ");
                int start = tkn.indexOf(' ');
                if (start != -1) {
                    String key = tkn.substring(0, start);
                    String val = tkn.substring(start + 1);
                    if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("on"))
                        curBlock.set(key.toLowerCase(), true);
                    else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off"))
                        curBlock.set(key.toLowerCase(), false);
                    else if (val.contains(" "))
                        curBlock.set(key.toLowerCase(), val);
                    else
                        try {
                            // Text that is not a number, such as "80x" or "/var/www", falls back
                            // to a String.
                            curBlock.set(key.toLowerCase(), Long.parseLong(val));
                        } catch (NumberFormatException e) {
                            curBlock.set(key.toLowerCase(), val);
                        }
                } else
                    curBlock.set(tkn, true);
            } else if (token.tokenType == TK_EOF) {
                // End of input while a block is still open is a parse error.
                if (curBlock != null) {
                    throw new IOException("Configurator parse error: Got EOF, expected TK_BLOCK_END( } )");
                }
            }
        }
    }

    public Configurator(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the first top-level block whose type matches, ignoring case, or null; nested blocks
     * are not searched.
     */
    public Block lookupBlock(String type) {
        for (Block b : blocks) {
            if (b.type.equalsIgnoreCase(type))
                return b;
        }
        return null;
    }
}
