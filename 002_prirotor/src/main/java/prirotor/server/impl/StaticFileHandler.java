/*
 * Serves files below a root folder by resolving the sub path against the root; anything missing or
 * resolving outside the root is declined so the router can try other routes. A directory gets a
 * trailing-slash redirect, an HTML listing of folders then files when listing is on, or a 404. A
 * file gets headers from the MIME mappings and is streamed by ServerUtils. Every case except
 * declining reports the request as handled.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public final class StaticFileHandler implements RequestHandler
{
	private final File root;
	private final MimeResolver mappings;
	private final boolean listing;

	public StaticFileHandler(File root, MimeResolver mappings, boolean listing)
	{
		this.root = root;
		this.mappings = mappings;
		this.listing = listing;
	}

	@Override
	public final boolean handle(HttpServletRequest request, HttpServletResponse response, String subPath) throws IOException
	{
		final File target;
		// A null sub path means the root itself was requested.
		if (subPath == null) target = root;
		else target = new File(root, subPath);

		if (!target.exists() || !isWithinRoot(target))
			return false;
		if (target.isDirectory())
		{
			if (!request.getRequestURI().endsWith("/"))
				// slash needed for browsers to resolve relative paths correctly
				response.sendRedirect(request.getRequestURI() + "/");
			else if (listing)
			{
				response.setContentType("text/html; charset=UTF-8");
				try (ServletOutputStream sb = response.getOutputStream())
				{
					sb.println("<html><body>");

					// listFiles returns null on an I/O error, which, like an empty folder, leaves
					// that section out.
					File[] subFolders = target.listFiles(folderFilter);
					if (subFolders != null && subFolders.length > 0)
						printFolders(subFolders, sb);

					File[] files = target.listFiles(fileFilter);
					if (files != null && files.length > 0)
						printFiles(files, sb);

					sb.println("</body></html>");
				}
			}
			else
				response.sendError(HttpServletResponse.SC_NOT_FOUND); // directory listing disabled
		}
		else
		{
			mappings.setHeaders(response, target.getName());
			ServerUtils.serveFile(target, request, response, -2147483648L);
		}
		return true;
	}

	private boolean isWithinRoot(File file) throws IOException
	{
		// Canonical paths resolve ".." segments and symbolic links before comparison, and adding
		// the separator to the prefix keeps a sibling such as "/data2" from counting as inside
		// "/data".
		String base = new File(root, "").getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private static FileFilter folderFilter = new FileFilter()
	{
		@Override
		public final boolean accept(File pathname)
		{
			return pathname.isDirectory();
		}
	};

	private static FileFilter fileFilter = new FileFilter()
	{
		@Override
		public final boolean accept(File pathname)
		{
			return !pathname.isDirectory();
		}
	};

	private static void printFolders(File[] folders, ServletOutputStream sb) throws IOException
	{
		sb.println("<h1>Folders</h1>");
		for (File folder : folders)
		{            // slash needed for browsers to resolve relative paths correctly
			// The href is URL-encoded and the visible text HTML-escaped, so names with special
			// characters both link and display correctly.
			sb.print("<a href=\"" + ServerUtils.urlEncode(folder.getName()) + "/\">");
			sb.print(StringEscapeUtils.escapeHtml4(folder.getName()));
			sb.print("</a>");
			sb.println("<br/>");
		}
	}

	private void printFiles(File[] files, ServletOutputStream sb) throws IOException
	{
		sb.println("<h1>Files</h1>");
		for (File file : files)
		{
			sb.print("<a href=\"" + ServerUtils.urlEncode(file.getName()) + "\">");
			sb.print(StringEscapeUtils.escapeHtml4(file.getName()));
			sb.print("</a>");
			sb.print(" : " + Strings.formatBytes(file.length()));
			sb.print(" : " + mappings.mimeTypeOf(file.getName()));
			sb.println("<br/>");
		}
	}

	@Override
	public final void destroy()
	{
	}
}
