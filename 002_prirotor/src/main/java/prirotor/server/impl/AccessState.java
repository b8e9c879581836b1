/*
 * Decides whether a service path may be opened by running up to three checks in order, then
 * reports a result of 1 to an optional listener. A non-zero code from any check ends the chain and
 * is returned as is.
 */
package prirotor.server.impl;

import prirotor.server.common.AccessController;

public final class AccessState
{
	final BaseAccessController preCheck;

	private final AccessInfoMapConfig fallback;

	private final AccessController accessController;
	
	public AbstractLogWriter listener;

	public AccessState(AccessInfoMapConfig fallback, AccessController accessController, AliasConfig aliases)
	{
		this.fallback = fallback;
		this.accessController = accessController;
		this.preCheck = new BaseAccessController(aliases);
	}

	/**
	 * Returns the code from tryOpen unchanged; only a result of 1 is passed to the listener, with
	 * the path URL-encoded.
	 */
	public final int open(String service, String password, String path, int[] sessionIdOut, boolean fromApplet)
	{
		int result = this.tryOpen(service, password, path, sessionIdOut, fromApplet);

		if (result == 1 && this.listener != null)
		{
			String tags = fromApplet ? "" : "";
			this.listener.log(tags, service, ServerUtils.urlEncode(path));
		}
		
		return result;
	}
	
	/**
	 * Later stages run only after earlier ones return 0: if preCheck gives 0 and the controller
	 * gives 2, the result is 2 and fallback is never asked.
	 */
	private int tryOpen(String service, String password, String path, int[] sessionIdOut, boolean fromApplet)
	{
		int result = this.preCheck.isAccessAllowed(service, path);
		if (result != 0)
			return result;

		// With no controller, this stage is skipped and fallback decides.
		if (this.accessController != null)
		{
			// The path "a/b" from an applet reaches the controller as "applet|a/b".
			String pathPrefix = fromApplet ? "applet|" : "tiled|";
			if ((result = this.accessController.openSession(service, password, pathPrefix + path, sessionIdOut)) != 0)
				return result;
		}

		return this.fallback.checkAccess(service, path);
	}
}
