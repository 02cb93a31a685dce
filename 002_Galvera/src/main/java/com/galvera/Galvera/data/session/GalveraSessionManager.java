/*
 * Keeps a static registry of recording sessions keyed by id, and tracks the one open session and
 * the most recently closed one. init must run first: it creates the sessions directory and
 * rebuilds the registry from its subdirectories, skipping those reported as cleaned. openSession
 * closes any open session, cleans the previous one unless it is marked to persist, then registers
 * and opens a new one. Global listeners are attached to every registered session and to each one
 * added later.
 */
package com.galvera.Galvera.data.session;

import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GalveraSessionManager {
	/**
	 * Maps session id to session; getSessions copies the values into a new list, so reordering
	 * that list never touches this map.
	 */
	private static HashMap<String, GalveraSession> sessions = new HashMap<String, GalveraSession>();
	private static GalveraSession lastSession;
	private static GalveraSession currentSession;
	private static ArrayList<IGalveraSessionListener> listeners = new ArrayList<IGalveraSessionListener>();

	private GalveraSessionManager() {
	}

	public static void init() {
		createSessionsDirectory();

		loadPersistedDataFromFileSystem();
	}

	private static void createSessionsDirectory() {
		GalveraFileUtils.createDirectory(getSessionsDirectory());
	}

	protected static String getSessionsDirectory() {
		return GalveraFileUtils.getRecordingSessionsDirectory();
	}

	public static GalveraSession getLastSession() {
		return lastSession;
	}

	public static GalveraSession getCurrentSession() {
		return currentSession;
	}

	/**
	 * addItem calls into this result directly, so at least one session must have been opened or
	 * loaded as last before items are added.
	 */
	public static GalveraSession getCurrentOrLastSession() {
		return currentSession != null ? currentSession : lastSession;
	}

	public static void addSessionListener(IGalveraSessionListener listener) {
		listeners.add(listener);

		for (GalveraSession session : GalveraSessionManager.getSessions()) {
			session.addSessionListener(listener);
		}
	}

	public static void removeSessionListener(IGalveraSessionListener listener) {
		listeners.remove(listener);

		for (GalveraSession session : GalveraSessionManager.getSessions()) {
			session.removeSessionListener(listener);
		}
	}

	public static String addItem(GalveraSessionItemIdentifier identifier) {
		// A limit of 0 is passed through when the caller gives none.
		return getCurrentOrLastSession().addItem(identifier, 0);
	}

	public static String addItem(GalveraSessionItemIdentifier identifier,
			int limit) {
		return getCurrentOrLastSession().addItem(identifier, limit);
	}

	private static void addSession(final GalveraSession session) {
		// The listener compares the captured session, not the callback argument, against
		// currentSession; when they match, the session becomes lastSession and the current slot is
		// cleared.
		session.addSessionListener(new IGalveraSessionListener() {
			@Override
			public void onUpdate(GalveraSession session) {
			}

			@Override
			public void onClose(GalveraSession ses) {
				if (session == currentSession) {
					lastSession = GalveraSessionManager.currentSession;
					currentSession = null;
				}
			}

			@Override
			public void onClean(GalveraSession session) {
				sessions.remove(lastSession.getId());
			}

			@Override
			public void onOpen(GalveraSession session) {
			}

			@Override
			public void onRecordingStarted(GalveraSession session) {
			}

			@Override
			public void onRecordingStopped(GalveraSession session) {
			}
		});

		// Attaching the existing global listeners here matches addSessionListener, which covers
		// sessions already registered.
		for (IGalveraSessionListener listener : listeners) {
			session.addSessionListener(listener);
		}

		sessions.put(session.getId(), session);
	}

	public static GalveraSession openSession() {
		if (currentSession != null) {
			GalveraDeviceLog.debug("Closing current session");
			GalveraSessionManager.closeSession();
		}

		// The previous session is cleaned only when it has not been marked to persist.
		if (lastSession != null && !lastSession.isPersist()) {
			GalveraDeviceLog.debug("Cleaning old session");
			lastSession.clean();
		}

		GalveraSession session = new GalveraSession();
		addSession(session);
		currentSession = session;
		// Only global listeners receive onOpen here, not the internal listener added in
		// addSession.
		triggerOnOpenSessionListeners(session);
		return session;
	}

	private static void triggerOnOpenSessionListeners(GalveraSession session) {
		for (IGalveraSessionListener listener : listeners) {
			listener.onOpen(session);
		}
	}

	/**
	 * Saves sessions oldest first and returns true whatever happens during saving.
	 */
	public static boolean persistDataToFileSystem() {
		for (GalveraSession session : getSessions()) {
			session.save();
		}

		return true;
	}

	private static void loadPersistedDataFromFileSystem() {
		int loadedSessions = 0;
		int cleanedSessions = 0;
		File sessionsDir = new File(getSessionsDirectory());

		if (sessionsDir.exists() && sessionsDir.isDirectory()) {
			File[] sessionsList = sessionsDir.listFiles();

			// Plain files are skipped; each subdirectory's name is used as the session id.
			for (File sessionDir : sessionsList) {
				if (sessionDir.isDirectory()) {
					GalveraDeviceLog.debug("Loading session "
							+ sessionDir.getName() + " from file system");

					GalveraSession session = new GalveraSession(
							sessionDir.getName());

					// Cleaned sessions are only counted, never registered, so lookupSession
					// returns null for them.
					if (!session.isCleaned()) {
						addSession(session);
						loadedSessions++;
					} else {
						cleanedSessions++;
					}
				}
			}
		}

		GalveraDeviceLog.debug("Loaded " + loadedSessions
				+ " and cleaned " + cleanedSessions + " sessions from file system");
	}

	public static boolean closeSession() {
		// Returns false when no session is open; currentSession is left unchanged here.
		boolean result = false;

		if (currentSession != null) {
			currentSession.close();
			result = true;
		}

		return result;
	}

	public static ArrayList<GalveraSession> getSessions() {
		ArrayList<GalveraSession> sessionArray = new ArrayList<GalveraSession>(
				sessions.values());

		// Oldest sessions first
		Collections.sort(sessionArray, new Comparator<GalveraSession>() {
			public int compare(GalveraSession lhs, GalveraSession rhs) {
				// Equal creation times give 0, and since Collections.sort is stable such ties keep
				// the map's iteration order.
				return lhs.getCreated().before(rhs.getCreated()) ? -1 : (rhs
						.getCreated().before(lhs.getCreated()) ? 1 : 0);
			}
		});

		return sessionArray;
	}

	public static GalveraSession lookupSession(String id) {
		// Returns null for an id that was never registered.
		return sessions.get(id);
	}
}
