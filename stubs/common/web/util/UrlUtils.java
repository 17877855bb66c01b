// Stand-in for common.web.util.UrlUtils: joins a host and a path into one URL.
package common.web.util;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static String buildUrl(String host, String path) {
        String h = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return path.startsWith("/") ? h + path : h + "/" + path;
    }
}
