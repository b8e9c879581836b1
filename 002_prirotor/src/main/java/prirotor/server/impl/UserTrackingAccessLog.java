/*
 * Tracks live sessions in two maps, one keyed by address plus user id and one by handle, and keeps
 * up to 100 recently timed-out sessions for display. logAccess expires idle sessions and, when
 * full, evicts the longest-idle candidate before admitting or refreshing the caller; releaseUser
 * drops a handle and evicts a session left with none. Removal from usersById during scans goes
 * through the scanning iterator. Every public method is synchronized on this tracker.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UserTrackingAccessLog extends UserTracker {
	
	private final static Logger logger = LogManager.getLogger("prirotor.server.vectormodule.TrackingUserController");
	
	private final HashMap<Long, UserSession> usersById;  // by ip/user
	private final HashMap<String, UserSession> usersByHandle;
	private final int maxUsers;
	/**
	 * Newest first, capped at 100 entries.
	 */
	private final LinkedList<UserSession> timedOutUsers;
	
	public UserTrackingAccessLog(int maxUsers) {
		this.maxUsers = maxUsers;
		this.usersById = new HashMap<Long, UserSession>(maxUsers * 2 / 3, 2);
		this.usersByHandle = new HashMap<String, UserSession>(maxUsers * 2, 2);
		this.timedOutUsers = new LinkedList<UserSession>();
	}
	
	@Override
	public synchronized final String renderUsers(String urlTemplate) {
		final StringBuilder b = new StringBuilder();
		{
			// Sorted with UserSession.compareTo, so the most recently active user is listed first.
			final Collection<UserSession> t = this.usersById.values();
			final UserSession[] a = t.toArray(new UserSession[t.size()]);
			Arrays.sort(a);
			b.append("<table border=\"1\" cellspacing=\"0\">\n");
			b.append("<tr class=\"tableheader\"><td class=\"tableheader\">User</td>" +
								"<td>Type</td>" +
								"<td>Ip address</td>" +
								"<td>Read bytes</td>" +
								"<td>First Access Time</td>" +
								"<td>Latest Access Time</td>" +
								"<td>Open databases</td></tr>\n");
			for (UserSession session : a) {
				b.append(session.formatRow(urlTemplate));
			}
			b.append("</table>\n");
		}
		return b.toString();
	}
	
	@Override
	public synchronized final String renderTiles(String urlTemplate) {
		final StringBuilder b = new StringBuilder();
		{
			b.append("<table border=\"1\" cellspacing=\"0\">\n");
			b.append("<tr class=\"tableheader\">");
			b.append("<td>User</td>");
			b.append("<td>Type</td>");
			b.append("<td>Ip address</td>");
			b.append("<td>Read bytes</td>");
			b.append("<td>First Access Time</td>");
			b.append("<td>Latest Access Time</td>");
			b.append("<td>Timed out</td>");
			b.append("<td>Databases</td></tr>\n");
			for (UserSession session : this.timedOutUsers) {
				b.append(session.formatRow(urlTemplate));
			}
			b.append("</table>\n");
		}
		return b.toString();
	}
	
	@Override
	public synchronized final String logAccess(
			int userId,
			int ip,
			short type,
			String logIp,
			String handle,
			boolean gotRange) {
		// ip in the high word, user id in the low word
		final Long key = (((long) (ip != 0 ? ip : (int) GeoUtils.parseDottedValue(logIp))) << 32) | (long) userId;
		// The key puts the address in the high 32 bits and the user id in the low ones; e.g. ip 1
		// and userId 5 give 0x0000000100000005, and with ip 0 the address is derived from logIp
		// instead.
		final UserSession sessionExists = this.usersById.get(key);
		final long now = System.currentTimeMillis();
		UserSession spoiler = null;
		long spoiled = now;
		{
			final Collection<UserSession> t = this.usersById.values();
			final Iterator<UserSession> ui = t.iterator();
			while (ui.hasNext()) {
				final UserSession us = ui.next();
				// The caller's own session is skipped so its own request never expires it or picks
				// it for eviction.
				if (us != sessionExists) {
					final long last = us.latestAccessTime;
					// Over one hour idle: timed out at once and removed through the iterator;
					// between 15 minutes and one hour: the oldest such session becomes the
					// eviction candidate.
					if (now - last > 60 * 60 * 1000) {
						us.timedOut = true;
						timeOutUser(us, ui, userId, logIp);
					} else if (now - last > 15 * 60 * 1000) {
						if (last < spoiled) {
							spoiled = last;
							spoiler = us;
						}
					}
				}
			}
		}
		// At capacity a new user can only get in by evicting the candidate; a session idle 15
		// minutes or less is never evicted here.
		if (sessionExists == null && this.usersById.size() >= this.maxUsers) {
			if (spoiler != null) {
				spoiler.timedOut = true;
				evictUser(spoiler, userId, logIp);
			}
		}
		// Still full means no candidate existed, so the new user is refused with null.
		if (sessionExists == null && this.usersById.size() >= this.maxUsers) {
			return null;
		} else {
			// Both maps point at the same session, so later requests by this handle or this
			// address find it.
			final UserSession session = logRequestEntry(sessionExists, userId, type, logIp, handle, gotRange);
			this.usersByHandle.put(handle, session);
			this.usersById.put(key, session);
			if (logger.isDebugEnabled()) {
				logger.debug("Number of users=" + this.usersById.size());
			}
			return handle;
		}
	}
	
	@Override
	public synchronized final void releaseUser(String handle, boolean timedOut, int userId, String ip) {
		final UserSession session = this.usersByHandle.remove(handle);
		if (session != null) {
			final StringList s = session.databases;
			for (int i = 0; i < s.size; i++) {
				// Removes the handle from the session's list by shifting later entries left one
				// place.
				if (s.items[i].equals(handle)) {
					for (int j = i; j < s.size - 1; j++) {
						s.items[j] = s.items[j + 1];
					}
					s.size--;
					break;
				}
			}
			if (s.size == 0) {
				evictUser(session, userId, ip);
			}
		} else if (!timedOut) {
			// Unknown handle: delegate to the base tracker unless the release came from a timeout.
			super.releaseUser(handle, false, userId, ip);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Number of users=" + this.usersById.size());
		}
	}
	
	private boolean evictUser(UserSession session, int userId, String ip) {
		final Collection<UserSession> t = this.usersById.values();
		final Iterator<UserSession> ui = t.iterator();
		UserSession s = null;
		// Advances until the matching session, leaving the iterator on it so timeOutUser can
		// remove it; s ends null if none matches.
		while (ui.hasNext() && (!(s = ui.next()).equals(session))) {
			s = null;
		}
		if (s != null) {
			timeOutUser(s, ui, userId, ip);
		} else {
			return false;
		}
		return true;
	}
	
	private void timeOutUser(UserSession session, Iterator<UserSession> ui, int userId, String ip) {
		// Handles are dropped from usersByHandle before clearDatabases runs, because they are read
		// from session.databases.
		for (int i = 0; i < session.databases.size; i++) {
			this.usersByHandle.remove(session.databases.items[i]);
		}
		session.clearDatabases();
		this.timedOutUsers.addFirst(session);
		if (this.timedOutUsers.size() > 100) {
			this.timedOutUsers.removeLast();
		}
		// Removes from usersById through the iterator the caller is walking, avoiding
		// ConcurrentModificationException.
		ui.remove();
		logTimeout(session, userId, ip);
	}
	
	@Override
	public synchronized final void logRequest(String handle, int token, double[] bbox, int lod, String ip, int code, String error) {
		// session is null for an unknown handle and is passed on as is.
		final UserSession session = this.usersByHandle.get(handle);
		logTileEntry(session, handle, token, bbox, lod, ip, code, error);
	}
}
