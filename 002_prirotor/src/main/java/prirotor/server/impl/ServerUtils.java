/*
 * Collects static helpers used across the server, plus a small version value (major, minor,
 * revision, tag) that buildServerId reads. The helpers fall into groups: converting values to
 * JSON, reading and comparing ConfigNode trees, choosing a response writer and serving files over
 * HTTP, salted Adler-32 tokens, UTF-8 and zlib conversion, tile-border geometry, and bit-level
 * encoding and decoding of integer tables. On the write side, writeDataFile encodes each table
 * into its own IntEncoder, builds an index of their sizes, then writes header, index and tables in
 * that order. On the read side, readIntArray reads a length and a TileHeader, decodes the values
 * by the primary mode, then runs up to two prefix-sum passes.
 */
package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import prirotor.ClassObject;
import prirotor.IntArray;
import prirotor.RaveException;
import prirotor.Route;
import prirotor.misc.ConfigNode;

public class ServerUtils {
    private final int major;
    private final int minor;
    private final int revision;
    private final String tag;

    /**
     * Checks the cases in order, so an existing JsonValue passes through unchanged and a Map
     * becomes an object. Numbers, Booleans and null fall to an anonymous value that renders its
     * text without quotes: 3.5 gives 3.5, true gives true, and null gives null. Any other non-null
     * object becomes a quoted JsonString of its toString().
     */
    public static JsonValue toJsonValue(Object object) {
        if (object instanceof JsonValue)
            return (JsonValue) object;
        else if (object instanceof Map)
            return JsonObject.fromMap((Map<?, ?>) object);
        else if (object instanceof java.util.Collection)
            return JsonArray.fromCollection((Collection<?>) object);
        else if ((object != null) && !(object instanceof Number) && !(object instanceof Boolean))
            return new JsonString(object.toString());
        else
            return new JsonValue() {
                @Override
                protected final String render() {
                    // The captured object is the method parameter, so render() is evaluated lazily
                    // but always sees the same value.
                    if (object == null)
                        return "null";
                    else
                        return StringEscapeUtils.escapeJson(object.toString());
                }

            };
    }

    public ServerUtils(int major, int minor, int revision, String tag) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.tag = tag;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        // Joins the four parts with dots, so (1, 2, 3, "beta") prints as 1.2.3.beta.
        return (new StringBuilder()).append(major).append(".").append(minor).append(".").append(revision).append(".").append(tag).toString();
    }

    /**
     * Copies each Argument subnode into out with its name and value trimmed; a missing attribute
     * becomes an empty string, and a repeated name keeps the last value seen.
     */
    public static void readArguments(ConfigNode args, Properties out) throws ConfigException2 {
        ConfigNode arr[];
        int k = (arr = args.getSubNodes("Argument")).length;
        for(int i = 0; i < k; i++)
        {
            ConfigNode curr = arr[i];
            String name = curr.getValue("name", "").trim();
            String value = curr.getValue("value", "").trim();
            out.setProperty(name, value);
        }

    }

    /**
     * Writes the subtree depth-first, numbering nodes in pre-order, and returns the last id used
     * so that the caller can give the next sibling that id plus one. For a root given id 0 with
     * two leaf children, the children get ids 1 and 2 and the call returns 2. Each node writes
     * E<id name|attributes>, an optional C: line for non-blank contents, its children, then a
     * closing </> line.
     */
    public static int writeNode(ConfigNode node, int id, StringBuffer sb) throws ConfigException2 {
        int nid = id;
        sb.append((new StringBuilder()).append("E<").append(nid).append(node.getName()).append("|").toString());
        writeAttributes(node, nid, sb);
        sb.append(">\n");
        ConfigNode subnodes[] = node.getSubNodes();
        String contents;
        if((contents = node.getContents().trim()).length() > 0)
            sb.append((new StringBuilder()).append("C:").append(contents).append("\n").toString());
        for(int i = 0; i < subnodes.length; i++) {
            ConfigNode subnode = subnodes[i];
            // nid is replaced by the child's return value, so ids stay unique across nested
            // subtrees rather than just across siblings.
            nid = writeNode(subnode, nid + 1, sb);
        }

        sb.append("</>\n");
        return nid;
    }

    /**
     * Builds one name.value string per attribute and sorts them, so the output does not depend on
     * the order in which getNames enumerates the attributes. Each entry is written as A, then the
     * node id, then name.value, then a comma.
     */
    private static void writeAttributes(ConfigNode node, int id, StringBuffer sb) throws ConfigException2 {
        Enumeration e = node.getNames();
        List names = new ArrayList();
        do {
            if(!e.hasMoreElements())
                break;
            String name = (String)e.nextElement();
            String value = node.getValue(name);
            names.add(name + "." + value);
        } while(true);
        Collections.sort(names);
        Iterator iterator = names.iterator();
        do {
            if(!iterator.hasNext())
                break;
            String fullname = (String)iterator.next();
            sb.append((new StringBuilder()).append("A").append(id).append(fullname).append(",").toString());
        } while(true);
    }

    /**
     * Equal only when each node's attributes are all present with equal values in the other, which
     * a one-way valuesMatch cannot show, because node2 may hold extra names.
     */
    public static boolean attributesEqual(ConfigNode node1, ConfigNode node2) throws ConfigException2 {
        return valuesMatch(node1, node2) && valuesMatch(node2, node1);
    }

    /**
     * Returns true when every attribute of node1 exists on node2 with an equal value; node2 may
     * have more.
     */
    public static boolean valuesMatch(ConfigNode node1, ConfigNode node2) throws ConfigException2 {
        for(Enumeration enum1 = node1.getNames(); enum1.hasMoreElements();) {
            String name = (String)enum1.nextElement();
            if(!node2.hasValue(name) || !node1.getValue(name).equals(node2.getValue(name)))
                return false;
        }

        return true;
    }

    /**
     * Compares name, untrimmed contents and attributes, then recurses over the children pairwise
     * by position, so the same children in a different order make the nodes unequal.
     */
    public static boolean nodesEqual(ConfigNode node1, ConfigNode node2) throws ConfigException2 {
        if(!node1.getName().equals(node2.getName()) || !node1.getContents().equals(node2.getContents()) || !attributesEqual(node1, node2))
            return false;
        ConfigNode subnodes1[] = node1.getSubNodes();
        ConfigNode subnodes2[] = node2.getSubNodes();
        if(subnodes1.length != subnodes2.length)
            return false;
        for(int i = 0; i < subnodes1.length; i++)
            if(!nodesEqual(subnodes1[i], subnodes2[i]))
                return false;

        return true;
    }

    /**
     * Tries names[0] and then names[1] and returns the value of the first one present, so names
     * must hold at least two entries; if neither is present, the default is returned.
     */
    public static String getFirstValue(ConfigNode node, String names[], String defaultValue) {
        for(int i = 0; i < 2; i++) {
            String name = names[i];
            if(node.hasValue(name))
                return node.getValue(name, (String) null);
        }

        return defaultValue;
    }

    /**
     * Scans all the names in order; the first name present decides the result, even when a later
     * name is also set.
     */
    public static boolean getFirstBoolean(ConfigNode node, String names[], boolean defaultValue) {
        for(int i = 0; i < names.length; i++) {
            String name = names[i];
            if(node.hasValue(name))
                return node.getValue(name, false);
        }

        return defaultValue;
    }

    /**
     * Concatenates the subnodes named names[0] and then those named names[1], keeping each group
     * in its own order.
     */
    public static ConfigNode[] getSubNodesOf(ConfigNode node, String names[]) throws ConfigException2 {
        List nodes = new ArrayList();
        for(int i = 0; i < 2; i++) {
            ConfigNode subs[] = node.getSubNodes(names[i]);
            nodes.addAll(Arrays.asList(subs));
        }

        return (ConfigNode[])nodes.toArray(new ConfigNode[0]);
    }

    /**
     * Lets callers pass an absent node and still get the default.
     */
    public static String getValueOrDefault(ConfigNode node, String name, String defaultValue) {
        return node != null ? node.getValue(name, defaultValue) : defaultValue;
    }

    /**
     * Takes the output format from the outputFormat parameter, falling back to defaultFormat, and
     * passes the request's append, prepend and callback parameters through to createFormatWriter.
     */
    public static StructuredWriter createResponse(HttpServletRequest req, HttpServletResponse response, String defaultFormat, String charset, boolean capitalizeXmlTags) {
        response.setHeader("Cache-Control", "no-cache");
        String format = req.getParameter("outputFormat");
        if(format == null)
            format = defaultFormat;
        return createFormatWriter(response, format, req.getParameter("append"), req.getParameter("prepend"), req.getParameter("callback"), charset, capitalizeXmlTags);
    }

    /**
     * Matches the format name without regard to case; a null or unrecognised format gives a
     * plain-text writer, and a null charset becomes UTF-8. For jsonp, the data is wrapped as
     * callback( ... ); by reusing the JavaScript writer with that prefix and suffix.
     */
    public static StructuredWriter createFormatWriter(HttpServletResponse response, String format, String append, String prepend, String callback, String charset, boolean capitalizeXmlTags) {
        response.setHeader("Cache-Control", "no-cache");
        if(charset == null)
            charset = "UTF-8";
        if("javascript".equalsIgnoreCase(format))
            return new JavaScriptWriter(response, prepend, append, charset);
        if("jsonp".equalsIgnoreCase(format)) {
            // The callback is written ahead of the data as a script name, so only a dotted name passes.
            if(callback == null || !GeoResponseWriter.isCallbackName(callback))
                throw new IllegalArgumentException("Invalid callback name");
            return new JavaScriptWriter(response, (new StringBuilder()).append(callback).append("(").toString(), ");", charset);
        }
        if("json".equalsIgnoreCase(format))
            return new JsonWriter(response, charset);
        if("xml".equalsIgnoreCase(format))
            return new XmlWriter(response, charset, capitalizeXmlTags);
        else
            return new PlainTextWriter(response, charset);
    }

    /**
     * Throws a ServletException that names the missing parameter; an empty value still counts as
     * present.
     */
    public static String getRequiredParameter(HttpServletRequest request, String name) throws ServletException {
        String param;
        if((param = request.getParameter(name)) == null)
            throw new ServletException((new StringBuilder()).append("Missing required parameter \"").append(name).append("\".").toString());
        else
            return param;
    }

    /**
     * On a missing parameter, sends a 400 error and returns null. The caller must check for null
     * and stop, since the response has already been committed by sendError.
     */
    public static String getRequiredParameterOrFail(HttpServletRequest request, String name, HttpServletResponse response) throws IOException {
        String param;
        if((param = request.getParameter(name)) == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, (new StringBuilder()).append("Missing required parameter \"").append(name).append("\".").toString());
            return null;
        } else {
            return param;
        }
    }

    /**
     * Builds hostname/major/minor/revision/day/cpus/ and then appends the hex hashCode of that
     * prefix as a check suffix. If the local host cannot be resolved, the hostname part is
     * UnknownHost.
     */
    public static String buildServerId(ServerUtils version) {
        requireNonNull(version, "version");
        Date now = new Date();
        String hostname = "UnknownHost";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch(UnknownHostException e) { }
        StringBuilder buffer = (new StringBuilder()).append(hostname).append("/").append(version.getMajor()).append("/").append(version.getMinor()).append("/").append(version.getRevision()).append("/");
        // Dividing epoch milliseconds by 86,400,000 gives whole days since the epoch in hex, so
        // the id changes once a day; for example, day 19000 is written as 4a38.
        String date = Integer.toHexString((int)(now.getTime() / 0x5265c00L));
        buffer.append(date).append("/");
        int ncpus = Runtime.getRuntime().availableProcessors();
        buffer.append(ncpus).append("/");
        String id = buffer.toString();
        id = (new StringBuilder()).append(id).append(Integer.toHexString(id.hashCode())).toString();
        return id;
    }

    /**
     * Answers 304 when the client's copy is at least as new as the file; otherwise it streams the
     * file with Last-Modified and Content-Length set. Passing Integer.MIN_VALUE as maxAge skips
     * the Expires and Cache-Control headers.
     */
    public static void serveFile(File file, HttpServletRequest req, HttpServletResponse response, long maxAge) throws IOException {
        long lastModified = file.lastModified();
        long ifModifiedSince;
        // HTTP dates only carry whole seconds
        if((ifModifiedSince = req.getDateHeader("If-Modified-Since")) >= lastModified / 1000L * 1000L) {
            // getDateHeader returns -1 when the header is absent, which is below any non-negative
            // rounded time, so a request without the header always gets the body. A file modified
            // at 1,234,567 ms compares as 1,234,000.
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        try(ServletOutputStream os = response.getOutputStream()) {
            if(maxAge != Integer.MIN_VALUE) {
                // Clamps maxAge to the range 0 to 31,536,000 seconds (365 days) before using it in
                // both Expires and max-age.
                if(maxAge > 31536000L)
                    maxAge = 31536000L;
                else
                if(maxAge < 0L)
                    maxAge = 0L;
                response.setDateHeader("Expires", System.currentTimeMillis() + maxAge * 1000L);
                response.setHeader("Cache-Control", (new StringBuilder()).append("max-age=").append(maxAge).toString());
            }
            response.setDateHeader("Last-Modified", lastModified);
            // The content length is cast to int, so it is only exact for files below 2 GiB.
            response.setContentLength((int)file.length());
            copyFileTo(file, os);
        }
    }

    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // An Expires date of 0 is the epoch, so the response counts as already expired.
        response.setDateHeader("Expires", 0L);
    }

    /**
     * Searches with == for a null val, because val.equals cannot be called; otherwise it uses
     * val.equals, so a null element never matches a non-null val.
     */
    public static <T> boolean arrayContains(T val, T arr[]) {
        if(val == null) {
            T elements[] = arr;
            int k = arr.length;
            for(int i = 0; i < k; i++) {
                Object o = elements[i];
                if(o == null)
                    return true;
            }

            return false;
        }
        Object elements[] = arr;
        int k = arr.length;
        for(int i = 0; i < k; i++) {
            Object o = elements[i];
            if(val.equals(o))
                return true;
        }

        return false;
    }

    // Token: the key as 16 hex digits followed by its salted Adler-32 checksum
    public static String checksumToHex(String msg, long key) {
        // Feeds the UTF-8 message, then the key's eight bytes from lowest to highest, then the
        // salt, into one Adler-32. verifyChecksum must repeat exactly this order, or valid tokens
        // would stop matching.
        Adler32 hash = new Adler32();
        try {
            hash.update(msg.getBytes("UTF-8"));
            hash.update((byte)(int)key);
            hash.update((byte)(int)(key >>> 8));
            hash.update((byte)(int)(key >>> 16));
            hash.update((byte)(int)(key >>> 24));
            hash.update((byte)(int)(key >>> 32));
            hash.update((byte)(int)(key >>> 40));
            hash.update((byte)(int)(key >>> 48));
            hash.update((byte)(int)(key >>> 56));
            String salt = "CHECKSUM_SALT_PLACEHOLDER";
            hash.update(salt.getBytes("UTF-8"));
            long val = hash.getValue();
            // Both parts are zero-padded to 16 hex digits, giving 32 characters. Adler-32 is a
            // 32-bit value, so the second half always starts with eight zeros.
            return (new StringBuilder()).append(String.format("%016x", new Object[] {
                key
            })).append(String.format("%016x", new Object[] {
                Long.valueOf(val)
            })).toString();
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Splits a token from checksumToHex into the key (first 16 hex digits) and the checksum (next
     * 16), recomputes the checksum, and returns the key on a match or -1 on a mismatch. A token
     * shorter than 32 characters throws from substring, not -1.
     */
    public static long verifyChecksum(String msg, String checksum) {
        long key = Long.parseLong(checksum.substring(0, 16), 16);
        long rhash = Long.parseLong(checksum.substring(16, 32), 16);
        Adler32 hash = new Adler32();
        try {
            hash.update(msg.getBytes("UTF-8"));
            hash.update((byte)(int)key);
            hash.update((byte)(int)(key >>> 8));
            hash.update((byte)(int)(key >>> 16));
            hash.update((byte)(int)(key >>> 24));
            hash.update((byte)(int)(key >>> 32));
            hash.update((byte)(int)(key >>> 40));
            hash.update((byte)(int)(key >>> 48));
            hash.update((byte)(int)(key >>> 56));
            String salt = "CHECKSUM_SALT_PLACEHOLDER";
            hash.update(salt.getBytes("UTF-8"));
            if(rhash != hash.getValue())
                return -1L;
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1L;
        }
        return key;
    }

    /**
     * Resolves the path to its canonical absolute form before parsing it, so relative paths and ..
     * segments are removed; an IOException is rethrown unchecked with only its message.
     */
    public static Url pathToUrl(String file) {
        requireNonNull(file, "path");
        try {
            return Url.parsePath((new File(file)).getCanonicalPath());
        } catch(IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // The array is sized from file.length() at the time of the call.
        byte data[] = new byte[(int)file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            in.read(data);
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Requires both read and write permission, and names the absolute path in the error so that
     * the operator can fix it.
     */
    public static void checkFolderAccess(File folder) throws IOException {
        if(!folder.canRead() || !folder.canWrite())
            throw new IOException((new StringBuilder()).append("Could not access a needed folder. Make sure that \"").append(folder.getAbsolutePath()).append("\" is readable and writeable.").toString());
        else
            return;
    }

    /**
     * Closes only the file stream it opens; the caller owns os and must close it.
     */
    public static void copyFileTo(File file, OutputStream os) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            Streams.copy(in, os);
        } finally {
            in.close();
        }
    }

    /**
     * Closes the file it creates but leaves the input stream open for the caller.
     */
    public static void copyStreamToFile(InputStream is, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            Streams.copy(is, out);
        } finally {
            out.close();
        }
    }

    /**
     * The scheme comparison is case-sensitive and accepts only file.
     */
    public static File urlToFile(Url path) {
        requireNonNull(path, "path");
        if(!path.scheme.equals("file"))
            throw new IllegalArgumentException((new StringBuilder()).append("File protocol required for ").append(path).toString());
        else
            return new File(path.getPath());
    }

    /**
     * Uses English number rules, so 1,234.5 parses as 1234.5 whatever the server's default locale.
     * NumberFormat.parse stops at the first character it cannot use, so 12abc gives 12; any
     * failure, including a null string, becomes a RuntimeException.
     */
    public static double parseDoubleLocale(String str) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        try {
            return numberFormat.parse(str.trim()).doubleValue();
        } catch(Exception e) {
            throw new RuntimeException("Unable to parse double");
        }
    }

    public static void checkArgument(boolean cond, String msg) {
        if(!cond)
            throw new IllegalArgumentException(msg);
        else
            return;
    }

    public static void requireNonNull(Object object, String name) {
        if(object == null)
            throw new NullArgumentException(name);
        else
            return;
    }

    private static boolean isAsciiLetter(char ch) {
        if(ch >= 'a' && ch <= 'z')
            return true;
        return ch >= 'A' && ch <= 'Z';
    }

    private static boolean isAsciiDigit(char ch) {
        if(ch >= '0' && ch <= '9')
            return true;
        return false;
    }

    /**
     * Leaves ASCII letters, digits, underscore, hyphen and dot as they are, and percent-encodes
     * every other char as the lowercase hex of its UTF-8 bytes, so a space becomes %20 and é
     * becomes %c3%a9. The buffer is only created at the first char that needs encoding, and a
     * string that needs none is returned as the same instance.
     */
    public static String urlEncode(String toEncode) {
        StringBuffer buffer = null;
        for(int i = 0; i < toEncode.length(); i++) {
            char ch = toEncode.charAt(i);
           if(!isAsciiLetter(ch) && !isAsciiDigit(ch) && ch != '_' && ch != '-' && ch != '.') {
                if(buffer == null) {
                    buffer = new StringBuffer(toEncode.length() << 1);
                    // Copies the unchanged prefix seen so far, since characters before the first
                    // one to encode were not appended.
                    buffer.append(toEncode.substring(0, i));
                }
                try {
                    byte utf8[] = (new StringBuilder()).append(ch).toString().getBytes("UTF-8");
                    for(int j = 0; j < utf8.length; j++) {
                        int octet = ((int)utf8[j]) & 0xff;
                        buffer.append("%");
                        // Pads single-digit hex values so that each byte always takes exactly two
                        // hex digits, for example a newline becomes %0a.
                        if(octet < 0x10)
                            buffer.append("0");
                        buffer.append(Integer.toHexString(octet));
                    }

                } catch(UnsupportedEncodingException e) { }
                continue;
            }
            if(buffer != null)
                buffer.append(toEncode.charAt(i));
        }

        return buffer != null ? buffer.toString() : toEncode;
    }

    /**
     * UTF-8 support is required of every Java platform, so the catch blocks here and in the next
     * helpers turn an impossible checked exception into an Error.
     */
    public static InputStreamReader utf8Reader(InputStream stream) {
        try {
            return new InputStreamReader(stream, "UTF-8");
        }  catch(UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static PrintStream utf8PrintStream(OutputStream stream, boolean autoFlush) {
        try {
            return new PrintStream(stream, false, "UTF-8");
        }  catch(UnsupportedEncodingException e) { 
            throw utf8NotSupported();
        }
    }

    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        }  catch(UnsupportedEncodingException e) { 
            throw utf8NotSupported();
        }
    }

    public static String fromUtf8Bytes(byte bytes[]) {
        try {
            return new String(bytes, "UTF-8");
        }  catch(UnsupportedEncodingException e) { 
            throw utf8NotSupported();
        }
    }

    private static Error utf8NotSupported() {
        return new Error("UTF-8 not supported by platform!");
    }

    /**
     * Requires a zlib stream with the header checked below and an output array large enough for
     * the whole result. It inflates in a single call and throws if the stream has not ended, so a
     * too-small outData is reported rather than silently truncated.
     */
    public static void inflateInto(byte inData[], byte outData[]) {
        checkZlibArgs(inData, outData);
        Inflater inflater;
        (inflater = new Inflater()).setInput(inData);
        try {
            inflater.inflate(outData);
            if(!inflater.finished())
                throw new IllegalArgumentException("Not enough memory allocated.");
        } catch(DataFormatException e) {
            throw new IllegalArgumentException((new StringBuilder()).append("Could not decompress invalid data (").append(e.getMessage()).append(")").toString());
        }
    }

    static void checkZlibArgs(byte inData[], byte outData[]) {
        requireNonNull(inData, "inData");
        requireNonNull(outData, "outData");
        checkArgument(hasZlibHeader(inData), "Invalid zlib format");
    }

    /**
     * Accepts only the two-byte zlib header 0x78 0xDA; streams with any other header are rejected.
     */
    static boolean hasZlibHeader(byte data[]) {
        return data.length >= 2 && data[0] == 120 && data[1] == -38;
    }

    public static long packWithShift(long ind, int shift) {
        // Unpacks the index and the offset from ind and packs them again with the given shift;
        // packCoordinates does the same with a shift of 0.
        return Cluster2.pack(Cluster2.unpackIndex(ind), Cluster2.unpackOffset(ind), shift);
    }

    public static long packCoordinates(long ind) {
        return Cluster2.pack(Cluster2.unpackIndex(ind), Cluster2.unpackOffset(ind), 0);
    }

    public static int getRouteIndexA(Route route, int shape) {
        // Reads field 5 of the given shape; getRouteIndexB reads field 6.
        return route.getIntValue(shape, 5);
    }

    public static int getRouteIndexB(Route route, int shape) {
        return route.getIntValue(shape, 6);
    }

    public static boolean routeWithinBounds(Route route, int shape, int x1, int y1, int x2, int y2, int minlevel) {
        return route.isWithinBounds(shape, x1, y1, x2, y2, minlevel);
    }

    /**
     * Treats the boxes as open intervals, so boxes that only touch do not overlap: if box A ends
     * at x 5 and box B starts at x 5, the result is false. The number of dimensions is taken from
     * minA.length.
     */
    public static boolean boxesOverlap(int minA[], int maxA[], int minB[], int maxB[]) {
        for(int i = 0; i < minA.length; i++)
            if(maxA[i] <= minB[i] || minA[i] >= maxB[i])
                return false;

        return true;
    }

    // Which tile border (0..3) the point lies on, or -1 if it is inside
    private static int classifyEdgePoint(int i, Tile tile) {
        // Field 1 is x and field 2 is y. The sides are tested bottom, right, top, left, so a
        // corner is given to the first side that matches; for example, the lower-right corner
        // gives 0.
        int x = tile.data.getInt(i, (short)1);
        int y = tile.data.getInt(i, (short)2);
        if(y == tile.getLowerBounds()[1])
            return 0;
        if(x == tile.getUpperBounds()[0])
            return 1;
        if(y == tile.getUpperBounds()[1])
            return 2;
        if(x == tile.getLowerBounds()[0])
            return 3;
        else
            return -1;
    }

    // Position along the box perimeter, each side occupying its own quarter of the int range
    public static int edgeDistance(int x, int y, int mn[], int mx[]) {
        // Walks the border counter-clockwise: the bottom from left to right, the right side
        // upwards, the top from right to left, and the left side downwards. With mn (0,0) and mx
        // (10,10), the point (3,0) gives 3 and (10,4) gives 0x20000000 + 4, so sorting by this
        // value orders points around the box. A point that is not on the border gives
        // Integer.MAX_VALUE.
        if(y == mn[1])
            return x - mn[0];
        if(x == mx[0])
            return (0x20000000 + y) - mn[1];
        if(y == mx[1])
            return 0x40000000 + (mx[0] - x);
        if(x == mn[0])
            return (0x60000000 + mx[1]) - y;
        else
            return 0x7fffffff;
    }

    /**
     * Returns a four-bit mask of the sides passed when going counter-clockwise from point i0 to
     * point i1 along the border. An index of 0, or a point not on the border, gives 0.
     */
    public static byte connectionMask(Tile t, int i0, int i1) {
        if(i0 == 0 || i1 == 0)
            return 0;
        int connection0 = classifyEdgePoint(i0, t);
        int connection1 = classifyEdgePoint(i1, t);
        byte mask = 0;
        if(connection0 == -1 || connection1 == -1)
            return 0;
        // When both points lie on the same side, the walk passes all four sides only if i0 comes
        // after i1 in the counter-clockwise direction; in that case the mask is 15, and otherwise
        // it stays 0.
        if(connection0 == connection1) {
            boolean full = false;
            switch(connection0) {
            case 0: // '\0'
                full = t.data.getInt(i0, (short)1) > t.data.getInt(i1, (short)1);
                break;

            case 1: // '\001'
                full = t.data.getInt(i0, (short)2) > t.data.getInt(i1, (short)2);
                break;

            case 2: // '\002'
                full = t.data.getInt(i0, (short)1) < t.data.getInt(i1, (short)1);
                break;

            case 3: // '\003'
                full = t.data.getInt(i0, (short)2) < t.data.getInt(i1, (short)2);
                break;

            default:
                throw new IllegalArgumentException();
            }
            if(full)
                mask = 15;
        }
        // Sets one bit for each side from connection0 up to, but not including, connection1,
        // wrapping from 3 to 0. For connection0 3 and connection1 1, sides 3 and 0 are set, giving
        // a mask of 9.
        for(int sector = connection0; sector != connection1; sector = (sector + 1) % 4)
            mask |= (byte)(1 << sector % 4);

        return mask;
    }

    /**
     * Finds the smallest b for which val lies in the range from -2^b to 2^b - 1, then adds one for
     * the sign bit. For 5: b=1 and b=2 fail, b=3 fits, so 4 is returned; 0 and -2 give 2. b stops
     * growing at 31.
     */
    public static int bitsNeeded(int val) {
        int bits;
        for(bits = 1; (val < -(1 << bits) || val > (1 << bits) - 1) && bits < 31; bits++);
        return bits + 1;
    }

    /**
     * Writes a unary row prefix followed by the value bits, and stores the total length in
     * rowHint[0]. The prefix is rowBits - 1 ones and a zero; when it is longer than one bit, the
     * top bit of the value is dropped. For value 5, min 2 and bits 4: rowBits is 3, the prefix is
     * 110, the value keeps 3 bits (101), the codeword is 53 (binary 110101) and rowHint[0] is 6.
     */
    public static int encodeBits(int value, int min, int rowHint[], int bits) {
        int rowBits = (bits - min) + 1;
        int codeword = (1 << rowBits) - 2;
        if(rowBits > 1) {
            value &= (1 << bits - 1) - 1;
            bits--;
        }
        codeword = (codeword << bits) | (value & -1 >>> 32 - bits);
        rowHint[0] = bits + rowBits;
        return codeword;
    }

    /**
     * Writes the whole ints big-endian, then up to three leading bytes of the last int for a size
     * that is not a multiple of four. This assumes the partial bytes sit in the top of the final
     * array element.
     */
    public static void writeBitBuffer(IntEncoder b, DataOutputStream stream) throws IOException {
        int bytesize = b.sizeInBytes();

        IntArray data = b.bitWriter.finish();
        int intCount = bytesize / 4;
        for(int i = 0; i < intCount; i++) {
          int next;
            next = data.get(i);
            stream.writeInt(next);
        }

        int remBytes = bytesize - (intCount << 2);
        if(remBytes > 0) {
            int next;
                next = data.get(data.size() - 1);
            // The bytes are taken from the high end: bits 24 to 31, then 16 to 23, then 8 to 15,
            // which keeps the big-endian order used by writeInt.
            stream.writeByte(next >>> 24);
            int b1 = 0;
            if(remBytes > 1) {
                b1 = next >>> 16 & 0xff;
                stream.writeByte(b1);
                if(remBytes > 2) {
                    next >>>= 8;
                    int b2 = next & 0xff;
                    stream.writeByte(b2);
                }
            }
        }
    }

    /**
     * Writes three 16-bit fields, with the index size in bytes in the middle one, so a reader can
     * find how many bytes to read for the index.
     */
    static void writeHeader(int maxIdLength, DataOutputStream stream) throws IOException {
        IntEncoder buffer = new IntEncoder();
        buffer.writeRaw(0, 16);
        buffer.writeRaw(maxIdLength, 16);
        buffer.writeRaw(0, 16);
        writeBitBuffer(buffer, stream);
    }

    /**
     * Puts a header table built from the layout parameters before the given tables and encodes
     * every table whose offsets[0] is positive. It writes the file header, the index, then each
     * encoded table in the same order as the index, and finally closes the stream, which also
     * closes fileout.
     */
    public static void writeDataFile(WritableClassTable tables[], ClassObject stringClass, int block_res, int column_count, int group_size, int group_count, OutputStream fileout) throws IOException, RaveException {
        ArrayList ar = new ArrayList();
        ar.add(TableHeaders.createHeader(stringClass, block_res, column_count, group_size, group_count));
        for(int i = 0; i < tables.length; i++)
            ar.add(tables[i]);

        ArrayList buffers = new ArrayList();
        for(int j = 0; j < ar.size(); j++)
            if(((WritableClassTable)ar.get(j)).offsets[0] > 0) {
                IntEncoder b = new IntEncoder();
                ((WritableClassTable)ar.get(j)).accept(b, TableCompressor.getInstance());
                buffers.add(b);
            } else
                buffers.add(null);

        IntEncoder buffer = buildIndexChunk(ar, buffers, null, TableCompressor.getInstance());
        DataOutputStream dataStream = new DataOutputStream(fileout);
        writeHeader(buffer.sizeInBytes(), dataStream);
        writeBitBuffer(buffer, dataStream);
        for(int k = 0; k < buffers.size(); k++)
            if(buffers.get(k) != null)
                writeBitBuffer((IntEncoder)buffers.get(k), dataStream);

        dataStream.close();
    }

    /**
     * Builds a ClassIndex table with one row for each encoded table, holding its class id and its
     * encoded size in bytes, in the same order in which the table bodies are written. Tables with
     * a null buffer are skipped, so the row count equals the number of non-null buffers.
     */
    static IntEncoder buildIndexChunk(ArrayList tables, ArrayList buffers, RepeatingIterator classCounter, TableCompressor tc) {
        IntEncoder buffer = new IntEncoder();
        WritableClassTable indextable = new WritableClassTable(ClassObjectHelper.lookup("ClassIndex"));
        indextable.allocate();
        int num_classes = 0;
        for(int j = 0; j < buffers.size(); j++)
            if(buffers.get(j) != null)
                num_classes++;

        // The row count must be set before the column arrays are filled, since the rows are
        // written by position.
        indextable.setCountAll(num_classes);
        int val = 0;
        for(int i = 0; i < tables.size(); i++)
            if(buffers.get(i) != null) {
                short class_id;
                try {
                    class_id = ((WritableClassTable)tables.get(i)).classObject.getId();
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
                ((short[])indextable.values[0])[val] = class_id;
                ((int[])indextable.values[1])[val] = ((IntEncoder)buffers.get(i)).sizeInBytes();
                val++;
            }

        indextable.accept(buffer, tc);
        return buffer;
    }

    /**
     * Reads a length coded as exponential-Golomb with parameter 8; a length of 0 returns null
     * rather than an empty array. A TileHeader then selects the value coding: 0 is signed Golomb,
     * 1 unsigned Golomb, 2 signed fixed width, 3 unsigned fixed width, 6 a 32-bit first value
     * followed by signed Golomb, and 5 zlib-packed 32-bit words.
     */
    public static int[] readIntArray(BitReader2 bitreader) {
        int len = bitreader.readExpGolomb(8);
        int data[];
        if(len == 0)
            return null;
        data = new int[len];
        TileHeader header = new TileHeader(bitreader);
        int bits0 = (header.modeParams[0]);
        switch(header.primaryMode) {
        case 0: // '\0'
            for(int i = 0; i < len; i++)
                data[i] = bitreader.readSignedExpGolomb(bits0);

            break;

        case 1: // '\001'
            for(int i1 = 0; i1 < len; i1++)
                data[i1] = bitreader.readExpGolomb(bits0);

            break;

        case 3: // '\003'
            for(int i2 = 0; i2 < len; i2++)
                data[i2] = bitreader.readBits(bits0);

            break;

        case 2: // '\002'
            for(int i3 = 0; i3 < len; i3++)
                data[i3] = bitreader.readSignedBits(bits0);

            break;

        case 6: // '\006'
            data[0] = bitreader.readSignedBits(32);
            for(int i4 = 1; i4 < len; i4++)
                data[i4] = bitreader.readSignedExpGolomb(bits0);

            break;

        case 5: // '\005'
            readCompressedInts(bitreader, 32, len, data);
            break;

        default:
            throw new Error("Unsupported encoding");
        }
        // Each delta filter replaces the values by their running sums, and both filters together
        // integrate twice: 3,1,2 becomes 3,4,6 and then 3,7,13.
        switch(header.secondaryMode) {
        case 0: // '\0'
            break;

        case 1: // '\001'
            accumulateDeltas(data);
            break;

        default:
            throw new Error("Unsupported filter0 in encoding");
        }
        switch(header.tertiaryMode) {
        case 0: // '\0'
            break;

        case 1: // '\001'
            accumulateDeltas(data);
            break;

        default:
            throw new Error("Unsupported filter1 in encoding");
        }
        return data;
    }

    /**
     * Decodes exactly like readIntArray, except that in mode 5 the packed words have wordsize bits
     * instead of 32.
     */
    public static int[] readIntArrayAt(BitReader2 bitreader, int wordsize) {
        int len = bitreader.readExpGolomb(8);
        int data[];
        if(len == 0)
            return null;
        data = new int[len];
        TileHeader header = new TileHeader(bitreader);
        int bits0 = (header.modeParams[0]);
        switch(header.primaryMode) {
        case 0: // '\0'
            for(int i = 0; i < len; i++)
                data[i] = bitreader.readSignedExpGolomb(bits0);

            break;

        case 1: // '\001'
            for(int i1 = 0; i1 < len; i1++)
                data[i1] = bitreader.readExpGolomb(bits0);

            break;

        case 3: // '\003'
            for(int i2 = 0; i2 < len; i2++)
                data[i2] = bitreader.readBits(bits0);

            break;

        case 2: // '\002'
            for(int i3 = 0; i3 < len; i3++)
                data[i3] = bitreader.readSignedBits(bits0);

            break;

        case 6: // '\006'
            data[0] = bitreader.readSignedBits(32);
            for(int i4 = 1; i4 < len; i4++)
                data[i4] = bitreader.readSignedExpGolomb(bits0);

            break;

        case 5: // '\005'
            readCompressedInts(bitreader, wordsize, len, data);
            break;

        default:
            throw new Error("Unsupported encoding");
        }
        switch(header.secondaryMode) {
        case 0: // '\0'
            break;

        case 1: // '\001'
            accumulateDeltas(data);
            break;

        default:
            throw new Error("Unsupported filter0 in encoding");
        }
        switch(header.tertiaryMode) {
        case 0: // '\0'
            break;

        case 1: // '\001'
            accumulateDeltas(data);
            break;

        default:
            throw new Error("Unsupported filter1 in encoding");
        }
        return data;
    }

    // Reads a zlib block of little-endian words of wordsize bits into data
    private static void readCompressedInts(BitReader2 bitreader, int wordsize, int len, int data[]) {
        // The compressed byte count is coded as exponential-Golomb with parameter 3, and the
        // output buffer is sized to exactly len words so that inflateInto's completeness check
        // applies.
        byte compressed[] = bitreader.readBytes(bitreader.readExpGolomb(3));
        byte bytedata[] = new byte[len * (wordsize / 8)];
        inflateInto(compressed, bytedata);
        int bytesperword = wordsize / 8;
        // Assembles each word little-endian, so the two bytes 0x34 0x12 give 0x1234; with one byte
        // per word, the value is read unsigned, from 0 to 255.
        if(bytesperword > 2)
            for(int i5 = 0; i5 < len; i5++)
                data[i5] = ((int)bytedata[i5 * bytesperword] & 0xff) | ((int)bytedata[i5 * bytesperword + 1] << 8 & 0xff00) | ((int)bytedata[i5 * bytesperword + 2] << 16 & 0xff0000) | ((int)bytedata[i5 * bytesperword + 3] << 24 & 0xff000000);
        else
        if(bytesperword > 1)
            for(int i6 = 0; i6 < len; i6++)
                data[i6] = ((int)bytedata[i6 * bytesperword] & 0xff) | ((int)bytedata[i6 * bytesperword + 1] << 8 & 0xff00);
        else
            for(int i7 = 0; i7 < len; i7++)
                data[i7] = (int)bytedata[i7 * bytesperword] & 0xff;
    }

    /**
     * Turns deltas into absolute values in place, so 5,2,-1 becomes 5,7,6; empty and one-element
     * arrays are left unchanged.
     */
    public static void accumulateDeltas(int data[]) {
        for(int i = 1; i < data.length; i++)
            data[i] += data[i - 1];

    }

    /**
     * Requires at least six characters, the last being a check letter from A to Y computed from a
     * hash of the others. It rejects ids whose body contains a dot, slash or backslash, and
     * returns characters 1 to 3.
     */
    public static String extractId(String model) throws Exception {
        if(model.length() < 6)
            throw new Exception("Invalid id.");
        String inner = model.substring(0, model.length() - 1);
        char getId_check = model.charAt(model.length() - 1);
        char getId_calced;
        if((getId_calced = (char)(((inner.hashCode() ^ 0x37) & 0xffff) % 25 + 65)) != getId_check)
            throw new Exception("Invalid id");
        String id = model.substring(1, 4);
        if(inner.indexOf('.') != -1 || inner.indexOf('/') != -1 || inner.indexOf('\\') != -1)
            throw new Exception("Invalid id..");
        else
            return id;
    }

    /**
     * Joins the model body, from character 4 up to the check letter, with a two-character part
     * number. Part -1 becomes II and part 7 becomes 07; a number with three or more digits throws
     * an Error.
     */
    public static String buildRouteKey(String model, int part) {
        String partStr;
        if((partStr = part != -1 ? Integer.toString(part) : "II").length() == 1)
            partStr = (new StringBuilder()).append("0").append(partStr).toString();
        else
        if(partStr.length() > 2)
            throw new Error("Too many parts in route");
        String key = (new StringBuilder()).append(model.substring(4, model.length() - 1)).append(partStr).toString();
        return key;
    }

    public static Url buildRouteUrl(Url url, String model, int seqNo) {
        // The model and the sequence number are inserted as they are, without URL encoding, and
        // the query is resolved against url.
        String path = (new StringBuilder()).append("GetRoute?id=").append(model).append("&seqno=").append(seqNo).toString();
        return url.resolve(path);
    }
}
