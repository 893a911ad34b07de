/*
 * Request whose response body is decoded into a String. The POST constructor adds format=json and
 * signs the parameters when the request is built; the GET constructor carries no parameters.
 */
package com.dravidor.rvi.net;

import com.dravidor.player.module.RequestSigner;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StringRequest extends Request<String>
{
	private HashMap<String, String> reqMap;

	public StringRequest(String url, HashMap<String, String> reqMap, ResponseListener<String> listener)
    {
        super(POST, url, listener);
        // format is added before signing so that it is covered by the signature; the caller's map
        // is modified.
        reqMap.put("format", "json");
        this.reqMap = RequestSigner.signParams(reqMap);
        // Signed POST requests are never cached.
        setShouldCache(false);
    }

	public StringRequest(String url, ResponseListener<String> listener)
    {
        super(GET, url, listener);
    }

	public Map<String, String> getHeaders()
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Connection", "Keep-Alive");
        return headers;
    }

    public Map<String, String> getParams()
    {
    		// Returns null for requests built with the GET constructor, and
    		// BasicNetwork.logRequest then logs nothing for them.
    		return reqMap;
    }

    public void deliverResponse(String response)
    {
        mListener.onResponse(response);
    }

    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        String parsed;
        try
        {
            // The charset comes from the response headers; if that charset is unsupported, the
            // body is decoded with the platform default charset instead.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            parsed = new String(response.data, charset);
        }
        catch (UnsupportedEncodingException e)
        {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
