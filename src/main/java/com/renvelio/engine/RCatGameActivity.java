/*
 * Base activity for the game that keeps its running instance in a static field, so static entry
 * points can reach the context, system services, the UI thread and dialogs without holding an
 * activity reference. onCreate has to run before any of those static methods, because they
 * dereference the instance, the handler and the accelerometer it creates. Dialog requests are
 * posted as messages to the handler made in onCreate, which builds the alert on the thread that
 * created it. Resource paths and the package name are worked out lazily and cached. The
 * accelerometer request is remembered in a flag and reapplied on each resume and pause.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RCatGameActivity extends Activity {
	/**
	 * Message codes that handleMessage switches on to choose the dialog overload; each one fixes
	 * the type carried in msg.obj.
	 */
	private static final int HANDLER_SHOW_DIALOG = 1;
	private static final int HANDLER_SHOW_DIALOG_WITH_HANLDER = 2;
	private static final String TAG = "RCatGameActivity";
	/**
	 * Inserted between the external storage root and the package name when the writable path is
	 * built.
	 */
	private static final String WRITABLE_PATH = "/Android/data/";
	
	/**
	 * Assigned in onCreate and never cleared; every static method that dereferences it depends on
	 * onCreate having run first.
	 */
	private static RCatGameActivity instance;
	/**
	 * Holds the lock taken by wakeLockAcquire, or null when none is held.
	 */
	public static PowerManager.WakeLock wakeLock;

	private static Handler handler;
	private static RCatAccelerometer accelerometer;
	private static String appName;
	private static String apkFilePath;
	private static String externalStoragePath;
	private static String packageName;
	/**
	 * Records whether the game asked for sensor input, so onPause can stop the sensor and onResume
	 * can restart it without losing that request.
	 */
	private static boolean accelerometerEnabled = false;
	private static boolean isPVRTCEnabled = false;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		accelerometer = new RCatAccelerometer(this);
		
		// The handler is bound to the thread that runs onCreate, so dialogs are built there even
		// when showMessageBox is called from another thread.
		handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				switch(msg.what) 
				{
					case HANDLER_SHOW_DIALOG:
						// For this code the sender always puts a DialogMessage in msg.obj, which
						// carries the title and the message text.
						showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
						break;
					case HANDLER_SHOW_DIALOG_WITH_HANLDER:
						showDialog((RCatAlertDialogHandler)msg.obj);
						break;
				}
			}
		};
	}

	/**
	 * Delegates to the instance so a subclass override can supply the store helper; with the
	 * default null, RCatIAPHelper logs that IAP is not supported.
	 */
	public static Object getIAPHelper() {
		return instance.getIAPHelperWrapper();
	}
	
	public Object getIAPHelperWrapper() { //Developer possible to override this
		return null;
	}
	
	//Shows logo if argument value is true
	public void showLaunchImage(boolean show) {
		//Launch image visibility should be implemented by developer in layout
	}

	/**
	 * Posts to the UI thread so that showLaunchImage always runs there, whatever thread calls
	 * showLogo.
	 */
	public static void showLogo(final boolean show) {
		runToMainThread(new Runnable() {
			
			@Override
			public void run() {
				instance.showLaunchImage(show);
			}
		});
	}
	
	//Determines if OpenGL context should be preserved on pause or recreated
	public static boolean canPreserveEGLContextOnPause() {
		// Always true as written, so the context is kept across pause.
		return true;
	}
	
	public static void runToMainThread(Runnable runnable) {
		instance.runOnUiThread(runnable);
	}
	
	public static Context getContext() {
		return instance.getApplicationContext();
	}
	
	public static Activity getActivity() {
		return instance;
	}
	
	public static Handler getHandler() {
		return instance.handler;
	}
	
	public static Object getService(String name) {
		return instance.getSystemService(name);	   
	}
	
	public static void wakeLockAcquire() {
		// Releases any earlier lock first, so repeated calls leave only one lock from this class
		// held.
		wakeLockRelease();
		PowerManager pm = (PowerManager)getService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RCatWakeLock");
	    wakeLock.acquire();
	}
	
	public static void wakeLockRelease() {
		if(wakeLock !=null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getScreenType() {
			return RCatPlatform.getScreenType();
	}
	
	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
		// while model "Phone 2" gives "Acme Phone 2".
		return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
	}

	/**
	 * Null or empty input yields "", and only the first character is changed, so "acme" becomes
	 * "Acme" and "ACME" stays as it is.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	private static native String nativeGetRelativeUserResourcePath();
	
	public static String getMainBundleInfo(String key) {
		// Only two keys are mapped and any other key yields ""; the display name is null until a
		// subclass calls setAppName.
		return key.equals("CFBundleDisplayName") ?
				appName :
				key.equals("CFBundleIdentifier") ? getRCatPackageName() : "";
	}
	
	public static String getMainBundlePath() {
		// Computed on first use; one call to updateResourcePathes fills both this path and the
		// documents path.
		if (apkFilePath == null) 
			updateResourcePathes();
		return apkFilePath;
	}

	public static String getUserDocumentsPath() {
		if (externalStoragePath == null) 
			updateResourcePathes();	
		return externalStoragePath;
	}

	public static String getRelativeUserResourcePath() {
		return nativeGetRelativeUserResourcePath();
	}
	
	public static void updateResourcePathes() 
	{
		// Throws RuntimeException when the package's own info cannot be found, which stops the
		// caller instead of returning null paths.
		PackageManager packMgmr = getActivity().getApplication().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packMgmr.getApplicationInfo(getRCatPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		apkFilePath = applicationInfo.sourceDir;
		// Produces "<external storage root>/Android/data/<package name>", for example ending in
		// "/Android/data/com.renvelio.game" for that package.
		externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + WRITABLE_PATH + getRCatPackageName();
		Log.w("apk path", apkFilePath);
		Log.w("apk path", externalStoragePath);
	}
	
	public static void enablePVRTC() {
		// The flag is only ever set here, so isSupportPVRTC reports this call and does not detect
		// hardware support.
		isPVRTCEnabled = true;
	}
	
	public static boolean isSupportPVRTC() {
		return isPVRTCEnabled;
	}
	
	public static boolean openUrl(String url) {
		// Returns true once startActivity returns; there is no check here that any app can handle
		// the URL.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		instance.startActivity(i);
		return true;
	}
	
	public static void showMessageBox(RCatAlertDialogHandler alertDialogHandler) {
		// A null handler is only logged and no dialog is posted.
		if (alertDialogHandler == null) {
			Log.d(RCatGameActivity.TAG, "alertDialogHandler is null!");
		} else {
			Message msg = new Message();
			msg.what = HANDLER_SHOW_DIALOG_WITH_HANLDER;
			msg.obj = alertDialogHandler;
			handler.sendMessage(msg);
		}
	}
	
	public static void imageWriteToSavedPhotosAlbum(byte[] data, int width, int height, int bitsPerComponent) {
		// Only 8 bits per component is accepted, and the bytes are read as ARGB_8888, so a 2x2
		// image needs 2*2*4 = 16 bytes.
		if (bitsPerComponent != 8) {
			Log.d(RCatGameActivity.TAG, "Wrong image format");
		} else {
			final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final ByteBuffer buffer = ByteBuffer.wrap(data);
			bmp.copyPixelsFromBuffer(buffer);
			
			// Flip vertically
			Matrix mirror = new Matrix();
			// Scaling the y axis by -1 mirrors the rows, so the first row of data ends up at the
			// bottom of the saved image.
			mirror.preScale(1, -1);
			Bitmap flipedSprite = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mirror, false);
			
			Calendar c = Calendar.getInstance(); 
			// The title is the app name, "_" and a timestamp in yyyyMMdd_HHmmss form, so two saves
			// within the same second share a title.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateAndTime = sdf.format(c.getTime());
			
			MediaStore.Images.Media.insertImage(instance.getContentResolver(), flipedSprite, instance.getAppName() + "_"+ currentDateAndTime,"");	
		}
	}
	
	public static void showMessageBox(String title, String message) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG;
		// DialogMessage carries the text to the handler, which shows it with a single localized OK
		// button.
		msg.obj = new DialogMessage(title, message);
		handler.sendMessage(msg);
	}
	
	public static void enableAccelerometer() {
		// The flag is set as well as the sensor, so onResume restarts it after a pause.
		accelerometerEnabled = true;
		accelerometer.enable();
	}
	
	public static void disableAccelerometer() {
		accelerometerEnabled = false;
		accelerometer.disable();
	}
	
	public static String getRCatPackageName() {
		// Cached after the first call, so later calls skip the activity lookup.
		if (packageName == null) {
			packageName = getActivity().getPackageName();
		}
		return packageName;
	}
	
	public static String getMacAddress() {
		WifiManager wifiMan = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
	
	public static String getSha1MacAddress() {
        String macAddr = getMacAddress();
        try {
                // On any exception the raw MAC string from getMacAddress is returned instead of
                // the hash.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(macAddr.getBytes());

                byte byteData[] = md.digest();

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++)
                	sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                macAddr = sb.toString();
        } catch(Exception ex) {
        }
        return macAddr;
    }
	
	public static void terminateProcess() {
		// Kills this process straight away, so no further lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
		
	protected void onResume() 
	{
		super.onResume();
		// Restarts the sensor only if the game had enabled it before the pause.
		if(accelerometerEnabled)
			accelerometer.enable();
	}
	
	protected void onPause() 
	{
		super.onPause();
		if(accelerometerEnabled)
			accelerometer.disable();
	}
	
	protected void setAppName(String appName) {
		// Writes the static field, so the name is shared by all instances and read by
		// getMainBundleInfo and imageWriteToSavedPhotosAlbum.
		this.appName = appName;
	}
	
	protected String getAppName() {
		return appName;
	}

	private void showDialog(final RCatAlertDialogHandler handler) {
		// The positive button is always added; its click is forwarded to the handler object passed
		// in.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(handler.title).setMessage(handler.body).setPositiveButton(handler.positiveButtonTitle,
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.onClickPositiveButton();
                        }
                    });
		// The neutral and negative buttons are added only for non-empty titles, and both titles
		// must be non-null because equals is called on them.
		if (!handler.neutralButtonTitle.equals("")) {
			builder.setNeutralButton(handler.neutralButtonTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.onClickNeutralButton();
				}
			});
		}
		if (!handler.negativeButtonTitle.equals("")) {
			builder.setNegativeButton(handler.negativeButtonTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.onClickNegativeButton();
				}
			});
		}
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void showDialog(String title, String message) 
	{
		// The OK label comes from RCatLocalization; the listener does nothing, so a click simply
		// closes the dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title).setMessage(message).setPositiveButton(RCatLocalization.getStringLocalized("str_interface_ok"),
                    new DialogInterface.OnClickListener() 
					{
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }
            ).create();
		dialog.show();
	}
}
