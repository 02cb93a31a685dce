/*
 * Resolves the directories the SDK writes to and wraps plain file operations. Paths come from
 * three roots: the app's internal files directory plus GALVERA_DIRNAME, the app-specific external
 * cache, and a shared ".GalveraCache" folder on external storage. The first two are reached
 * through the current activity from the lifecycle listener, and the third uses that activity or
 * the native bridge for its per-package part. Getters that call prepareCacheDirectory create the
 * folder on every call. The other helpers read, write, rename, measure and delete files and trees,
 * turning most exceptions into null, false, -1 or an empty array rather than throwing.
 * getMD5ForFile starts a background task from the main thread and hands the hex digest to a
 * listener back on the main thread.
 */
package com.galvera.Galvera.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.properties.GalveraConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Path and file helpers for the app files directory, the external app cache and the shared
 * ".GalveraCache" tree. Prepared cache directories get a .nomedia marker so media scanners skip
 * them.
 */
public class GalveraFileUtils {

    /**
     * Filled once by getExternalPublicApplicationCacheDirectory and never reset, so whatever
     * package part was found on the first call holds for the rest of the process.
     */
    private static String externalPublicApplicationCacheDirectory = null;
    /**
     * Subfolder appended to the internal files directory for the prefetch path and the recording
     * settings.
     */
    private static String GALVERA_DIRNAME = "galvera";
    private static boolean DID_CREATE_PREFETCH_DIR = false; 
    /**
     * Makes sure the galvera directory path is logged only once, the first time it resolves.
     */
    private static boolean seenFilesDirectory = false;
    
    public static boolean canUseExternalStorage() {
    	// Only MEDIA_MOUNTED counts, so storage that is mounted read-only or absent gives false.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Only builds a File object; nothing on disk is checked or created.
     */
    public static File getFileHandleFor(String fileName) {
        return new File(fileName);
    }

    private static String getApplicationFilesDirectory() {
        String directory = null;
        // All three links in the chain are checked because with no current activity, or no files
        // directory, there is no path to return.
        Activity act = GalveraApplicationLifecycleListener.getCurrentActivity();
        
        if (act != null && act.getApplicationContext() != null && act.getApplicationContext().getFilesDir() != null)
            directory = act.getApplicationContext().getFilesDir().getPath();
        
        return directory;
    }

    private static String getApplicationFilesGalveraDirectory() {
    	String path = getApplicationFilesDirectory();
    	if (!seenFilesDirectory && path != null) {
    		seenFilesDirectory = true;
    		GalveraDeviceLog.debug("galveraDir: " + path + "/" + GALVERA_DIRNAME);
    	}
    	// Without a current activity there is no files directory: null, not a path under "null".
    	return path == null ? null : path + "/" + GALVERA_DIRNAME;
    }

    private static String getExternalApplicationCacheDirectory() {
        String directory = null;
        Activity act = GalveraApplicationLifecycleListener.getCurrentActivity();
        
        // getExternalCacheDir can return null when external storage is not available, hence the
        // extra check before getPath.
        if (act != null && act.getApplicationContext() != null && act.getApplicationContext().getExternalCacheDir() != null)
            directory = act.getApplicationContext().getExternalCacheDir().getPath();
        
        return directory;
    }

    public static String getExternalPublicCacheDirectory() {
        // Every call runs prepareCacheDirectory again, so a deleted folder or .nomedia marker is
        // recreated on the next lookup.
        return prepareCacheDirectory(Environment.getExternalStorageDirectory().toString() + "/.GalveraCache");
    }

    /**
     * Computed once and cached for the life of the process. The package part comes from the
     * current activity, otherwise from the native bridge "package_name", otherwise it is empty and
     * the shared cache root is used. For example, package com.example.game gives
     * <external>/.GalveraCache/com.example.game.
     */
    public static String getExternalPublicApplicationCacheDirectory() {
        if (externalPublicApplicationCacheDirectory == null) {
        	String packageDir = "";
        	Activity activity = GalveraApplicationLifecycleListener.getCurrentActivity();
        	
        	if (activity != null) {
        		// The package part comes from the activity's component name.
        		packageDir = "/" + activity.getComponentName().getPackageName();
        	} else {
        		// The native bridge is asked for "package_name" only when no activity exists yet,
        		// with "" as the fallback when the key is missing.
        		String packageName = GalveraNativeBridge.getString("package_name", "");
        		if (packageName.length() > 0) {
        			packageDir = "/" + packageName;
        		}
        	}
			externalPublicApplicationCacheDirectory = getExternalPublicCacheDirectory() + packageDir;
		    prepareCacheDirectory(externalPublicApplicationCacheDirectory);
		    GalveraDeviceLog.debug("cacheDir: " + externalPublicApplicationCacheDirectory);
        }
    	
        return externalPublicApplicationCacheDirectory;
    }
    
    public static String getPrefetchDirectoryPath() {
    	// Unlike the neighbouring getters this path is not passed through prepareCacheDirectory,
    	// so the prefetch folder is not created here.
    	return getApplicationFilesGalveraDirectory() + "/prefetch";
    }
    
    public static String getRecordingSettingsDirectory() {
    	// The galvera folder under internal files is created and marked, and its path is returned.
    	return prepareCacheDirectory(getApplicationFilesGalveraDirectory());
    }

    public static String getRecordingSessionsDirectory() {
        // Sessions live under the app-specific external cache rather than the shared .GalveraCache
        // tree.
        return prepareCacheDirectory(getExternalApplicationCacheDirectory() + "/sessions");
    }
    
    public static String getDriverDirectory() {
        // One folder per native ABI taken from the bridge's "ndkArch" value, with "unknown" when
        // that value is missing; for ndkArch "x86" this gives <external>/.GalveraCache/driver/x86.
        return prepareCacheDirectory(getExternalPublicCacheDirectory() + "/driver/" + GalveraNativeBridge.getString("ndkArch", "unknown"));
    }
    
    /**
     * Creates the directory if missing and adds an empty .nomedia file. The path is returned
     * whether or not either step succeeded; a null directory is returned as it is.
     */
    private static String prepareCacheDirectory(String directory) {
    	if (directory == null) {
    		return null;
    	}
    	createDirectory(directory);
        // Checking first means an existing marker is never truncated or rewritten.
        if (!fileExists(directory + "/.nomedia")) {
        	writeFile(directory + "/.nomedia", "");
        }
        return directory;
    }

    public static boolean createDirectory(String directory) {
        File tdir = getFileHandleFor(directory);
        // True only when the folder was created by this call; an existing folder and a failed
        // mkdirs both give false, so false does not mean the folder is missing.
        return (!tdir.exists() ? tdir.mkdirs() : false);
    }
    
    public static boolean fileExists(String fileName) {
        File targetFile = getFileHandleFor(fileName);
        return targetFile.exists();
    }

    public static boolean renameFile(String oldFileName, String newFileName) throws IOException {
        File file = new File(oldFileName);
        File file2 = new File(newFileName);

        // target file must not exist.
        if(file2.exists())
            throw new IOException("file exists");

        // renameTo reports failure as false instead of throwing; the IOException above is raised
        // only for an existing target.
        return file.renameTo(file2);
    }

    public static boolean writeFile(String fileName, String content) {
        File fileToWrite = getFileHandleFor(fileName);
    	boolean success = false;
    	
    	FileOutputStream fos;
		try {
			fos = new FileOutputStream(fileToWrite);
			try {
				// getBytes uses the platform default charset, and FileOutputStream truncates an
				// existing file, so an empty content string leaves a zero-length file, which is
				// how the .nomedia marker is made.
				fos.write(content.getBytes());
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when write or flush throws; that
				// exception reaches the outer catch, so success stays false.
				fos.close();
			}
	    	success = true;
		} catch (Exception e) {
			GalveraDeviceLog.debug("Could not write file: " + e.getMessage());
		}
    	
    	return success;    	
    }
    
    public static String readFile(String fileName, boolean addLineBreaks) {
    	String fileContent = null;
    	File fileToRead = getFileHandleFor(fileName);
    	StringBuilder inputStringBuilder = new StringBuilder();
    	BufferedReader bufferedReader = null;
    	
    	// Try to read file
    	if (fileToRead.exists() && fileToRead.canRead()) {
    		try {
    			bufferedReader = new BufferedReader(new FileReader(fileToRead));
    			String line = bufferedReader.readLine();
    			
    			while (line != null) { 
    				inputStringBuilder.append(line);
    				// readLine strips line terminators, so without addLineBreaks lines are joined
    				// directly; with it every line, the last included, ends in '\n', e.g. "a\r\nb"
    				// becomes "a\nb\n".
    				if (addLineBreaks)
    					inputStringBuilder.append('\n');
    				line = bufferedReader.readLine();
    			}
    			fileContent = inputStringBuilder.toString();
            } catch (Exception e) {
            	GalveraDeviceLog.debug("Problem reading file: " + e.getMessage());
            }
    		finally {
    			try { 
    				if(bufferedReader != null)
    				{
    					bufferedReader.close();
    				}
    			} catch (IOException e) { }
    		}
    	}
    	
    	return fileContent;
    }

	public static byte[] readFileAsByteArray(String fileName) {
		File file = getFileHandleFor(fileName);
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		try {
			byte[] buffer = new byte[4096];
			// The buffer stream exists before the file is opened, so a missing file returns an
			// empty array, and a read error returns the bytes gathered so far, instead of
			// throwing.
			ous = new ByteArrayOutputStream();
			ios = new FileInputStream(file);
			// Copies in chunks of at most 4096 bytes until read returns -1 at end of file.
			for (int read = 0; (read = ios.read(buffer)) != -1; ) {
				ous.write(buffer, 0, read);
			}
    	} catch (FileNotFoundException e) {
    		
    	} catch (IOException e) {
    		
    	} finally {
			try {
			if ( ous != null )
				ous.close();
			} catch (IOException e) {
			}

			try {
			if ( ios != null )
				ios.close();

			} catch (IOException e) {
			}
		}
    	
		return ous.toByteArray();
	}
	
	public static void getMD5ForFile(final String file, final IGalveraFileMD5Listener listener) {
		// Posting to the main thread lets callers on any thread start the task, since AsyncTask
		// expects execute to be called from the UI thread.
		GalveraConstants.getHandlerForMainThread().post(new Runnable() {
			@Override
			public void run() {
				GalveraFileMD5Task md5Task = new GalveraFileMD5Task(file, listener);
                md5Task.execute();
			}
		});
	}

    private static class GalveraFileMD5Task extends AsyncTask<Void, Void, String> {
        private String file;
        private IGalveraFileMD5Listener listener;

        /**
         * Calculate MD5 for a file and return it as a string
         */
        private GalveraFileMD5Task(String file, IGalveraFileMD5Listener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... v) {
        	File f = new File(file);
            // A missing file, no MD5 provider or any read error all produce null, which
            // onPostExecute passes on to the listener.
            if (!f.exists()) {
                return null;
            }

            MessageDigest msgDigest = null;
            try {
                msgDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(f);
                byte[] buffer = new byte[1024];
                int read = 0;
                while((read = inputStream.read(buffer)) != -1) {
                    if (read > 0)
                        msgDigest.update(buffer, 0, read);
                }
            } catch(Exception e) {
                return null;
            } finally {
                try {
                    if(inputStream != null)
                        inputStream.close();
                } catch(IOException e) {
                    GalveraDeviceLog.error("IOException: " + e.getMessage());
                }
            }

            byte[] md5 = msgDigest.digest();

            StringBuilder md5Str = new StringBuilder(md5.length*2);
            for(byte b : md5)
                md5Str.append(String.format("%02x", b & 0xFF));

            return md5Str.toString();
        }

        @Override
        protected void onPostExecute(String md5Result) {
            // onPostExecute runs on the main thread, so the listener is called there with the file
            // path it was given and the digest or null.
            listener.onMD5Generated(file, md5Result);
        }
    }

    public interface IGalveraFileMD5Listener {
        public void onMD5Generated(String file, String md5);
    };
	
	public static void removeFileIfOlderThan(String fileName, long daysBack) {
		File removeFile = getFileHandleFor(fileName);
		// The long literals keep the product in long arithmetic; for daysBack 7 the cutoff is 7 ×
		// 86,400,000 = 604,800,000 ms before now, and only files modified strictly before it are
		// removed.
		long removeOlder = System.currentTimeMillis() - (24L * daysBack * 60L *60L* 1000L);
		if(removeFile != null && removeFile.exists() && removeFile.lastModified() < removeOlder) {
			GalveraDeviceLog.debug("File " + fileName + " older than " + daysBack + " days, removing file");
			removeFile(removeFile);
		}
	}

	public static void removeFile(String fileName) {
	    File removeFile = getFileHandleFor(fileName);
	    removeFile(removeFile);
	}

	public static void removeFile(File removeFile) {
	    if (removeFile.exists()) {
        	// A failed delete is silent; only a successful one is logged.
        	if (removeFile.delete())
        		GalveraDeviceLog.debug("Deleted: " + removeFile.getAbsolutePath());
	    }
	}

	public static void removeDirectory(String path) {
		File removeDir = getFileHandleFor(path);
		removeDirectory(removeDir);
	}

	public static void removeDirectory(File removeDir) {
		if(removeDir.exists() && removeDir.isDirectory()) {
		    File anyFile[] = removeDir.listFiles();
		    for(File f: anyFile) {
		        // Depth-first recursion empties each subfolder before that subfolder's own delete,
		        // since File.delete fails on a non-empty directory.
		        if(f.isDirectory()) {
		            // Recursive call if folder
		            removeDirectory(f);
		        } else {
		            // Delete each file
		            removeFile(f);
		        }
		    }
		}
		else {
			GalveraDeviceLog.debug("File: " + removeDir.getAbsolutePath() + " doesn't exist or it's not a directory.");
		}

		// Finally delete root or empty directory
		if(removeDir.delete()) {
		    GalveraDeviceLog.debug("Deleted: " + removeDir.getAbsolutePath());
		} else {
		    GalveraDeviceLog.debug("Could not delete: " + removeDir.getAbsolutePath());
		}
	}
	
	public static long getSizeForFile(String fileName) {
	    File statFile = getFileHandleFor(fileName);
	    // -1 tells a missing file apart from an existing empty one, which reports 0.
	    long size = -1;
	    if (statFile.exists()) {
	    	size = statFile.length();
	    }
	    return size;
	}

    public static Date getFileLastModified(String fileName) {
        File file = new File(fileName);
        // File.lastModified returns 0 for a missing file, so that case gives the epoch Date rather
        // than an error.
        return new Date(file.lastModified());
    }
	
    public static FileOutputStream getOutputStreamFor(String fileName) {
    	FileOutputStream fStream;
    	File fName = new File(fileName);
    	
		try {
			// Creates or truncates the file; the caller owns the stream and must close it, and
			// gets null if it could not be opened.
			fStream = new FileOutputStream(fName);
		} catch (Exception e) {
			GalveraDeviceLog.debug("Problems creating FOS: " + fileName);
			fStream = null;
		}

		return fStream;
    }
}
