/*
 * Reports facts about the host app's build: whether it is debuggable, its package and installer
 * names, a Base64 digest of its signing certificate, and whether any signing certificate carries
 * the Android debug subject. isBuildExpired ties isSigned to the fixed
 * GALVERA_BUILD_EXPIRATION_TIME, so only a build seen as debug-signed can expire, and only once
 * the device clock passes that moment. showBuildExpirationMessage then shows an alert on the main
 * thread over whichever activity the lifecycle listener reports as current.
 * isCurrentApplicationSigned covers callers without a Context by reaching the Application through
 * reflection.
 */
package com.galvera.Galvera.data;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class GalveraBuild {
	
	public static final String GALVERA_API_VERSION = "1";
	public static final String GALVERA_SDK_VERSION = "1560";
	
	public static final GregorianCalendar GALVERA_BUILD_EXPIRATION_TIME = new GregorianCalendar(2017, Calendar.SEPTEMBER, 12, 16, 00);
	/**
	 * isSigned compares this against each signing certificate's subject with equals, so the match
	 * is on the whole distinguished name rather than on the CN alone.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // FLAG_DEBUGGABLE is one bit of appinfo.flags, so the mask is nonzero exactly when the
            // manifest marks the app debuggable; a failed lookup keeps the default false.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            GalveraDeviceLog.warning("Couldn't get debuggable status");
        }

        return debuggable;
    }

	public static boolean isCurrentApplicationSigned(){
		
		Application app = null;
		
		// ActivityThread.currentApplication is a static method reached by reflection and invoked
		// with a null receiver; any failure (class or method missing, or a result that is not an
		// Application) leaves app null.
		try {	 
		      Class<?> activityThreadClass =
		              Class.forName("android.app.ActivityThread");
		      Method method = activityThreadClass.getMethod("currentApplication");
		      app = (Application) method.invoke(null, (Object[]) null);
		}
		catch (Exception e){
	    	GalveraDeviceLog.warning("Weird error");
		}
		
	    if(app != null){
	    	GalveraDeviceLog.debug("Application is: " + app);
	    	return isSigned(app.getApplicationContext());
	    }
	    
	    // No application available: treat as unsigned
	    return false;
	}

	public static String getInstallerPackageName(Context context){
		String ret = null;
		
		String packageName = getPackageName(context);
		
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			// Both an unknown installer and any exception leave ret as null, so callers cannot
			// tell the two apart.
			ret = pm.getInstallerPackageName(packageName);
		}
		catch(Exception e){}
		
		return ret;
		 
	}
	
	public static String getSigningKeyHash(Context context){
		
		String ret = null;
		
		try {
		    // Try to resolve Signing Key Hash.
		    String packageName = context.getApplicationContext().getPackageName();
		    PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(
		            packageName,
		            PackageManager.GET_SIGNATURES);
		    // Each signature overwrites ret, so for a package with several signatures the digest
		    // of the last one is returned; "SHA" is the SHA-1 alias, whose 20 bytes encode with
		    // NO_WRAP to a single 28-character string.
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        ret = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

		        GalveraDeviceLog.debug("Digest: " + ret);
		    }
		    
		} catch (PackageManager.NameNotFoundException e) {
			GalveraDeviceLog.warning(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			GalveraDeviceLog.warning(e.getMessage());
		}
		
		return ret;

	}
	
	public static String getPackageName(Context context){
		
		String ret = null;
		
		try {
		    ret = context.getApplicationContext().getPackageName();
		    
		} catch(Exception e){}
		
		return ret;
		
	}
	
	public static boolean isSigned(Context context){
		
		// Check that we are signed
		boolean signed = true;
		// Starting from true means a failed package lookup, a certificate that cannot be parsed,
		// or an empty signature array all report the package as signed.
		try {
		    // Resolve the package signatures.
		    String packageName = context.getApplicationContext().getPackageName();
		    PackageInfo pinfo = context.getApplicationContext().getPackageManager().getPackageInfo(
		            packageName,
		            PackageManager.GET_SIGNATURES);
			
			Signature[] signatures = pinfo.signatures;
			for (int i = 0; i < signatures.length; i++)
			{   
			    CertificateFactory cf = CertificateFactory.getInstance("X.509");
			    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
			    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
			    if(cert.getSubjectX500Principal().equals(DEBUG_DN))
			    {
			        signed = false;
			    }
			    // The first certificate with the debug subject ends the loop, since one match
			    // already decides the result.
			    if(!signed) break;
			}
		    
		} catch (PackageManager.NameNotFoundException | CertificateException e) {
			GalveraDeviceLog.warning("Error resolving signature");
		}
		
		return signed;
	}
	
	public static boolean isBuildExpired(){
		
		// Check that we have not yet expired
		boolean expired = false;
		
		// A build that isSigned treats as release-signed never expires here; for a debug-signed
		// build the device's current local time is compared with the fixed expiration moment.
		if(!isSigned(GalveraApplicationLifecycleListener.getCurrentActivity())){
			GregorianCalendar currentTime = new GregorianCalendar();
			if(currentTime.after(GALVERA_BUILD_EXPIRATION_TIME)){
				GalveraDeviceLog.warning("Build has expired");
				expired = true;
			}
		}
		
		return expired;
	}
	
	public static void showBuildExpirationMessage()
	{
		GalveraDeviceLog.entered();
		// The Handler on the main looper lets this be called from any thread, while the dialog is
		// built and shown on the UI thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() 
			{
				GalveraDeviceLog.debug("Trying to open alert dialog");
				// The current activity is looked up when the runnable runs, not when it is posted,
				// so the dialog attaches to whatever activity is in front at that moment.
				AlertDialog d = new AlertDialog.Builder(GalveraApplicationLifecycleListener.getCurrentActivity()).create();
				d.setTitle("Galvera SDK");
				d.setMessage("This build has expired, please upgrade");
				// The listener does nothing, so pressing OK only dismisses the dialog, which is
				// AlertDialog's default for its buttons.
				d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	// Do nothing
				    }
				});
				d.show();
			}
		});

	}
}
