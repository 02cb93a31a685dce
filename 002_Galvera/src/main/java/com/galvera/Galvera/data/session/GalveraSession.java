/*
 * Keeps one recording session: a folder named by a random UUID under the manager's sessions
 * directory, the item file paths handed out for it grouped by kind, and a JSON state file
 * describing them. addItem numbers every item from one counter shared by all kinds and trims each
 * kind to its limit. clean deletes every item file and rewrites the state with cleaned set. save
 * writes the state and sets persist from whether that write worked. The id constructor rebuilds a
 * session from that same state file, so the keys writeState puts are the ones a later process
 * reads back.
 */
package com.galvera.Galvera.data.session;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session is a folder under the sessions directory holding its item files and a state file.
 * A session is persisted once its state has been saved; cleaning removes its items and marks the
 * state file cleaned.
 */
public class GalveraSession {
	private static final String STATE_FILENAME = "session.json";

	private final String id;
	private Date created;
	private boolean persist = false;
	private boolean cleaned = false;
	/**
	 * Counter shared by all kinds. It is never reset, not even by clean, so item file names in one
	 * session never repeat. It is saved with the state and reloaded from it.
	 */
	private int itemCount = 0;
	// Item paths by identifier name, oldest first.
	private HashMap<String, ArrayList<String>> items = new HashMap<String, ArrayList<String>>();
	private final ArrayList<IGalveraSessionListener> listeners = new ArrayList<IGalveraSessionListener>();

	public GalveraSession() {
		id = UUID.randomUUID().toString();
		created = new Date();
		GalveraFileUtils.createDirectory(getDirectory());
	}

	/**
	 * Loads the session of that id from its state file; one found on disk counts as persisted.
	 */
	@SuppressWarnings("unchecked")
	public GalveraSession(String id) {
		this.id = id;
		// Fallback creation time taken from the folder's modification time. It is replaced by the
		// state's created value when a readable state exists.
		created = GalveraFileUtils.getFileLastModified(getDirectory());
		String state = GalveraFileUtils.readFile(getStateFilename(), false);
		if (state == null) {
			// Without a state file the session starts with no items and persist stays false.
			return;
		}
		try {
			JSONObject json = new JSONObject(state);
			created = new Date(json.getLong("created"));
			cleaned = json.getBoolean("cleaned");
			itemCount = json.getInt("itemCount");
			// Each kind's path list comes back through GalveraUtils.fromJSON and becomes that
			// kind's list, keeping the oldest-first order it was saved in.
			for (Map.Entry<String, Object> entry : GalveraUtils.fromJSON(json.getJSONObject("items")).entrySet()) {
				items.put(entry.getKey(), (ArrayList<String>) entry.getValue());
			}
			// Reached only when every field parsed, so unreadable state leaves persist false.
			// Fields read before the failing one stay set.
			persist = true;
		} catch (JSONException e) {
			GalveraDeviceLog.warning("Unreadable session state: " + id);
		}
	}

	public String getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public String getDirectory() {
		return GalveraSessionManager.getSessionsDirectory() + "/" + id;
	}

	private String getStateFilename() {
		return getDirectory() + "/" + STATE_FILENAME;
	}

	public boolean isPersist() {
		return persist;
	}

	public boolean isCleaned() {
		return cleaned;
	}

	public void addSessionListener(IGalveraSessionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeSessionListener(IGalveraSessionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The path for a new item file of that kind. With a limit above 0, the oldest files of that
	 * kind beyond the limit are removed.
	 */
	public String addItem(GalveraSessionItemIdentifier identifier, int limit) {
		ArrayList<String> paths = items.get(identifier.getName());
		if (paths == null) {
			paths = new ArrayList<String>();
			items.put(identifier.getName(), paths);
		}

		// The counter is shared by all kinds. After one video and one thumbnail, the next video
		// gets <directory>/video-2.mp4, not video-1.
		String path = getDirectory() + "/" + identifier.getName() + "-" + (itemCount++) + "." + identifier.getExtension();
		paths.add(path);
		// Trims from the front, where the oldest path of the kind sits. With limit 2 and a third
		// thumbnail added, the first path is dropped and its file deleted. A limit of 0 or less
		// keeps every file.
		while (limit > 0 && paths.size() > limit) {
			GalveraFileUtils.removeFile(paths.remove(0));
		}

		// Iterating over a copy lets a listener add or remove listeners during its callback
		// without breaking the loop.
		for (IGalveraSessionListener listener : new ArrayList<IGalveraSessionListener>(listeners)) {
			listener.onUpdate(this);
		}
		return path;
	}

	public void close() {
		for (IGalveraSessionListener listener : new ArrayList<IGalveraSessionListener>(listeners)) {
			listener.onClose(this);
		}
	}

	/**
	 * Removes the item files and records the session as cleaned.
	 */
	public void clean() {
		for (ArrayList<String> paths : items.values()) {
			for (String path : paths) {
				GalveraFileUtils.removeFile(path);
			}
		}
		// itemCount is kept, so items added after cleaning still get new numbers.
		items.clear();
		cleaned = true;
		// Rewrites the state file so the cleaned flag survives a restart. persist is left as it
		// was; only save and the loading constructor set it.
		writeState();
		for (IGalveraSessionListener listener : new ArrayList<IGalveraSessionListener>(listeners)) {
			listener.onClean(this);
		}
	}

	public boolean save() {
		// persist follows the latest write, so a failed save turns it back to false.
		persist = writeState();
		return persist;
	}

	private boolean writeState() {
		JSONObject json = new JSONObject();
		try {
			json.put("created", created.getTime());
			json.put("cleaned", cleaned);
			json.put("itemCount", itemCount);
			json.put("items", GalveraUtils.toJSON(items));
		} catch (JSONException e) {
			// A JSON error returns false without writing anything, and save then reports the
			// session as not persisted.
			return false;
		}
		return GalveraFileUtils.writeFile(getStateFilename(), json.toString());
	}
}
