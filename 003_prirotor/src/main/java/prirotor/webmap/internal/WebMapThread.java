/*
 * Thread that, once started, runs WebMapApplet.initMap with its applet, the stored parameters and
 * the applet's JavaScript bridge, so map setup happens off the starting thread.
 */
package prirotor.webmap.internal;

import prirotor.webmap.WebMapApplet;

public final class WebMapThread extends Thread {
	
	private final WebMapParameters config;
	private final WebMapApplet applet;

	public WebMapThread(WebMapApplet applet, String name, WebMapParameters config) {
		super(name);
		this.applet = applet;
		this.config = config;
	}
	
	public final void run() {
		WebMapApplet.initMap (applet, config, WebMapApplet.getBridge (applet));
	}

}
