/*
 * Opens one HTTP request and wraps its response body and content type in an HttpMessage. open
 * builds the URL, sets the headers, and writes the body for POST. It then reads the response code
 * and fails on any non-2xx result before it hands out the input stream. For https URLs, and only
 * on the JVM vendor that isMicrosoftJvm detects, a vendor stream handler factory is installed once
 * per process before the first connection.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides an {@link HttpMessage} over a {@link HttpURLConnection}.
 * 
 * For GET requests, the request string is appended to the URL as is;
 * no additional encoding is performed.
 * <p>
 * POST requests are written as UTF-8.
 */
public final class HttpRequests extends HttpMessage
{
    /**
     * Set under the class lock in installWininetFactory, so the factory is installed at most once
     * per JVM.
     */
    private static boolean proxyInstalled = false;
    
    /**
     * Constructs a new <code>HttpRequests</code>.
     */
    private HttpRequests(HttpURLConnection con,
        ResourceUrl url, String enc, InputStream in)
    {
        super(url, in, enc);
    }
    
    /**
     * Creates and opens an HttpRequests.
     */
    public static HttpMessage open(ResourceUrl url, String request,
        boolean isPost, boolean useCache, Hashtable headers)
        throws IOException
    {
        String urlStr = url.toString();
        // The factory must be in place before new URL below, because URL picks its stream handler
        // when it is built.
        if (urlStr.startsWith("https://"))
        {
            installWininetFactory();
        }
        
        URL uri;
        HttpURLConnection http;
        
        boolean isGet = !isPost;
        boolean hasParam = StringSplitter.isNotEmpty(request);
        boolean appendQuery = isGet && hasParam;
        
        String urlText = appendQuery ? (urlStr + '?' + request) : urlStr;
        uri = new URL(urlText);
        http = (HttpURLConnection) uri.openConnection();
        
        // Write headers
        
        http.setDoInput(true);
        http.setUseCaches(useCache);
        
        if (urlStr.startsWith("https://"))
        {
            boolean secure = true;
            // Lets the connection interact with the user, for example for certificate prompts,
            // only on the vendor that isMicrosoftJvm detects.
            if (isMicrosoftJvm())
            {
                http.setAllowUserInteraction(secure);
            }
        }
        
        if (headers != null)
        {
            Enumeration keys = headers.keys();
            while (keys.hasMoreElements())
            {
                String name = keys.nextElement().toString();
                // Keys and values may be any objects; both are sent through toString.
                String value = headers.get(name).toString();
                http.setRequestProperty(name, value);
            }
        }
        
        // Write post
        
        if (isPost)
        {
            http.setDoOutput(true);
            
            // The body is sent as written, with no form encoding applied here, so the request must
            // already be encoded.
            String contentType = "application/x-www-form-urlencoded; charset=utf-8";
            String msg = request;
            http.setRequestProperty("Content-Type", contentType);
            OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
            try
            {
                // A null POST request still opens the output and sends an empty body.
                if (msg != null)
                {
                    out.write(msg);
                }
            }
            finally
            {
                out.close();
            }
        }
        
        // =========================================================
        //  Send request
        // =========================================================
        
        // Get response
        
        int code = http.getResponseCode();
        // Only codes 200 to 206 count as success. Any other code disconnects and throws with the
        // URL, code and server message.
        if (code < 200 || code > 206)
        {
            String msg = http.getResponseMessage();
            http.disconnect();
            throw new ProtocolException(url.toString(), code, msg);
        }
        String contentType = http.getContentType();
        InputStream in = http.getInputStream();
        return new HttpRequests(http, url, contentType, in);
    }
    
    /**
     * On the Microsoft JVM, installs the WinInet stream handler factory,
     * at most once.
     */
    private static synchronized void installWininetFactory()
    {
        if (!isMicrosoftJvm())
            return;
        
        if (proxyInstalled)
            return;
        
        // The flag is set before the attempt, so a failed install is not retried.
        proxyInstalled = true;
        try
        {
            final String name = "com.ms.net.wininet.WininetStreamHandlerFactory";
            Class c = Class.forName(name);
            if (c != null)
            {
                // The JVM accepts this factory only once, and a second set throws an Error. The
                // catch blocks below absorb that, along with a missing class.
                URL.setURLStreamHandlerFactory((URLStreamHandlerFactory) c.newInstance());
            }
        }
        catch (Exception e) {/* NOP */}
        catch (Error e) {/* NOP */}
    }
    
    private static boolean isMicrosoftJvm()
    {
        // Throws if the java.vendor property is not set.
        return System.getProperty("java.vendor").indexOf("Microsoft") >= 0;
    }
}
