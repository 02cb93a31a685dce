/*
 * Callbacks for a session's lifecycle; GalveraSession itself calls onUpdate, onClose and onClean,
 * each time passing the session that changed.
 */
package com.galvera.Galvera.data.session;

public interface IGalveraSessionListener {
	public void onUpdate(GalveraSession session);

	public void onClose(GalveraSession session);

	public void onClean(GalveraSession session);

	public void onOpen(GalveraSession session);

	public void onRecordingStarted(GalveraSession session);

	public void onRecordingStopped(GalveraSession session);
}
