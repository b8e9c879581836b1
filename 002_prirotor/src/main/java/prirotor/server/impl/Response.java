package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Represents the content from an HTTP request.  The main difference
 * between this class and ContentSource is that this class handles
 * HTTP-specific concerns like status codes and headers.
 */
public abstract class Response extends ContentSource {


	// HTTP status code gave an error.
	public final static class HttpStatusException extends IOException{
		/**
		 * Kept with the exception so a handler can tell which URL failed and with what code; the
		 * message holds the server's reason phrase.
		 */
		private final String url;
		private final int statusCode;

		public HttpStatusException(String url, int statusCode, String reason) {
			super(reason);
			this.url = url;
			this.statusCode = statusCode;
		}
	}


	// Internal //////////////////////////////////////

	private final static String[] restrictedHeaders = {"Expect", "Content-Type", "Content-Length", "Connection", "Transfer-Encoding"};

	/**
	 * Passed in by the subclass; this single field is what getContentType returns.
	 */
	private final String contentEncoding;

	public Response(Url requestedUrl, InputStream stream, String contentEncoding){
		super(requestedUrl, stream);
		this.contentEncoding = contentEncoding;
	}

	/**
	 * Makes an HTTP request to a URL and returns the response. You may
	 * not set the Expect, Content-Type, Content-Length, Connection or
	 * Transfer-Encoding headers in the request.
	 * @param url url to request.
	 * @param data for posts: body of request to encode, for gets: query string, not escaped.
	 * @param hasData if true: this is a post filled with body, otherwise a get with data.
	 * @param useCaches whether the connection may use caches.
	 * @param headers any custom headers to set.
	 * @return response object.
	 * @throws HttpStatusException if the status code is not within 200-206.
	 * @throws IOException on failure. */
	public static Response open(Url url, String data,  boolean hasData, boolean useCaches, Hashtable headers) throws HttpStatusException, IOException {
		// A null table means no custom headers, so there is nothing to check.
		if (headers != null){
			for (int i = 0; i < restrictedHeaders.length; i++){
				// Only exact key matches are rejected, so the same name in different case is let
				// through.
				if (headers.containsKey(restrictedHeaders[i]))
					throw new IllegalArgumentException("The "+restrictedHeaders[i]+" header may not be set.");
			}
		}
		// Every URL goes to the HTTP implementation, whatever its scheme.
		return HttpResponse.request(url, data, hasData, useCaches, headers);
	}

	/**
	 * @return the content type given to this response, may be null.
	 */
	@Override
	public final String getContentType() {
		// This is the value handed to the constructor, which HttpResponse fills from the
		// Content-Type header.
		return contentEncoding;
	}
}
