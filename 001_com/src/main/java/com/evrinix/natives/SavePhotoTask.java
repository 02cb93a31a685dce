/*
 * Writes a JPEG byte array on a background thread to a named file in the shared Pictures
 * directory, replacing any file of the same name.
 */
package com.evrinix.natives;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavePhotoTask extends AsyncTask<byte[], String, String> {

	private String _photoName;

	/**
	 * Appends .jpg, so "wall" becomes wall.jpg; it must be called before execute, because
	 * doInBackground reads the name.
	 */
	public void setPhotoname(String photoName) {
		_photoName = photoName + ".jpg";
	}

	@Override
	protected String doInBackground(byte[]... jpeg) {

		File photo = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + _photoName);

		if (photo.exists()) {

			photo.delete();

		}

		try {

			FileOutputStream fos = new FileOutputStream(photo);

			try {
				// Only the first array passed to execute is written.
				fos.write(jpeg[0]);

				fos.flush();
			} finally {
				fos.close();
			}

		}

		catch (IOException e) {
			Log.e("SavePhotoTask", "Exception in photoCallback", e);
		}

		return (null);
	}
}
