/*
 * Turns a Request into an HttpURLConnection exchange and wraps the result in an Apache
 * HttpResponse, so the caller reads status, headers and entity through that interface. The steps
 * run in a set order: timeouts and headers first, then any POST body, and only then
 * getResponseCode, which sends the request and reads the reply.
 */
package com.dravidor.rvi.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Runs a request over HttpURLConnection: GET, or POST of the request's params as a form.
 */
public class HttpStack
{
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The same value bounds the connect and the read separately, so a slow request can take up
        // to about twice the timeout.
        connection.setConnectTimeout(request.getTimeOut());
        connection.setReadTimeout(request.getTimeOut());
        // Keeps the platform's HTTP cache out of the way; caching is left to Cache and the
        // dispatchers.
        connection.setUseCaches(false);
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        // On an equal key, additionalHeaders win over the request's own headers, because they are
        // put after the copy.
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        Map<String, String> params = request.getParams();
        // Any method other than POST goes out as HttpURLConnection's default GET, and getParams is
        // then ignored.
        if (request.getMethod() == Request.POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set after the request's headers, so it replaces any Content-Type the request
            // supplied.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder body = new StringBuilder();
            // Null params still send a POST, with an empty body.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Example: {a: "x y", b: "&"} becomes "a=x+y&b=%26", in the map's iteration
                    // order; a null key or value makes URLEncoder throw NullPointerException.
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()));
        BasicHttpEntity entity = new BasicHttpEntity();
        // For status 400 and above getInputStream throws, so the error stream is read instead; the
        // entity's stream is left open for the caller to read and close.
        InputStream content = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        entity.setContent(content);
        // getContentLength is -1 when the server sent no length.
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        // getHeaderFields lists the status line under a null key, which is skipped; a repeated
        // header keeps only its first value.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                response.addHeader(header.getKey(), header.getValue().get(0));
            }
        }
        return response;
    }
}
