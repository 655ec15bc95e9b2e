/*
 * Collects CGI/1.1 variables from a request and its server, writes them as quoted NAME="value"
 * lines to the standard input of a started PHP process, then copies that process's standard output
 * into the response. The variable map is an instance field, so entries from an earlier call stay
 * unless a later call overwrites them.
 */
package elmelio.mws.cgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import elmelio.mws.Request;
import elmelio.mws.Response;

public class CGIHandler {
	private HashMap<String, String> cgiVars = new HashMap<String, String>();
	/**
	 * Set up CGI variables and run a file using CGI.
	 */
	public void cgiRun(String path, Request req,Response response) {
		//Document root
		cgiVars.put("DOCUMENT_ROOT",
				response.client.server.rootDir.getAbsolutePath());
		//Return the version we support
		cgiVars.put("GATEWAY_INTERFACE", "CGI/1.1");
		cgiVars.put("HOME", new File(".").getAbsolutePath());
		// Fill in the values
		Iterator<Map.Entry<String, String>> i = req.headers.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> ent = i.next();
			cgiVars.put("HTTP_"
					+ ent.getKey().toUpperCase().replaceAll("[^A-Z0-9_]", "_"),
					ent.getValue());
		}
		cgiVars.put("PATH_INFO", req.requestFile.getPath());
		cgiVars.put("PATH_TRANSLATED", req.requestFile.getAbsolutePath());
		// Get the remote address
		cgiVars.put("REMOTE_ADDR", req.client.socket.getInetAddress()
				.getHostAddress());
		// Set the remote port
		cgiVars.put("REMOTE_PORT",
				req.client.socket.getPort() + "");
		// Set the queried file
		cgiVars.put("REQUEST_URI",
				req.requestUrl);
		cgiVars.put("SCRIPT_FILENAME", req.requestFile.getAbsolutePath());
		cgiVars.put("SCRIPT_NAME", req.requestFile.getPath());
		cgiVars.put("SERVER_ADDR", req.client.server.server
				.getInetAddress().getHostAddress());
		cgiVars.put("SERVER_PORT", req.client.server.server.getLocalPort() + "");
		cgiVars.put("SERVER_SOFTWARE","MicroWebServer 0.64.2 (WIN32)");
		try {
			// The child's error output goes straight to this JVM's error stream, so only its
			// standard output reaches the client.
			Process proc = new ProcessBuilder(new String[] { "C:\\PHP\\php.exe", "-a" }).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			
			Iterator<Map.Entry<String, String>> cgivars = cgiVars.entrySet().iterator();
			while (cgivars.hasNext()) {
				Map.Entry<String, String> ent = cgivars.next();
				proc.getOutputStream().write((ent.getKey() +"=\""+ quoteValue(ent.getValue())+"\"\n").getBytes());
			}
			proc.getOutputStream().write("\n\n\u001a\u001a".getBytes());
			// Closing stdin lets the child see end of input; its output is read only afterwards.
			proc.getOutputStream().close();
			InputStream in = proc.getInputStream();
			byte[] buffer = new byte[512];
			int read =0;
			System.out.println(in.available());
			// read returns -1 at end of stream, which ends the copy; each chunk of up to 512 bytes
			// is forwarded as it arrives.
			while((read=in.read(buffer))>0) {
				System.out.println(new String(buffer,0,read));
				response.out.write(buffer,0,read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Escapes a value for the double-quoted lines: backslash, quote and dollar get a backslash,
	 * and control characters become \xNN, so a"b$ turns into a\"b\$ and a newline into \x0a; null
	 * yields an empty string.
	 */
	private static String quoteValue(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c == '\\' || c == '"' || c == '$') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\x%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
