/*
 * Sends simple HTTP requests through URLConnection and returns the response body as text. The GET
 * variant applies caller-supplied header lines, and the POST variant writes a body string. Both
 * pause briefly, then read the whole response.
 */
package elmelio.potatoop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HTTPUtils {
    public static String getRequest(String url, String headers) throws IOException {
        URLConnection con = (new URL(url)).openConnection();
        con.setDoOutput(true);
        // Each non-empty line must hold "Name: value". For example, "Accept: text/html" sets
        // Accept to "text/html", and only the value is trimmed. A line without a colon makes
        // substring throw.
        String[] lines = headers.split("\n");
        for (int i = 0; i < lines.length; ++i){
            if (lines[i].isEmpty()) continue;
            int pos = lines[i].indexOf(':');
            con.setRequestProperty(lines[i].substring(0, pos), lines[i].substring(pos + 1).trim());
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String ret = "";
        String line;
        // readLine strips line endings, so each line gets "\n" back, and an empty body returns "".
        while ((line = r.readLine()) != null){
            ret += line + "\n";
        }
        r.close();
        return ret;
    }

    public static String postRequest(String url, String postargs) throws IOException {
        URLConnection con = (new URL(url)).openConnection();
        con.setDoOutput(true);
        // The body is encoded with the platform default charset, and the stream is closed before
        // the response is read.
        con.getOutputStream().write(postargs.getBytes());
        con.getOutputStream().close();
        BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String ret = "";
        String line;
        while ((line = r.readLine()) != null){
            ret += line + "\n";
        }
        r.close();
        return ret;
    }

}
