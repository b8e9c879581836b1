package prirotor.server.impl;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Content read from the local file named by a URL's path.
 */
public final class FileResponse extends ContentSource{

	public FileResponse(Url requestedUrl) throws IOException {
		// Only the URL's path is opened, so a query or host part is ignored.
		super(requestedUrl, new FileInputStream(requestedUrl.getPath()));
	}
}
