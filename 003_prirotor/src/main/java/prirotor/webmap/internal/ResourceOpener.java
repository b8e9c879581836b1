package prirotor.webmap.internal;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Class for opening a file from disk, a web service of even a "/resources"
 * resource.
 * 
 */
public final class ResourceOpener
{
	final Url url;
	public String proxy;
	public boolean followRedirects;
	private boolean closed;
	public boolean gzipped;
	public Hashtable headers;

	private ResourceOpener( final Url url )
	{
		this.proxy = null;
		this.followRedirects = false;
		this.closed = false;
		this.gzipped = false;
		this.headers = new Hashtable();
		WebMapUtils.requireNonNull( url, "url" );
		this.url = url;
	}

	/**
	 * 
	 * @return the opened stream source
	 * @throws IOException
	 *             if source could not be opened
	 */
	public StreamSource2 open() throws IOException
	{
		final StreamSource2 stm;

		// Resources are opened through HttpDataSource, files through FileDataSource, and
		// everything else as an HTTP message with proxy, redirect and header settings.
		if ( url.isResource() )
		{
			stm = new HttpDataSource( url );
		}
		else if ( url.protocol.equals( "file" ) )
		{
			stm = new FileDataSource( url );
		}
		else
		{
			stm = HttpMessage.createChecked( url,
					proxy, followRedirects, false, headers );
		}
		// Decompresses only if gzipped is set and the URL ends in ".gz".
		if ( gzipped && url.toString().endsWith( ".gz" ) )
		{
			return new GzipDataSource( url, stm );
		}
		return stm;

	}
}
