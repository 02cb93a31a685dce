/*
 * Pairs a kind name with a file extension; GalveraSession keys its item lists by the name and
 * builds paths such as video-0.mp4 from both.
 */
package com.galvera.Galvera.data.session;

/**
 * A kind of file that a session holds: its name, used in the item file names, and its extension.
 */
public class GalveraSessionItemIdentifier {
	private final String name;
	private final String extension;

	public GalveraSessionItemIdentifier(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}

	public String getName() {
		return name;
	}

	public String getExtension() {
		return extension;
	}
}
