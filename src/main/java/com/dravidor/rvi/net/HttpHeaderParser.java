/*
 * Reads HTTP reply headers to find a body's charset and the lifetime of a cache entry, which
 * NetworkDispatcher stores when the request allows caching. Both lookups go through header, a
 * linear scan that ignores case and returns the first matching key.
 */
package com.dravidor.rvi.net;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderParser
{
    /** The charset of the Content-Type header, else UTF-8. */
    public static String parseCharset(Map<String, String> headers)
    {
        String contentType = header(headers, "Content-Type");
        if (contentType != null) {
            // Example: "text/html; charset=ISO-8859-1" yields "ISO-8859-1"; quotes around the
            // value are kept, and a Content-Type with no charset falls through to UTF-8.
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }

    /**
     * The cache entry for a reply, its lifetime from Cache-Control (max-age) or Expires; null when
     * the reply is not to be stored (no-cache, no-store).
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response)
    {
        long now = System.currentTimeMillis();
        // ttl starts at now, so a reply with neither header, or with an unparsable one, gives an
        // entry that is expired from the next millisecond on.
        long ttl = now;
        String cacheControl = header(response.headers, "Cache-Control");
        String expires = header(response.headers, "Expires");
        if (cacheControl != null) {
            // Tokens are checked in order and no-cache or no-store anywhere returns null, even
            // after a max-age. Example: "max-age=60" gives now + 60000; when max-age repeats, the
            // last valid one wins, and a bad number keeps the earlier ttl.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                }
                if (token.startsWith("max-age=")) {
                    try {
                        ttl = now + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else if (expires != null) {
            try {
                // The RFC 1123 date pattern, read in English and GMT so that device locale and
                // zone cannot change the result.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                ttl = format.parse(expires).getTime();
            } catch (Exception e) {
            }
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders.putAll(response.headers);
        entry.ttl = ttl;
        // softTtl equals ttl, so refreshNeeded and isExpired turn true at the same moment.
        entry.softTtl = ttl;
        return entry;
    }

    private static String header(Map<String, String> headers, String name)
    {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
