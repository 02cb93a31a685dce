/*
 * Exercises GalveraFileUtils and GalveraBuild on a Robolectric device: file writing, reading in
 * line and raw form, renaming, age-based removal, directory removal, an MD5 sum delivered through
 * a callback, and the package details and certificate checks behind the signed and debuggable
 * flags.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.galvera.Galvera.data.GalveraBuild;
import com.galvera.Galvera.data.GalveraFileUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GalveraDataTest extends GalveraTestCase {

	@Test
	public void filesAreWrittenReadRenamedSizedAndRemoved() throws Exception {
		Galvera.init(activity);
		// The sessions directory: the settings one is written by the start's own thread.
		String dir = GalveraFileUtils.getRecordingSessionsDirectory();
		String a = dir + "/a.txt";
		String b = dir + "/b.txt";
		// Initialisation has already created the sessions directory along with its .nomedia
		// marker.
		assertTrue(GalveraFileUtils.fileExists(dir + "/.nomedia"));
		// A missing file reports size -1 and reads as null.
		assertEquals(-1, GalveraFileUtils.getSizeForFile(a));
		assertNull(GalveraFileUtils.readFile(a, true));

		assertTrue(GalveraFileUtils.writeFile(a, "one\r\ntwo"));
		// Reading with true rebuilds the text line by line, so CRLF becomes LF and a final newline
		// is added. With false the line breaks are dropped. The size and the byte read keep the
		// raw 8 bytes.
		assertEquals("one\ntwo\n", GalveraFileUtils.readFile(a, true));
		assertEquals("onetwo", GalveraFileUtils.readFile(a, false));
		assertEquals(8, GalveraFileUtils.getSizeForFile(a));
		assertArrayEquals("one\r\ntwo".getBytes(), GalveraFileUtils.readFileAsByteArray(a));

		assertTrue(GalveraFileUtils.renameFile(a, b));
		GalveraFileUtils.writeFile(a, "");
		// b already exists, so renaming onto it throws IOException rather than returning false.
		assertThrows(IOException.class, () -> GalveraFileUtils.renameFile(a, b));

		// Backdates b by six days against a limit of 5, so b is removed while the freshly written
		// a stays.
		new File(b).setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
		GalveraFileUtils.removeFileIfOlderThan(b, 5);
		GalveraFileUtils.removeFileIfOlderThan(a, 5);
		assertFalse(GalveraFileUtils.fileExists(b));
		assertTrue(GalveraFileUtils.fileExists(a));

		// Removes the directory even though file a is still inside it.
		GalveraFileUtils.removeDirectory(dir);
		assertFalse(GalveraFileUtils.fileExists(dir));

		// Once the current activity is destroyed there is no settings directory, and none is made.
		Robolectric.buildActivity(Activity.class).setup().destroy();
		assertNull(GalveraFileUtils.getRecordingSettingsDirectory());
		// Checks that no file named "null" was created in the working directory either.
		assertFalse(new File("null").exists());
	}

	@Test
	public void md5OfAFileReachesTheListener() throws Exception {
		Galvera.init(activity);
		String file = GalveraFileUtils.getRecordingSettingsDirectory() + "/abc.txt";
		GalveraFileUtils.writeFile(file, "abc");
		Map<String, String> md5 = new HashMap<>();
		// The sum arrives through a callback with the file name and the hex digest. waitFor below
		// is needed because the callback can come after the call returns.
		GalveraFileUtils.getMD5ForFile(file, (name, sum) -> md5.put(name, sum));
		GalveraFileUtils.getMD5ForFile(file + ".missing", (name, sum) -> md5.put(name, String.valueOf(sum)));
		waitFor(() -> md5.size() == 2);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.get(file));
		// A missing file reaches the listener with a null sum.
		assertEquals("null", md5.get(file + ".missing"));
	}

	@Test
	public void buildInfoComesFromThePackageAndTheDebugCertificateCountsAsUnsigned() throws Exception {
		String pkg = activity.getPackageName();
		// Edits the package's flags and signatures in place through the shadow, so each
		// GalveraBuild call sees the change at once.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg);
		info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(GalveraBuild.isDebuggable(activity));
		info.applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(GalveraBuild.isDebuggable(activity));

		activity.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
		assertEquals("com.android.vending", GalveraBuild.getInstallerPackageName(activity));
		assertEquals(pkg, GalveraBuild.getPackageName(activity));

		byte[] release = getClass().getClassLoader().getResourceAsStream("release.cer").readAllBytes();
		// The expected hash is the Base64 form, without line breaks, of the SHA-1 digest of the
		// release certificate's bytes.
		assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(release), Base64.NO_WRAP),
				GalveraBuild.getSigningKeyHash(activity));
		assertTrue(GalveraBuild.isSigned(activity));
		assertTrue(GalveraBuild.isCurrentApplicationSigned());

		// Re-signing with the debug certificate makes both checks false, so that certificate
		// counts as unsigned.
		sign("debug.cer");
		assertFalse(GalveraBuild.isSigned(activity));
		assertFalse(GalveraBuild.isCurrentApplicationSigned());
	}
}
