/*
 * Adapts applet session requests to AccessState. openSession unpacks a combined key and forwards
 * it as an applet open. The database, dataset and tile checks return 1 whatever their arguments,
 * and config ignores its properties.
 */
package prirotor.server.impl;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

public final class ConfigPageHandler implements AccessController, VectorServiceAccessController
{
	private static final Logger log = LogManager.getLogger("prirotor.server.webmapmodule.MyVectorServiceAccessController");

	private final AccessState sessions;

	public ConfigPageHandler(AccessState sessions)
	{
		this.sessions = sessions;
	}
	
	@Override
	public void config(Properties config) throws Exception
	{
	}

	@Override
	public int openSession(String service, String pass, String ip, int[] sessionIdOut)
	{
		// the key has the form "service|password|path"
		String[] parts;
		// Splitting keeps empty tokens, so "svc||maps/a" gives three parts with an empty password.
		// A null key or fewer than three parts returns 2 without reaching sessions. Parts after
		// the third are ignored: "s|p|a|b" opens path "a".
		if ((parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(pass, "|")) == null || parts.length < 3)
		{
			log.warn("Invalid key received from applet.");
			return 2;
		}
		else
		{
			String serviceName = parts[0];
			String password = parts[1];
			String path = parts[2];
		
			// Passing true makes AccessState prefix "applet|" for its controller, and sessionIdOut
			// is handed through for it to fill.
			return this.sessions.open(serviceName, password, path, sessionIdOut, true);
		}
	}

	@Override
	public int openDatabase(int sessionId, long tiledDbId, String database) {
		return 1;
	}

	@Override
	public int openDataset(int databaseId, String layer, String dataset)
	{
		return 1;
	}

	@Override
	public int readTile(int dsetId, String mime, String tileType, int level, double lx, double ly, double tx, double ty)
	{
		return 1;
	}

}
