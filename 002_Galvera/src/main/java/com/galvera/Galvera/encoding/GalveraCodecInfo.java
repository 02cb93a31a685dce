/*
 * Finds the device's OMX encoders for AVC, MPEG-4 and AAC through MediaCodecList. Each usable
 * encoder is wrapped in a GalveraCodecInfo whose size, frame-rate and bit-rate limits come from
 * its highest reported profile level. queryCodecs fills the static per-type lists and publishes
 * each list as JSON through GalveraNativeBridge. chooseCodecs reads those lists, so it needs
 * queryCodecs to have run first; it applies server hints from GalveraSettings, falls back to the
 * first listed codec, stores the result in videoCodec and audioCodec, and pushes the video limits
 * to the native side. useInternalMuxer then reads videoCodec.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(16)
public class GalveraCodecInfo {
	/**
	 * These MIME strings serve both to filter MediaCodecList entries and to choose the branch in
	 * getCodecInfo and chooseCodecs, so they are compared exactly there and case-insensitively
	 * only against codec type lists.
	 */
	public static final String MIME_TYPE_AVC = "video/avc";
	public static final String MIME_TYPE_MPEG4 = "video/mp4v-es";
	public static final String MIME_TYPE_AAC = "audio/mp4a-latm";

	/**
	 * Being constant true, this makes the surface-disabling branch in chooseCodecs unreachable,
	 * and encoder-has-surface always carries the codec's own hasSurface flag.
	 */
	private static final boolean PREFER_SURFACE_SUPPORT = true;
	/**
	 * Compared against a codec's colorFormats, both to set hasSurface for AVC and to count as a
	 * known format in knownColorFormat.
	 */
	private static final int COLOR_FormatSurface = 0x7F000789;

	/**
	 * Each list stays null until queryCodecs finds at least one encoder of that type; an empty
	 * query leaves the previous value untouched.
	 */
	public static ArrayList<GalveraCodecInfo> codecsAVC = null;
	public static ArrayList<GalveraCodecInfo> codecsMPEG4 = null;
	public static ArrayList<GalveraCodecInfo> codecsAAC = null;

	/**
	 * Set by chooseCodecs, which clears both at its start, so a failed choice leaves them null
	 * rather than stale.
	 */
	public static GalveraCodecInfo videoCodec = null;
	public static GalveraCodecInfo audioCodec = null;

	// public members
	public MediaCodecInfo codec = null;
	public String mimeType = null;
	/**
	 * For audio codecs these limits stay at their initial values, since getCodecInfo only fills
	 * them for video MIME types.
	 */
	public int maxWidth = -1;
	public int maxHeight = -1;
	public double fps = 0.0;
	/**
	 * Held in bits per second: getCodecInfo multiplies the table value in kbps by 1000.
	 */
	public int bitRate = 0;
	public int[] supportedColorFormats = null;
	/**
	 * Only set for AVC on API 18 or later, and only when the codec lists the surface color format.
	 */
	public boolean hasSurface = false;

	@Override
	public String toString() {
		// mimeType is assumed non-null here; getCodecInfo always sets it before returning an
		// instance.
		if (mimeType.contains("video")) {
			// bitRate is divided back to thousands, so an AVCLevel31 codec with 14000000 prints as
			// 14000.
			return "GalveraCodecInfo(" + mimeType + ": " + maxWidth + "x" + maxHeight + " @ " + fps + " / " + (bitRate / 1000) + " kBps, Surface: " + hasSurface + ")";
		} else {
			return "GalveraCodecInfo(" + mimeType + ")";
		}
	}

	/**
	 * Builds the entry that queryCodecs adds to the JSON array sent to the native side; a
	 * JSONException is swallowed, so the object may come back with only the keys written before
	 * the failure.
	 */
	public JSONObject jsonInfo() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mime-type", mimeType);
			obj.put("name", codec.getName());
			if (mimeType.contains("video")) {
				obj.put("color-formats", GalveraUtils.toJSON(supportedColorFormats));
			}
		} catch (JSONException e) {}
		return obj;
	}

	/**
	 * Wraps one MediaCodecInfo for the given MIME type, returning null when a video codec has no
	 * capabilities for it or the video MIME type is neither AVC nor MPEG-4. The encoder flag is
	 * not read. For video, the limits come from the highest level the codec reports: for example,
	 * a codec whose highest level is AVCLevel31 gets 1280x720 at 30 fps and 14000 kbps, stored as
	 * 14000000. Non-video types return at once with only codec and mimeType set.
	 */
	public static GalveraCodecInfo getCodecInfo(MediaCodecInfo codec, String mimeType, boolean encoder) {
		GalveraCodecInfo codecInfo = new GalveraCodecInfo();
		codecInfo.codec = codec;
		codecInfo.mimeType = mimeType;

		if (mimeType.contains("video")) {
			MediaCodecInfo.CodecCapabilities caps = getCodecCapability(codec, mimeType);
			// Null tells queryCodecs to leave this codec out of its list and its JSON.
			if (caps == null) return null;

			codecInfo.supportedColorFormats = caps.colorFormats;

			int selectedProfile = 0;
			int selectedLevel = 0;
			// Keeps the entry with the strictly highest level, so on a tie the first entry's
			// profile wins; an empty list leaves both values at 0.
			for (CodecProfileLevel profileLevel : caps.profileLevels) {
				if (profileLevel.level > selectedLevel) {
					selectedLevel = profileLevel.level;
					selectedProfile = profileLevel.profile;
				}
			}

			int width = 0;
			int height = 0;
			int bitRate = 0;
			double fps = 0.0;

			// Each AVC level maps to a fixed maximum frame size, frame rate and bit rate in kbps;
			// the profile is only logged.
			if (mimeType.equals(MIME_TYPE_AVC)) {
				GalveraDeviceLog.debug("Profile: " + avcProfileToString(selectedProfile));
				switch (selectedLevel) {
				case CodecProfileLevel.AVCLevel1:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel1");
					width = 176;
					height = 144;
					bitRate = 64;
					fps = 15;
					break;
				case CodecProfileLevel.AVCLevel1b:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel1b");
					width = 176;
					height = 144;
					bitRate = 128;
					fps = 15;
					break;
				case CodecProfileLevel.AVCLevel11:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel11");
					width = 320;
					height = 240;
					bitRate = 192;
					fps = 10;
					break;
				case CodecProfileLevel.AVCLevel12:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel12");
					width = 320;
					height = 240;
					bitRate = 384;
					fps = 20;
					break;
				case CodecProfileLevel.AVCLevel13:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel13");
					width = 352;
					height = 288;
					bitRate = 768;
					fps = 30;
					break;
				case CodecProfileLevel.AVCLevel2:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel2");
					width = 352;
					height = 288;
					bitRate = 2000;
					fps = 30;
					break;
				case CodecProfileLevel.AVCLevel21:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel21");
					width = 352;
					height = 480;
					bitRate = 4000;
					fps = 30;
					break;
				case CodecProfileLevel.AVCLevel22:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel22");
					width = 720;
					height = 480;
					bitRate = 4000;
					fps = 15;
					break;
				case CodecProfileLevel.AVCLevel3:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel3");
					width = 720;
					height = 480;
					bitRate = 10000;
					fps = 30;
					break;
				case CodecProfileLevel.AVCLevel31:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel31");
					width = 1280;
					height = 720;
					bitRate = 14000;
					fps = 30;
					break;
				case CodecProfileLevel.AVCLevel32:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel32");
					width = 1280;
					height = 1024;
					bitRate = 20000;
					fps = 42.2;
					break;
				case CodecProfileLevel.AVCLevel4:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel4");
					width = 1920;
					height = 1080;
					bitRate = 20000;
					fps = 30.1;
					break;
				case CodecProfileLevel.AVCLevel41:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel41");
					width = 1920;
					height = 1080;
					bitRate = 50000;
					fps = 30.1;
					break;
				case CodecProfileLevel.AVCLevel42:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel42");
					width = 2048;
					height = 1080;
					bitRate = 50000;
					fps = 60;
					break;
				case CodecProfileLevel.AVCLevel5:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel5");
					width = 2560;
					height = 1920;
					bitRate = 135000;
					fps = 30.7;
					break;
				case CodecProfileLevel.AVCLevel51:
					GalveraDeviceLog.debug("CodecProfileLevel.AVCLevel51");
					width = 4096;
					height = 2048;
					bitRate = 240000;
					fps = 30;
					break;
				// Any level not listed, including the 0 left by an empty profile list, gets the
				// same limits as AVCLevel51.
				default:
					GalveraDeviceLog.warning("CodecProfileLevel unknown, falling to default");
					width = 4096;
					height = 2048;
					bitRate = 240000;
					fps = 30;
					break;
				}
			} else if (mimeType.equals(MIME_TYPE_MPEG4)) {
				GalveraDeviceLog.debug("Profile: " + mpeg4ProfileToString(selectedProfile));
				// With no default case, an MPEG-4 level not listed leaves width, height, bitRate
				// and fps at 0, and those zeros are stored as the codec's limits.
				switch (selectedLevel) {
				case CodecProfileLevel.MPEG4Level0:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level0");
					width = 176;
					height = 144;
					bitRate = 64;
					fps = 15;
					break;
				case CodecProfileLevel.MPEG4Level0b:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level0b");
					width = 176;
					height = 144;
					bitRate = 128;
					fps = 15;
					break;
				case CodecProfileLevel.MPEG4Level1:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level1");
					width = 176;
					height = 144;
					bitRate = 128;
					fps = 30;
					break;
				case CodecProfileLevel.MPEG4Level2:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level2");
					width = 256;
					height = 192;
					bitRate = 384;
					fps = 30;
					break;
				case CodecProfileLevel.MPEG4Level3:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level3");
					width = 352;
					height = 288;
					bitRate = 1500;
					fps = 30;
					break;
				case CodecProfileLevel.MPEG4Level4:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level4");
					width = 352;
					height = 576;
					bitRate = 3000;
					fps = 30;
					break;
				case CodecProfileLevel.MPEG4Level4a:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level4a");
					width = 352;
					height = 576;
					bitRate = 3000;
					fps = 30;
					break;
				case CodecProfileLevel.MPEG4Level5:
					GalveraDeviceLog.debug("CodecProfileLevel.MPEG4Level5");
					width = 720;
					height = 576;
					bitRate = 8000;
					fps = 30;
					break;
				}
			} else {
				// A video type other than AVC or MPEG-4 is rejected here, before any limits are
				// stored.
				return null;
			}

			codecInfo.maxHeight = height;
			codecInfo.maxWidth = width;
			// Converts kbps to bits per second, for example 2000 at AVCLevel2 becomes 2000000.
			codecInfo.bitRate = bitRate * 1000;
			codecInfo.fps = fps;

			// Surface input is only detected for AVC on API 18 or later; MPEG-4 codecs keep
			// hasSurface false even if they list the surface format.
			if (PREFER_SURFACE_SUPPORT && Build.VERSION.SDK_INT >= 18 && mimeType.equals(MIME_TYPE_AVC)) {
				for (int c : codecInfo.supportedColorFormats) {
					if (c == COLOR_FormatSurface) {
						codecInfo.hasSurface = true;
						break;
					}
				}
			}
			GalveraDeviceLog.debug(codecInfo.toString());
		}

		// For audio types this returns an instance with maxWidth and maxHeight at -1, fps 0 and
		// null supportedColorFormats.
		return codecInfo;
	}

	/**
	 * True below API 18, or when the chosen video codec is MPEG-4; before chooseCodecs runs, or
	 * when it finds no video codec, only the API check applies.
	 */
	public static boolean useInternalMuxer() {
		return (Build.VERSION.SDK_INT < 18 || (videoCodec != null && videoCodec.mimeType != null && videoCodec.mimeType.equals(MIME_TYPE_MPEG4)));
	}

	/**
	 * Gives a readable profile name for the debug log; unmatched values come back as "not
	 * found(n)" with the number kept.
	 */
	private static String avcProfileToString(int profile) {
		String defaultValue = "not found(" + profile + ")";
		switch (profile) {
		case CodecProfileLevel.AVCProfileBaseline: return "AVCProfileBaseline";
		case CodecProfileLevel.AVCProfileExtended: return "AVCProfileExtended";
		case CodecProfileLevel.AVCProfileHigh: return "AVCProfileHigh";
		case CodecProfileLevel.AVCProfileHigh10: return "AVCProfileHigh10";
		case CodecProfileLevel.AVCProfileHigh422: return "AVCProfileHigh422";
		case CodecProfileLevel.AVCProfileHigh444: return "AVCProfileHigh444";
		case CodecProfileLevel.AVCProfileMain: return "AVCProfileMain";
		}
		return defaultValue;
	}

	private static String mpeg4ProfileToString(int profile) {
		String defaultValue = "not found(" + profile + ")";
		switch (profile) {
		case CodecProfileLevel.MPEG4ProfileAdvancedCoding: return "MPEG4ProfileAdvancedCoding";
		case CodecProfileLevel.MPEG4ProfileAdvancedCore: return "MPEG4ProfileAdvancedCore";
		case CodecProfileLevel.MPEG4ProfileAdvancedRealTime: return "MPEG4ProfileAdvancedRealTime";
		case CodecProfileLevel.MPEG4ProfileAdvancedScalable: return "MPEG4ProfileAdvancedScalable";
		case CodecProfileLevel.MPEG4ProfileAdvancedSimple: return "MPEG4ProfileAdvancedSimple";
		case CodecProfileLevel.MPEG4ProfileBasicAnimated: return "MPEG4ProfileBasicAnimated";
		case CodecProfileLevel.MPEG4ProfileCore: return "MPEG4ProfileCore";
		case CodecProfileLevel.MPEG4ProfileCoreScalable: return "MPEG4ProfileCoreScalable";
		case CodecProfileLevel.MPEG4ProfileHybrid: return "MPEG4ProfileHybrid";
		case CodecProfileLevel.MPEG4ProfileMain: return "MPEG4ProfileMain";
		case CodecProfileLevel.MPEG4ProfileNbit: return "MPEG4ProfileNbit";
		case CodecProfileLevel.MPEG4ProfileScalableTexture: return "MPEG4ProfileScalableTexture";
		case CodecProfileLevel.MPEG4ProfileSimple: return "MPEG4ProfileSimple";
		case CodecProfileLevel.MPEG4ProfileSimpleFBA: return "MPEG4ProfileSimpleFBA";
		case CodecProfileLevel.MPEG4ProfileSimpleFace: return "MPEG4ProfileSimpleFace";
		case CodecProfileLevel.MPEG4ProfileSimpleScalable: return "MPEG4ProfileSimpleScalable";
		}
		return defaultValue;
	}

	/**
	 * Returns the capabilities of the first supported type that matches mimeType ignoring case and
	 * yields non-null capabilities; a throwing lookup is logged and the search moves on to the
	 * next type.
	 */
	private static MediaCodecInfo.CodecCapabilities getCodecCapability(MediaCodecInfo codecInfo, String mimeType) {
		MediaCodecInfo.CodecCapabilities caps = null;
		if (codecInfo == null) return null;

		String[] types = codecInfo.getSupportedTypes();
		for (String type : types) {
			if (type.equalsIgnoreCase(mimeType)) {
				caps = null;
				try {
					caps = codecInfo.getCapabilitiesForType(type);
				} catch (Exception e) {
					GalveraDeviceLog.debug("codec getCapabilities failed");
				}

				if (caps != null) return caps;
			}
		}

		return null;
	}

	/**
	 * Lists every encoder (or decoder, per isEncoder) whose name starts with "OMX." and that
	 * supports mimeType, in MediaCodecList index order, which later makes index 0 the default
	 * choice.
	 */
	public static ArrayList<MediaCodecInfo> getCodecInfoFor(String mimeType, boolean isEncoder) {
		MediaCodecInfo codec = null;
		int numCodecs = 0;
		try {
			// If the count cannot be read, numCodecs stays 0 and an empty list is returned.
			numCodecs = MediaCodecList.getCodecCount();
		} catch (Exception e) {}

		ArrayList<MediaCodecInfo> codecsList = new ArrayList<MediaCodecInfo>();
		for (int i = 0; i < numCodecs; i++) {
			String[] types = null;
			try {
				// A codec whose info or type list cannot be read is skipped instead of ending the
				// scan.
				codec = MediaCodecList.getCodecInfoAt(i);
				types = codec.getSupportedTypes();
			} catch (Exception e) {
				continue;
			}

			if (isEncoder != codec.isEncoder()) continue;

			// Check to make sure it's an OMX codec, skip if not.
			if (!codec.getName().startsWith("OMX.")) {
				GalveraDeviceLog.debug("Skipping '" + codec.getName() + "'.");
				continue;
			}

			// A codec that lists the MIME type more than once, differing only in case, is added
			// once per match.
			for (String type : types) {
				if (type.equalsIgnoreCase(mimeType)) {
					codecsList.add(codec);
				}
			}
		}
		return codecsList;
	}

	/**
	 * Joins codec names as "[a, b]" for the log, returning "[]" for an empty collection.
	 */
	private static String codecNamesToString(Collection<MediaCodecInfo> c){
	    Iterator<MediaCodecInfo> it = c.iterator();
	    if (! it.hasNext())
	      return "[]";

	    StringBuilder sb = new StringBuilder();
	    sb.append('[');
	    for (;;) {
	    	MediaCodecInfo e = it.next();
	      sb.append(e.getName());
	      if (! it.hasNext())
	        return sb.append(']').toString();
	      sb.append(',').append(' ');
	    }
	  }

	@SuppressLint("InlinedApi")
	private static boolean knownColorFormat(int[] colorFormats) {
		boolean found = false;
		for (int colorFormat : colorFormats) {
			switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
			case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			case COLOR_FormatSurface:
				found = true;
			default:
				break;
			}
		}
		return found;
	}

	/**
	 * Runs the same three steps for AVC, MPEG-4 and AAC in turn: list the encoders, wrap each one,
	 * and publish the accepted ones as a JSON array under an "encoder-..." key. The timing log
	 * covers all three.
	 */
	public static void queryCodecs() {
		if (Build.VERSION.SDK_INT < 16) return;

		long startTimestamp = System.currentTimeMillis();

		ArrayList<MediaCodecInfo> codecs = GalveraCodecInfo.getCodecInfoFor(GalveraCodecInfo.MIME_TYPE_AVC, true);
		// With no encoders found, the static list keeps its previous value and nothing is
		// published for that type.
		if (!codecs.isEmpty()) {
			if (codecs.size() != 1) GalveraDeviceLog.info("Multiple video codecs found for " + GalveraCodecInfo.MIME_TYPE_AVC + ": " + codecNamesToString(codecs));
			codecsAVC = new ArrayList<GalveraCodecInfo>();
			JSONArray codecsArray = new JSONArray();
			for (MediaCodecInfo codec : codecs) {
				try {
					// A codec that throws while being wrapped is dropped, and the rest of the list
					// is still processed.
					GalveraCodecInfo codecInfo = GalveraCodecInfo.getCodecInfo(codec, GalveraCodecInfo.MIME_TYPE_AVC, true);
					if (codecInfo != null) {
						codecsAVC.add(codecInfo);
						codecsArray.put(codecInfo.jsonInfo());
					}
				} catch (Exception e) {}
			}
			// Only codecs that getCodecInfo accepted appear here, so the array can be empty even
			// though matching encoders exist.
			GalveraNativeBridge.setString("encoder-avc", codecsArray.toString());
		}

		codecs = GalveraCodecInfo.getCodecInfoFor(GalveraCodecInfo.MIME_TYPE_MPEG4, true);
		if (!codecs.isEmpty()) {
			if (codecs.size() != 1) GalveraDeviceLog.info("Multiple video codecs found for " + GalveraCodecInfo.MIME_TYPE_MPEG4 + ": " + codecNamesToString(codecs));
			codecsMPEG4 = new ArrayList<GalveraCodecInfo>();
			JSONArray codecsArray = new JSONArray();
			for (MediaCodecInfo codec : codecs) {
				try {
					GalveraCodecInfo codecInfo = GalveraCodecInfo.getCodecInfo(codec, GalveraCodecInfo.MIME_TYPE_MPEG4, true);
					if (codecInfo != null) {
						codecsMPEG4.add(codecInfo);
						codecsArray.put(codecInfo.jsonInfo());
					}
				} catch (Exception e) {}
			}
			GalveraNativeBridge.setString("encoder-mpeg4", codecsArray.toString());
		}

		codecs = GalveraCodecInfo.getCodecInfoFor(GalveraCodecInfo.MIME_TYPE_AAC, true);
		if (!codecs.isEmpty()) {
			if (codecs.size() != 1) GalveraDeviceLog.info("Multiple audio codecs found for " + GalveraCodecInfo.MIME_TYPE_AAC + ": " + codecNamesToString(codecs));
			codecsAAC = new ArrayList<GalveraCodecInfo>();
			JSONArray codecsArray = new JSONArray();
			for (MediaCodecInfo codec : codecs) {
				try {
					GalveraCodecInfo codecInfo = GalveraCodecInfo.getCodecInfo(codec, GalveraCodecInfo.MIME_TYPE_AAC, true);
					if (codecInfo != null) {
						codecsAAC.add(codecInfo);
						codecsArray.put(codecInfo.jsonInfo());
					}
				} catch (Exception e) {}
			}
			GalveraNativeBridge.setString("encoder-aac", codecsArray.toString());
		}

		GalveraDeviceLog.info("Codec query took " + (System.currentTimeMillis() - startTimestamp) + " ms");
	}

	@SuppressLint("InlinedApi")
	public static void chooseCodecs() {
		if (Build.VERSION.SDK_INT < 16) return;
		videoCodec = null;
		audioCodec = null;

		final boolean hasLocalOverride = GalveraSettings.hasLocalOverride();

		HashMap<String, Object> videoHint = GalveraUtils.fromJSON(GalveraSettings.getJSONObject("encoder-video-hint"));
		// Hints are ignored entirely when a local override is set, which leaves the choice to
		// autodetection.
		if (videoHint != null && !hasLocalOverride) {
			try {
				// Missing keys default to 0 or false; a value of the wrong type throws
				// ClassCastException, which is caught below and leaves the video hint unused.
				Integer colorformat = videoHint.containsKey("format") ? (Integer)videoHint.get("format") : Integer.valueOf(0);
				Integer colorFormatType = videoHint.containsKey("type") ? (Integer)videoHint.get("type") : Integer.valueOf(0);
				Boolean workaroundNV12 = videoHint.containsKey("workaround-nv12") ? (Boolean)videoHint.get("workaround-nv12") : Boolean.FALSE;
				Integer workaroundPadding = videoHint.containsKey("workaround-padding") ? (Integer)videoHint.get("workaround-padding") : Integer.valueOf(0);
				// A hint without mime-type makes the equals call below throw; the exception is
				// caught, and selection falls through to autodetection.
				String mimeTypeHint = (String)videoHint.get("mime-type");
				String nameHint = (String)videoHint.get("name");

				if (mimeTypeHint.equals(GalveraCodecInfo.MIME_TYPE_AVC)) {
					if (GalveraCodecInfo.codecsAVC != null && !GalveraCodecInfo.codecsAVC.isEmpty()) {
						for (GalveraCodecInfo codecInfo : GalveraCodecInfo.codecsAVC) {
							if (codecInfo.codec.getName().equals(nameHint)) {
								GalveraCodecInfo.videoCodec = codecInfo;
								break;
							}
						}
					}
				} else if (mimeTypeHint.equals(GalveraCodecInfo.MIME_TYPE_MPEG4)) {
					if (GalveraCodecInfo.codecsMPEG4 != null && !GalveraCodecInfo.codecsMPEG4.isEmpty()) {
						for (GalveraCodecInfo codecInfo : GalveraCodecInfo.codecsMPEG4) {
							if (codecInfo.codec.getName().equals(nameHint)) {
								GalveraCodecInfo.videoCodec = codecInfo;
								break;
							}
						}
					}
				}

				// we do not have surface support
				if (!PREFER_SURFACE_SUPPORT && (colorformat == COLOR_FormatSurface)) {
					colorformat = 0;
					colorFormatType = 0;
				}

				// store the color format values if codec is valid
				if (GalveraCodecInfo.videoCodec != null && colorformat != 0 && colorFormatType != 0) {
					GalveraDeviceLog.debug("Setting server colorFormat " + colorformat + " with colorFormatType " + colorFormatType);
					GalveraNativeBridge.setInt("encoder-color-format", colorformat);
					GalveraNativeBridge.setInt("encoder-color-format-type", colorFormatType);
					// The workaround settings are only sent when enabled or non-zero, so native
					// defaults stay in place otherwise.
					if (workaroundNV12) GalveraNativeBridge.setBoolean("encoder-workaround-nv12", workaroundNV12);
					if (workaroundPadding != 0) GalveraNativeBridge.setInt("encoder-workaround-padding", workaroundPadding);
				} else if (GalveraCodecInfo.videoCodec != null) {
					GalveraDeviceLog.debug("Found video codec, trying to autodetect color format");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The audio hint works like the video one, but uses only mime-type and name.
		HashMap<String, Object> audioHint = GalveraUtils.fromJSON(GalveraSettings.getJSONObject("encoder-audio-hint"));
		if (audioHint != null && !hasLocalOverride) {
			try {
				String mimeTypeHint = (String)audioHint.get("mime-type");
				String nameHint = (String)audioHint.get("name");

				if (mimeTypeHint.equals(GalveraCodecInfo.MIME_TYPE_AAC)) {
					if (GalveraCodecInfo.codecsAAC != null && !GalveraCodecInfo.codecsAAC.isEmpty()) {
						for (GalveraCodecInfo codecInfo : GalveraCodecInfo.codecsAAC) {
							if (codecInfo.codec.getName().equals(nameHint)) {
								GalveraCodecInfo.audioCodec = codecInfo;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Autodetect for video codecs
		if (GalveraCodecInfo.videoCodec == null && GalveraCodecInfo.codecsAVC != null && !GalveraCodecInfo.codecsAVC.isEmpty()) {
			GalveraCodecInfo.videoCodec = GalveraCodecInfo.codecsAVC.get(0);
			// A codec with null supportedColorFormats passes this check and is kept.
			if (GalveraCodecInfo.videoCodec != null && GalveraCodecInfo.videoCodec.supportedColorFormats != null &&
				!knownColorFormat(GalveraCodecInfo.videoCodec.supportedColorFormats)) {
				GalveraDeviceLog.info("No supported color format found for " + GalveraCodecInfo.MIME_TYPE_AVC + " (" + GalveraCodecInfo.videoCodec.codec.getName() + ")");
				GalveraCodecInfo.videoCodec = null;
			}
		}

		// The MPEG-4 fallback takes the first entry without checking its color formats.
		if (GalveraCodecInfo.videoCodec == null && GalveraCodecInfo.codecsMPEG4 != null && !GalveraCodecInfo.codecsMPEG4.isEmpty()) {
			GalveraCodecInfo.videoCodec = GalveraCodecInfo.codecsMPEG4.get(0);
		}

		// Autodetect for audio codecs
		if (GalveraCodecInfo.audioCodec == null && GalveraCodecInfo.codecsAAC != null && !GalveraCodecInfo.codecsAAC.isEmpty()) {
			GalveraCodecInfo.audioCodec = GalveraCodecInfo.codecsAAC.get(0);
		}

		// Nothing is published unless both codecs were found; a missing video codec is logged, and
		// then the audio check is skipped.
		if (GalveraCodecInfo.videoCodec == null) {
			GalveraDeviceLog.info("No suitable video codec found");
		} else if (GalveraCodecInfo.audioCodec == null) {
			GalveraDeviceLog.info("No suitable audio codec found");
		} else {
			// Save to server
			if (GalveraCodecInfo.videoCodec.supportedColorFormats != null) GalveraNativeBridge.setIntArray("encoder-color-formats", GalveraCodecInfo.videoCodec.supportedColorFormats);
			GalveraNativeBridge.setInt("encoder-max-width", GalveraCodecInfo.videoCodec.maxWidth);
			GalveraNativeBridge.setInt("encoder-max-height", GalveraCodecInfo.videoCodec.maxHeight);

			// Surface support
			if (PREFER_SURFACE_SUPPORT) {
				GalveraNativeBridge.setBoolean("encoder-has-surface", GalveraCodecInfo.videoCodec.hasSurface);
			} else {
				GalveraNativeBridge.setBoolean("encoder-has-surface", false);
			}
		}
	}
}
