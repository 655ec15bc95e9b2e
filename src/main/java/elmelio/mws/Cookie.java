/*
 * Builds the Set-Cookie header line for one cookie. expire holds an absolute time in epoch
 * milliseconds, where 0 means no Expires attribute. Dates are formatted by a shared formatter
 * fixed to GMT.
 */
package elmelio.mws;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Cookie {

    public String name;
    public String value;

    public long expire = 0;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static final SimpleDateFormat format = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss zzz");

    static {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public Cookie(String name, String value, long expireTime) {
        this(name, value);
        // expireTime is relative; 60000 makes the cookie expire one minute from now.
        expire = System.currentTimeMillis() + expireTime;
    }

    public String getHeaderString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Set-Cookie: ").append(Server.escape(name)).append("=").append(Server.escape(value));
        if (expire != 0)
            builder.append("; Expires=" + format.format(new Date(expire)));
        return builder.toString();
    }

    /**
     * Prints the current time with the same pattern, but with a new formatter in the default time
     * zone, not GMT.
     */
    public static void main(String[] args) {
        System.out.println(new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss zzz").format(new Date()));
    }
}
