package prirotor.webmap.example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import netscape.javascript.JSObject;
import prirotor.webmap.WebMapApplet;

/**
 * An example host of the web map applet, in the place of the browser's Java plug-in: it shows the
 * applet in a window with the parameters given as name=value arguments (as a page's applet tag
 * gives them), hands it a page window that prints each script the applet gives the page, and
 * takes the page script's calls from standard input, one a line: the method name and its
 * arguments, separated by spaces ("..." for a string holding spaces, null for none). It prints
 * what each call returns, "undefined" for none.
 */
public final class AppletHost implements AppletStub, AppletContext {

	/**
	 * Group 1 is a quoted word without its quotes and group 2 is a bare word, so a quoted word
	 * cannot hold a quote. The line zoom 2 "New York" gives zoom, 2 and New York.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Map<String, String> parameters;
	private final URL base;
	private final WebMapApplet applet = new WebMapApplet();

	private AppletHost(Map<String, String> parameters) throws Exception {
		this.parameters = parameters;
		// The url parameter is required, because new URL throws without it. It serves as both the
		// document base and the code base.
		base = new URL(parameters.get("url"));
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String arg : args) {
			// Splits at the first '=', so a value may itself contain '='. An argument with no '='
			// throws StringIndexOutOfBoundsException.
			parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		AppletHost host = new AppletHost(parameters);
		// Installed before init, so scripts sent during init and start are printed too. Every
		// script evaluates to null as the applet sees it.
		JSObject.setWindow(new JSObject() {
			public Object eval(String script) {
				System.out.println("script: " + script);
				return null;
			}
		});
		// The stub must be set before init, because Applet.getParameter reads through the stub.
		host.applet.setStub(host);
		host.applet.setPreferredSize(new Dimension(640, 480));
		JFrame frame = new JFrame("WebMapApplet " + parameters.get("map"));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(host.applet);
		frame.pack();
		frame.setVisible(true);
		try {
			host.applet.init();
			host.applet.start();
		} catch (Exception e) {
			// As on a page, a failed init leaves the host taking calls.
			System.out.println("error: " + e);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reads until end of input, then stops and destroys the applet and exits.
		for (String line; (line = in.readLine()) != null;) {
			List<String> words = new ArrayList<String>();
			for (Matcher m = ARGUMENT.matcher(line); m.find();) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			// Blank lines are skipped. The first word names the method and the rest are its
			// arguments.
			if (!words.isEmpty()) {
				System.out.println(host.call(words.remove(0), words));
			}
		}
		host.applet.stop();
		host.applet.destroy();
		System.exit(0);
	}

	/** Calls the applet's public method of that name and argument count, as LiveConnect does. */
	private String call(String name, List<String> words) {
		// The first public method matching name and argument count wins, inherited Applet methods
		// included. Overloads with the same count are not told apart by type.
		for (Method method : WebMapApplet.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
				try {
					Class<?>[] types = method.getParameterTypes();
					Object[] arguments = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						arguments[i] = convert(words.get(i), types[i]);
					}
					Object result = method.invoke(applet, arguments);
					// A void method prints "undefined", as a script would see it, and a null
					// result prints "null".
					return method.getReturnType() == void.class ? "undefined" : String.valueOf(result);
				} catch (InvocationTargetException e) {
					// Shows the applet's own exception rather than the reflection wrapper.
					return "error: " + e.getCause();
				} catch (Exception e) {
					// Conversion failures, such as "abc" for an int, and argument mismatches in
					// invoke end up here.
					return "error: " + e;
				}
			}
		}
		return "error: WebMapApplet has no method " + name + " of " + words.size() + " arguments";
	}

	private static Object convert(String word, Class<?> type) {
		// The word null gives null only for object parameters. For a primitive it falls through,
		// so an int fails to parse and a boolean becomes false.
		if (word.equals("null") && !type.isPrimitive()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(word);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(word);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(word);
		}
		if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf is true only for "true" in any case; every other word gives false.
			return Boolean.valueOf(word);
		}
		// Every other type receives the word as a String, so a parameter that is not a String
		// fails in invoke.
		return word;
	}

	// AppletStub: the page's applet tag

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Resizing is ignored; the frame keeps the size packed from the 640x480 preferred size.
	 */
	public void appletResize(int width, int height) {
	}

	// AppletContext: the browser

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		// The applet in this window is the only one the host runs.
		return Collections.enumeration(Collections.singletonList((Applet) applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
