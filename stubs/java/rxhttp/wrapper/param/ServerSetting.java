package rxhttp.wrapper.param;

/**
 * Not part of RxHttp: the one place the project reads the {@code stub.server} setting.
 *
 * <p>When the Java system property {@code stub.server} holds an origin such as
 * {@code http://127.0.0.1:8080}, every request goes to that origin with its path and query
 * unchanged. Unset or empty, URLs are used as written. The property is read on every call, so a
 * test may set it after the app's classes are loaded.
 */
public final class ServerSetting {

    public static final String PROPERTY = "stub.server";

    private ServerSetting() {
    }

    /** Returns {@code url} moved onto the configured origin, or {@code url} itself when none is set. */
    public static String redirect(String url) {
        String origin = System.getProperty(PROPERTY);
        if (origin == null || origin.trim().isEmpty() || url == null) {
            return url;
        }
        origin = origin.trim();
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int rest = scheme + 3;
        while (rest < url.length() && url.charAt(rest) != '/' && url.charAt(rest) != '?'
                && url.charAt(rest) != '#') {
            rest++;
        }
        String pathAndQuery = url.substring(rest);
        if (pathAndQuery.startsWith("?")) {
            pathAndQuery = "/" + pathAndQuery;
        }
        return origin + pathAndQuery;
    }
}
