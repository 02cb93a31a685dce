/*
 * Drives the static GalveraSessionManager through opening, adding items, closing, persisting,
 * cleaning and reloading from disk, checking the listener events and which files and sessions
 * remain. A second test checks that the per-kind limit deletes only the oldest files of that kind.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.data.session.IGalveraSessionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GalveraSessionTest extends GalveraTestCase {
	private static final GalveraSessionItemIdentifier VIDEO = new GalveraSessionItemIdentifier("video", "mp4");

	private static String written(String path) {
		assertTrue(GalveraFileUtils.writeFile(path, "frames"));
		return path;
	}

	private static GalveraSession open() throws InterruptedException {
		Thread.sleep(2); // distinct creation times
		return GalveraSessionManager.openSession();
	}

	/** The manager as a new process has it; its sessions live in statics. */
	private static void newProcess() {
		// Clears the manager's three static fields by reflection, so the next init must rebuild
		// its sessions from what is on disk.
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(GalveraSessionManager.class, "sessions").clear();
		ReflectionHelpers.setStaticField(GalveraSessionManager.class, "currentSession", null);
		ReflectionHelpers.setStaticField(GalveraSessionManager.class, "lastSession", null);
	}

	@Test
	public void sessionsOpenCloseAreCleanedUnlessPersistedAndComeBackFromDisk() throws Exception {
		newProcess();
		Galvera.init(activity);
		List<String> events = new ArrayList<>();
		GalveraSessionManager.addSessionListener(new IGalveraSessionListener() {
			public void onUpdate(GalveraSession session) { events.add("update"); }
			public void onClose(GalveraSession session) { events.add("close"); }
			public void onClean(GalveraSession session) { events.add("clean"); }
			public void onOpen(GalveraSession session) { events.add("open"); }
			public void onRecordingStarted(GalveraSession session) { }
			public void onRecordingStopped(GalveraSession session) { }
		});

		GalveraSession kept = open();
		String keptItem = written(GalveraSessionManager.addItem(VIDEO));
		// The first item of a fresh session takes counter value 0.
		assertEquals(kept.getDirectory() + "/video-0.mp4", keptItem);
		assertTrue(GalveraSessionManager.closeSession());
		// With no session open, a second close returns false.
		assertFalse(GalveraSessionManager.closeSession());
		// After closing, the closed session is still reachable as the last session.
		assertSame(kept, GalveraSessionManager.getCurrentOrLastSession());
		// Persisting marks the closed session to be kept, so later cleanup spares it and its item
		// file.
		assertTrue(GalveraSessionManager.persistDataToFileSystem());

		GalveraSession dropped = open();
		String droppedItem = written(GalveraSessionManager.addItem(VIDEO));
		// Opening current while dropped is still open closes dropped and then cleans it, because
		// dropped was never persisted.
		GalveraSession current = open();
		assertTrue(dropped.isCleaned());
		assertFalse(new File(droppedItem).exists());
		assertTrue(new File(keptItem).exists());
		// The cleaned session leaves the manager's list; the rest stay in the order they were
		// opened.
		assertEquals(List.of(kept, current), GalveraSessionManager.getSessions());
		assertNull(GalveraSessionManager.lookupSession(dropped.getId()));
		// Traced: kept gives open, update, close; dropped gives open, update; opening current
		// gives close and clean for dropped, then its own open.
		assertEquals(List.of("open", "update", "close", "open", "update", "close", "clean", "open"), events);

		// A new process: the sessions on disk come back, the cleaned one does not.
		newProcess();
		GalveraSessionManager.init();
		GalveraSession reloaded = GalveraSessionManager.lookupSession(kept.getId());
		assertTrue(reloaded.isPersist());
		// The creation time is restored from the saved state, so it matches the original to the
		// millisecond.
		assertEquals(kept.getCreated(), reloaded.getCreated());
		assertNull(GalveraSessionManager.lookupSession(dropped.getId()));
		// Two sessions are reloaded, and the cleaned one is left out.
		assertEquals(2, GalveraSessionManager.getSessions().size());
	}

	@Test
	public void itemsOverTheLimitRemoveTheOldestOfTheirKind() throws Exception {
		Galvera.init(activity);
		open();
		GalveraSessionItemIdentifier thumbnail = new GalveraSessionItemIdentifier("thumbnail", "jpg");
		String first = written(GalveraSessionManager.addItem(thumbnail, 2));
		String second = written(GalveraSessionManager.addItem(thumbnail, 2));
		String video = written(GalveraSessionManager.addItem(VIDEO, 1));
		// Thumbnails have limit 2, so the third one deletes the first. The video is a separate
		// kind with its own limit, so it stays.
		String third = written(GalveraSessionManager.addItem(thumbnail, 2));
		assertFalse(new File(first).exists());
		assertTrue(new File(second).exists() && new File(third).exists() && new File(video).exists());
	}
}
