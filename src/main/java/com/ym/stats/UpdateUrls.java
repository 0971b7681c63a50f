package com.ym.stats;

import java.nio.charset.StandardCharsets;

/**
 * 更新检查 / 下载 URL 组装工具。
 */
public final class UpdateUrls {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UpdateUrls() {
    }

    public static String checkUrl(String baseUrl, int versionCode, String platform) {
        return trimTrailingSlash(baseUrl)
                + "/app/update/check?ver=" + versionCode
                + "&platform=" + encodeQuery(platform);
    }

    public static String downloadUrl(String baseUrl, String filePath) {
        return trimTrailingSlash(baseUrl)
                + "/app/update/download?path=" + encodeQuery(filePath);
    }

    static String trimTrailingSlash(String url) {
        if (url == null) {
            return "";
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Encodes the UTF-8 bytes of the value, keeping only the unreserved characters listed below;
     * space becomes %20, not +, so "a b/é" becomes "a%20b%2F%C3%A9".
     */
    static String encodeQuery(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masking makes bytes from non-ASCII characters 128 to 255 instead of negative, so the
            // hex lookup indexes stay between 0 and 15.
            int c = b & 0xff;
            if (isUnreserved(c)) {
                builder.append((char) c);
            } else {
                builder.append('%');
                builder.append(HEX[(c >> 4) & 0x0f]);
                builder.append(HEX[c & 0x0f]);
            }
        }
        return builder.toString();
    }

    private static boolean isUnreserved(int c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '-'
                || c == '_'
                || c == '.'
                || c == '~';
    }
}
