package com.evsadex.fortmonitor.utils;

public class UrlUtils {
    /**
     * The address with "http://" added when it has no http or https scheme.
     */
    public static String withHttpProtocol(String url) {
        if (url == null)
            return null;
        url = url.trim();
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return url;
        return "http://" + url;
    }
}
