/*
 * Runs one HTTP request through an HttpStack and turns the reply into a NetworkResponse. Ordinary
 * bodies are read into memory using pooled buffers. A successful DownloadRequest is instead
 * streamed into a file in CacheDirUtils.cacheDir, and the returned body is that file's absolute
 * path as bytes. Statuses other than 200 and 204 are thrown as an AubeError that carries the
 * response, and any other exception is wrapped in AubeError.
 */
package com.dravidor.rvi.net;

import com.dravidor.rvi.util.CacheDirUtils;
import com.dravidor.rvi.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class BasicNetwork
{
    /**
     * Total byte limit for the default pool; returned arrays longer than this are never kept.
     */
    private static int defaultPoolSize = 4096;

    protected final HttpStack httpStack;

    protected final ByteArrayPool pool;

    public BasicNetwork(HttpStack httpStack)
    {
    		this(httpStack, new ByteArrayPool(defaultPoolSize));
    }

    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool)
    {
        this.httpStack = httpStack;
        this.pool = pool;
    }

    private void logRequest(Request<?> request) {
    		try {
	    		StringBuffer sb = new StringBuffer();
			String url = request.getUrl();
			// "?" is added only if the URL does not already end with one. Parameters are then
			// joined as key=value&, with the trailing "&" kept; if there are no parameters,
			// nothing is logged.
			String urlF = url + (url.endsWith("?")?"":"?");
			sb.append(urlF);
			Map<String, String> params = request.getParams();
			if(params == null){
				return;
			}
			for(Map.Entry<String, String> param : params.entrySet()) {
				sb.append("").append(param.getKey()).append("=").append(param.getValue()).append("&"); 
			}
			
			LogUtils.logInfoWithTag("URL", sb.toString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    }
    public NetworkResponse performRequest(Request<?> request)
            throws AubeError
    {
        try
        {
        		logRequest(request);
        		
        		Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("Connection", "Keep-Alive");
            
            HttpResponse httpResponse = httpStack.performRequest(request,headers);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Map<String,String> responseHeaders = parseHeaders(httpResponse.getAllHeaders());
            // Only 200 and 204 count as success; a 304 or 404 body is read into memory and then
            // thrown inside an AubeError.
            boolean success = statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT;
            byte[] responseBytes;
            // A download with a failed status is not written to disk; its error body is read like
            // any other response.
            if (request instanceof DownloadRequest && success){
                responseBytes = readDownloadResponse(httpResponse,(DownloadRequest)request);
            	}else{
                responseBytes = readResponseBytes(httpResponse);
            	}
            // The readers return null after catching OutOfMemoryError, and in that case the caller
            // gets null instead of a response or an error.
            if (null == responseBytes) return null;
            if (success) {
              return new NetworkResponse(statusCode, responseBytes, responseHeaders, false);
            }else{
            	throw new AubeError(new NetworkResponse(statusCode, responseBytes, responseHeaders, false));
            }
        }
        catch (Exception e)
        {
    			e.printStackTrace();
        		// An AubeError is rethrown unchanged so its networkResponse survives; every other
        		// exception is wrapped.
        		throw e instanceof AubeError ? (AubeError) e : new AubeError(e);
        }
        
    }
    public static File getCacheFile(String fileName){
		return new File(CacheDirUtils.cacheDir, fileName);
    }
    
    private byte[]  readDownloadResponse(HttpResponse hResponse, DownloadRequest request) throws IOException, AubeError{
    		// The temporary file sits in the same cache directory and is named after the current
    		// time in milliseconds.
    		return streamToFile(hResponse, getCacheFile(request.getFileName()), new File(CacheDirUtils.cacheDir, System.currentTimeMillis()+""));
    }
    
    private byte[] streamToFile(HttpResponse hResponse,File targetFile, File tempFile) throws IOException, AubeError
    {
        HttpEntity hEntity = hResponse.getEntity();
        // This stream is opened before the try, so if opening fails the cleanup in the finally
        // block does not run.
        FileOutputStream tempFileOutputStream = new FileOutputStream(tempFile);
        FileInputStream tempFileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            InputStream instream;
            Header encodingHeader = hResponse.getFirstHeader("Content-Encoding");
            InputStream content = hEntity.getContent();
            if (encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("gzip"))
                instream = new GZIPInputStream(content);
            else
                instream = content;
            if (instream == null)
                throw new AubeError("server error");
            int count ;
            byte tempBuffer[] = new byte[1024];
            
            
            String uriPath = targetFile.getAbsolutePath();
            // The whole body goes into the temporary file first, and only afterwards is it copied
            // to the target. As a result, the target is opened only after the entire body has
            // arrived.
            while((count=instream.read(tempBuffer))!=-1) {
            	tempFileOutputStream.write(tempBuffer, 0, count);
            }
            tempFileInputStream = new FileInputStream(tempFile);
            fileOutputStream = new FileOutputStream(targetFile);
            //use fileOutpusStream's flush and close method to free resource
            int tempByteCount;
            while((tempByteCount = tempFileInputStream.read(tempBuffer))>0) {
            	fileOutputStream.write(tempBuffer, 0, tempByteCount);
            } 
            // Returns the target's absolute path encoded with the platform default charset, not
            // the file contents.
            return uriPath.getBytes();
        }catch (OutOfMemoryError e) {
        		e.printStackTrace();
            System.gc();
            return null;
        }finally {
            // Runs on success and on failure: it closes every stream, deletes the temporary file
            // and consumes the entity, and cleanup errors are only logged.
            try {
                if(tempFileOutputStream!=null) {
                	tempFileOutputStream.flush();
                	tempFileOutputStream.close();
                }
                
                if(tempFileInputStream!=null) {
                	tempFileInputStream.close();
                }
                if(fileOutputStream !=null) {
                	fileOutputStream.flush();
                	fileOutputStream.close();
                }
                tempFile.delete();
                hEntity.consumeContent();
            }
            catch (Exception e) {
                LogUtils.logInfoWithTag("Error occured when calling consumingContent %s", e.toString());
            }
        }
    }
    private byte[] readResponseBytes(HttpResponse hResponse) throws IOException, AubeError
    {
        PoolingByteArrayOutputStream byteArrayBuffer = null;
        byte tempBuffer[] = null;
        HttpEntity hEntity = hResponse.getEntity();
        try
        {
            byteArrayBuffer = new PoolingByteArrayOutputStream(pool, (int)hEntity.getContentLength());
            
            InputStream instream;
            Header encodingHeader = hResponse.getFirstHeader("Content-Encoding");
            InputStream content = hEntity.getContent();
            if (encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("gzip"))
                instream = new GZIPInputStream(content);
            else
                instream = content;
            if (instream == null)
                throw new AubeError("server error");
            int count ;
           
            // This buffer is borrowed from the pool and handed back in the finally block; the pool
            // may return an array longer than 1024.
            tempBuffer = pool.getBuf(1024);
            while((count=instream.read(tempBuffer)) != -1) {
            	byteArrayBuffer.write(tempBuffer, 0, count);
            }
            return byteArrayBuffer.toByteArray();
        }catch (OutOfMemoryError e) {
        		e.printStackTrace();
            System.gc();
            return null;
        }
        finally {
            try {
                if(pool != null) {
                	// If the failure happened before getBuf, tempBuffer is still null, and
                	// returnBuf ignores null.
                	pool.returnBuf(tempBuffer);
                }
                
                if(byteArrayBuffer!=null) {
                    byteArrayBuffer.close();   
                }
                hEntity.consumeContent();
            }
            catch (Exception e) {
                LogUtils.logInfoWithTag("Error occured when calling consumingContent %s", e.toString());
            }
        }
    }
    /**
     * When several headers share a name, the later one overwrites the earlier in the map.
     */
    private static Map<String,String> parseHeaders(Header hArray[])
    {
        Map<String,String> result = new HashMap<String,String>();
        for(int i = 0; i < hArray.length; i++)
            result.put(hArray[i].getName(), hArray[i].getValue());

        return result;
    }
}
