package com.tapsdk.tapad.internal.record.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlBuilder {

    /**
     * url with params appended as an encoded query, after '?' when it has no query yet and after
     * '&' when it has one.
     */
    public static String build(String url, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        if (url.endsWith("?") || url.endsWith("&")) separator = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (separator != 0) builder.append(separator);
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            separator = '&';
        }
        return builder.toString();
    }
}
