/*
 * Opens an HTTP or HTTPS URL and wraps a successful reply as a Response holding the connection's
 * input stream and Content-Type. request builds the connection, copies caller headers, sends any
 * body, then checks the status code. For an https URL on a Microsoft JVM, request first calls
 * installWininetHandler, which makes a one-time attempt to install another URL stream handler
 * factory; isMicrosoftJvm decides both this and allowing user interaction.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;


// Response for HTTP urls. Special treatment for opening the URL
// because we could have a bad status code.
public final class HttpResponse extends Response {

	private final HttpURLConnection connection;

	private HttpResponse(HttpURLConnection connection, Url url, String contentType, InputStream stream){
		super(url, stream, contentType);
		this.connection = connection;
	}


	// Accepts data going up as a POST or a GET with data in the query.
	public static Response request(Url url, String data, boolean hasData, boolean useCaches, Hashtable headers)
	throws IOException
	{
		boolean secure = false;
		String urlStr = url.toString();
		if (urlStr.startsWith("https://")) {
			secure = true;
			installWininetHandler();
		}
		// When hasData is false and data is non-empty, data goes after a '?' as the query, so a
		// path /p with data "a=1" becomes /p?a=1. When hasData is true, data goes in the body
		// instead.
		boolean postWithData = !hasData && Strings.isNotEmpty(data);

		HttpURLConnection connection = (HttpURLConnection)new URL(postWithData ? urlStr+'?'+data : urlStr).openConnection();
		connection.setDoInput(true);
		connection.setUseCaches(useCaches);

		if (secure) {
			URLConnection secUrlConnection = connection;
			if (isMicrosoftJvm())
				secUrlConnection.setAllowUserInteraction(true);
		}

		// Set request headers.
		if (headers != null){
			Enumeration enumeration = headers.keys();
			while (enumeration.hasMoreElements()){
				String s = enumeration.nextElement().toString();
				connection.setRequestProperty(s, headers.get(s).toString());
			}
		}


		// Push data up.
		if (hasData){
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			String body = data;

			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");

			try {
				if (body != null){
					out.write(body);
				}
			}
			finally {
				out.close();
			}
		}


		// getResponseCode sends the request if it has not been sent yet. Only codes 200 through
		// 206 pass, so 204 returns a response, while 301 or 404 disconnects and throws with the
		// code and server message.
		int code = connection.getResponseCode();
		if (code < 200 || code > 206) {
			String statusMessage = connection.getResponseMessage();
			connection.disconnect();
			throw new HttpStatusException(url.toString(), code, statusMessage);
		}

		// The media type from the Content-Type header is what gets stored as the content type.
		return new HttpResponse(connection, url, connection.getContentType(), connection.getInputStream());
	}


	private static boolean wininetInstalled = false;

	private static synchronized void installWininetHandler(){
		if (!isMicrosoftJvm())
			return;
		if (wininetInstalled)
			return;
		// The flag is set before the attempt, so a failed install is never retried.
		// URL.setURLStreamHandlerFactory throws an Error if a factory is already set; both
		// exceptions and errors are swallowed here, leaving the default handlers in place.
		wininetInstalled = true;
		try {
			Class factClass = Class.forName("com.ms.net.wininet.WininetStreamHandlerFactory");
			if (factClass != null){
				URLStreamHandlerFactory factory =(URLStreamHandlerFactory)factClass.newInstance();
				URL.setURLStreamHandlerFactory(factory);
			}
		}
		catch (Exception e){
		}
		catch (Error e){
		}
	}


	private static boolean isMicrosoftJvm(){
		return System.getProperty("java.vendor").indexOf("Microsoft") >= 0;
	}
}
