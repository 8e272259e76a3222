/*
 * Answers queries from the Unity side about the device and the installed app: storage paths,
 * identifiers, locale, memory, battery, disk, SD card and screen size. It also performs a few UI
 * actions such as popups, clipboard writes, opening the app's settings page and background image
 * downloads. Every device query reads the live activity from UnityPlayer.currentActivity, so that
 * activity must exist before any method is called. Popup and clipboard work is wrapped in
 * Runnables and posted to the activity's UI thread. Button presses travel back to Unity as a
 * UnitySendMessage to one receiver object and method, with a string payload.
 */
package com.draderel.unityplugin.deviceutility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class DeviceUtilityBridgeAndroid implements DialogInterface.OnClickListener
{
	/**
	 * Name of the Unity GameObject that every UnitySendMessage call targets; the method name below
	 * is the handler invoked on it.
	 */
	private final String CALLBACK_RECEIVER_NAME = "DeviceUtility Receiver" ;
	private final String CALLBACK_alertViewDidDismissWithButtonIndex = "_callback_alertViewDidDismissWithButtonIndex" ;
	/**
	 * Joins the popup cookie and the button index in the popup callback payload, e.g. "7;-1".
	 */
	private final String PARAMETER_SEPARATOR = ";" ;
	private static final int BATTERY_TEMPERATURE_SCALE = 10;
	public boolean debugLogEnabled = false ;
	
	public interface ImageDownloadCallbackInterface
	{
		public void onImageDownloadFinished(Bitmap bitmap);
	}

	/**
	 * Diagonal screen size in inches at or above which isTablet reports true.
	 */
	private static final int MINIMUM_INCHES_REQUIRED_FOR_TABLET = 6;

	private void log(String msg)
	{
		if(debugLogEnabled)
		{
			Log.i("DeviceUtilityABridge", msg) ;
		}
	}
	
    /**
     * Reports only the pressed button index, with no cookie, unlike the popup runnable's listener.
     * No code here registers this class as a dialog listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) 
	{
		log("onClick") ;
		String parameters = String.format("%d", which) ;
		UnityPlayer.UnitySendMessage(CALLBACK_RECEIVER_NAME, CALLBACK_alertViewDidDismissWithButtonIndex, parameters );
    }  
	
    public void setDeviceUtilityDebugEnabled(boolean debugEnabled) 
	{
		// The flag is set before logging, so this call's own log line appears only when debugging
		// is being switched on.
		debugLogEnabled = debugEnabled ;
		log("setDeviceUtilityDebugEnabled") ;
	}	
	
	public String getUserDataPath()
	{
		log("getUserDataPath") ;
		Context context = UnityPlayer.currentActivity ;
		return context.getFilesDir().getAbsolutePath() ;
	}
	
	public String getCachePath()
	{
		log("getCachePath") ;
		Context context = UnityPlayer.currentActivity ;
		return context.getCacheDir().getAbsolutePath() ;
	}
	
	public String getDeviceIdentifier()
	{
		log("getDeviceIdentifier") ;
		Context context = UnityPlayer.currentActivity ;
		// Reads the platform ANDROID_ID value through the application's content resolver.
		return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getBundleVersion()
	{
		log("getBundleVersion") ;
		PackageInfo pInfo = null;
		try {
			Context context = UnityPlayer.currentActivity ;
			Context applicationContext = context.getApplicationContext();
			pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null when the package lookup fails; getAndroidVersionCode returns 0 in the
			// same case instead.
			return null;
		}

		return pInfo.versionName;
	}

	public String getBundleIdentifier()
	{
		log("getBundleIdentifier") ;
		PackageInfo p = null;
		try {
			Context context = UnityPlayer.currentActivity ;
			Context applicationContext = context.getApplicationContext();
			p = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		return p.packageName;
	}

	/**
	 * Accepts only two-letter language and country codes: en/US gives "en-US", en with a
	 * three-digit region gives "en", and a three-letter language such as fil gives "".
	 */
	public String getLocale()
	{
		log("getLocale") ;
		String locale = "";
		Locale loc = Locale.getDefault();
		String language = loc.getLanguage().toLowerCase(Locale.US);
		String country = "";
		if( language.length() == 2 )
		{
			country = loc.getCountry().toUpperCase(Locale.US);
			if( country.length() == 2 )
			{
				locale = language + "-" + country;
			}
			else
			{
				locale = language;
			}

		}

		return locale ;
	}

	/**
	 * Same as getLocale but accepts codes of any non-empty length, so fil/PH gives "fil-PH"; an
	 * empty language gives "".
	 */
	public String getUnfilteredLocale()
	{
		log("getUnfilteredLocale") ;
		String locale = "";
		Locale loc = Locale.getDefault();
		String language = loc.getLanguage().toLowerCase(Locale.US);
		String country = "";
		if( language.length() > 0 )
		{
			country = loc.getCountry().toUpperCase(Locale.US);
			if( country.length() > 0 )
			{
				locale = language + "-" + country;
			}
			else
			{
				locale = language;
			}
		}
		
		return locale ;
	}
	
	public String getOSVersion()
	{
		log("getOSVersion") ;
		return android.os.Build.VERSION.RELEASE ;
	}
	
	public void showNativePopup(int cookie, String title, String message, String dismissButton, String positiveButton, String negativeButton)
	{
		log("showNativePopup") ;
		Activity activity = UnityPlayer.currentActivity ;
		Runnable runnable = new NativePopupRunnable(cookie, title, message, dismissButton, positiveButton, negativeButton) ;
		activity.runOnUiThread(runnable) ;
	}
	
	public int getDeviceFreeMemory()
	{
		Activity context = UnityPlayer.currentActivity ;
		ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		// Converts bytes to whole mebibytes, truncating: 1610612736 bytes gives 1536.
		long freeMemory = memoryInfo.availMem/ (1024 * 1024);
		return (int)(freeMemory);
	}
	
	public int getDeviceCurrentMemoryUsage()
	{
		Activity context = UnityPlayer.currentActivity ;
		ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE ) ;

		List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		// Finds the process whose name matches a fixed name, ignoring case, and returns its total
		// private dirty memory divided by 1024. The platform reports this value in kilobytes, so
		// the result is in megabytes. Returns 0 when no process matches.
		for(RunningAppProcessInfo processInfo:procInfos){
			if(processInfo.processName.equalsIgnoreCase("com.draderel.subwaysurf")){
				int[] pids = new int[1];
				pids[0] = processInfo.pid;
				android.os.Debug.MemoryInfo[] memoryInfoArrays = activityManager.getProcessMemoryInfo(pids);
				return memoryInfoArrays[0].getTotalPrivateDirty() / 1024;
			}
		}
		return 0;
	}
	
	public int getBatteryLevel()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext() ;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver registers nothing and just returns the last sticky battery
		// intent.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if ( ( level == -1 ) || ( scale == -1 ) )
		{
			return -1 ;
		}
		// Float division keeps the fraction: level 3 and scale 4 give 0.75, which is returned as
		// 75.
		float batteryPct = level / (float)scale;
		return (int)(batteryPct * 100);
	}

	private float getBatteryTemperature() {
		Context context = UnityPlayer.currentActivity.getApplicationContext() ;
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, intentFilter);

		/*	In Android, BatteryManager.EXTRA_TEMPERATURE gives the battery temperature reading
			in tenths of a degree Centigrade. So temperature in Centigrade is this tenth value
			divided by BATTERY_TEMPERATURE_SCALE.
		*/
		int temp_tenth_centigrade = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		// If the temperature extra is missing, the -1 default yields -0.1.
		float temperature_in_centigrade = (float) temp_tenth_centigrade / BATTERY_TEMPERATURE_SCALE;
		return temperature_in_centigrade;
	}

	public int getFreeDiskSpace() {
		// Measures the internal data partition in whole mebibytes, truncated.
		long freeSpaceBytes = Environment.getDataDirectory().getFreeSpace();
		long MB = 1024 * 1024;

		return (int)(freeSpaceBytes / MB);
	}
	
	public int getTotalDiskSpace() {
		long totalSpaceBytes = Environment.getDataDirectory().getTotalSpace();
		long MB = 1024 * 1024;

		return (int)(totalSpaceBytes / MB);
	}	

	public int getTotalSDCardSpace() {
		// Check whether the SDCard exists or not
		File mntPointDirectory = new File("/mnt/");
		// Candidate mount names are tried in this order under /mnt. The first one that is a
		// writable directory wins, and -1 is returned when none qualifies.
		String mntPointArray[] = {"ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard"};
		String externalStoragePath = null;

		// Find the storage path of SDCard
		for(int i=0; i<mntPointArray.length; i++) {
			File filePath = new File(mntPointDirectory, mntPointArray[i]);
			if(filePath.isDirectory() && filePath.canWrite()) {
				externalStoragePath = filePath.getAbsolutePath();
				break;
			}
		}
		if (externalStoragePath == null)
			return -1;

		StatFs stat = new StatFs(externalStoragePath);
		long totalSpace;
		// API 18 and later use the long getters. Older devices use the int getters, but the cast
		// to long before multiplying keeps large cards from overflowing int arithmetic.
		if (android.os.Build.VERSION.SDK_INT >= 18)
			totalSpace = stat.getBlockSizeLong() * stat.getBlockCountLong();
		else
			totalSpace = (long) stat.getBlockSize() * stat.getBlockCount();

		long MB = 1024 * 1024;
		return (int)(totalSpace / MB);
	}
	
	public int getFreeSDCardSpace() {
		// Check whether the SDCard exists or not
		File mntPointDirectory = new File("/mnt/");
		// Same probing as getTotalSDCardSpace, but counts only blocks available to the app, so the
		// result can be smaller than the free total.
		String mntPointArray[] = {"ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard"};
		String externalStoragePath = null;

		// Find the path of SDCard
		for(int i=0; i<mntPointArray.length; i++) {
			File filePath = new File(mntPointDirectory, mntPointArray[i]);
			if(filePath.isDirectory() && filePath.canWrite()) {
				externalStoragePath = filePath.getAbsolutePath();
				break;
			}
		}
		if (externalStoragePath == null)
			return -1;

		StatFs stat = new StatFs(externalStoragePath);
		long availableSpace;
		if (android.os.Build.VERSION.SDK_INT >= 18)
			availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		else
			availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();

		long MB = 1024 * 1024;

		return (int)(availableSpace / MB);
	}

	public void setDeviceClipBoard(String text)
	{
		Activity activity = UnityPlayer.currentActivity ;
		// The clipboard write is posted to the UI thread rather than done on the calling thread.
		Runnable runnable = new SetDeviceClipBoardRunnable(text) ;
		activity.runOnUiThread(runnable) ;
	}
	
	public String getAndroidExternalSavePath()
	{
		log("getAndroidExternalSavePath") ;
		
		// getExternalFilesDir returns null when external storage is not available
		String path = null ;
		Context context = UnityPlayer.currentActivity ;
		// A null argument asks for the app's root external files directory; null is passed back to
		// the caller unchanged.
		File file = context.getExternalFilesDir(null);
		if (file != null)
		{
			path = file.getAbsolutePath();		
		}
		
		return path ;
	}
	
	public int getAndroidApiLevel()
	{
		log("getAndroidApiLevel") ;
		return android.os.Build.VERSION.SDK_INT ;
	}
	
	public int getAndroidVersionCode()
	{
		log("getAndroidVersionCode") ;
		PackageInfo pInfo = null;
		try {
			//get the context corresponding to the current activity
			Context context = UnityPlayer.currentActivity ;
			Context applicationContext = context.getApplicationContext();
			pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}

		// Uses the integer versionCode field, not the versionName string returned by
		// getBundleVersion.
		return pInfo.versionCode;

	}
	
	public void sendUserToAppSettings() {
		Intent intent = new Intent(  );
		//Go to app settings on Android
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );

		// Builds a "package:<name>" URI so the settings screen opens on this app's details page.
		Uri uri = Uri.fromParts( "package", UnityPlayer.currentActivity.getApplicationContext().getPackageName(), null );

		intent.setData( uri );
		UnityPlayer.currentActivity.getApplicationContext().startActivity( intent );
	}

	/**
	 * Call execute with a URL string; only the first argument is read. onPostExecute runs on the
	 * UI thread and calls the callback with a null bitmap if opening or decoding fails.
	 */
	public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageDownloadCallbackInterface _callback;

		public DownloadImageTask(ImageDownloadCallbackInterface callback) {
			this._callback = callback;
		}

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String imageUrl = urls[0];
	        Bitmap bitmap = null;
	        // try-with-resources closes the stream whether or not decoding succeeds; decodeStream
	        // returns null for data it cannot decode.
	        try (InputStream in = new URL(imageUrl).openStream()) {
	            bitmap = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	_callback.onImageDownloadFinished(result);
	    }
	}

	/**
	 * Builds the popup on the UI thread and acts as its button listener. It carries the caller's
	 * cookie so Unity can tell which popup produced a press.
	 */
	private class NativePopupRunnable implements Runnable, DialogInterface.OnClickListener
	{
		private int _cookie = 0 ;
		private String _title ;
		private String _message ;
		private String _dismissButton ;
		private String _positiveButton ;
		private String _negativeButton ;
		
		public NativePopupRunnable(int cookie, String title, String message, String dismissButton, String positiveButton, String negativeButton)
		{
			_cookie = cookie ;
			_title = title ;
			_message = message ;
			_dismissButton = dismissButton ;
			_positiveButton = positiveButton ;
			_negativeButton = negativeButton ;
		}
		
		 @Override
	     public void run() 
		 {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( UnityPlayer.currentActivity ) ;
		 	alertDialogBuilder.setTitle(_title);
            alertDialogBuilder.setMessage(_message);
			// The dismiss label goes in the negative slot (index -2). The optional negative label
			// goes in the neutral slot (-3), and the positive label uses -1.
			alertDialogBuilder.setNegativeButton(_dismissButton, this);	// Default cancel button
			// A cancelable dialog can be closed with back or an outside tap, which fires no click,
			// so Unity gets no message then.
			alertDialogBuilder.setCancelable(true);
			// A null label leaves that button out; the dismiss button is always added.
			if ( _positiveButton != null )
			{
            	alertDialogBuilder.setPositiveButton(_positiveButton, this);
			}
			if ( _negativeButton != null )
			{
            	alertDialogBuilder.setNeutralButton(_negativeButton, this);
			}
			alertDialogBuilder.show();
		}
		
		 @Override
		 public void onClick(DialogInterface dialog, int which) 
	     {
			log("onClick") ;
			// For cookie 7 and the positive button this sends "7;-1".
			String parameters = String.format("%d%s%d", _cookie, PARAMETER_SEPARATOR, which) ;
			UnityPlayer.UnitySendMessage(CALLBACK_RECEIVER_NAME, CALLBACK_alertViewDidDismissWithButtonIndex, parameters );
	     }  
		
	}
	
	private class SetDeviceClipBoardRunnable implements Runnable
	{
		private String _text ;
		
		public SetDeviceClipBoardRunnable(String text)
		{
			_text = text;
		}
		
		@Override
	     public void run() 
		 {
			Activity activity = UnityPlayer.currentActivity ;
			ClipboardManager clipboard = (ClipboardManager) 
			           activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip label is empty; only the plain text is stored as the primary clip.
			ClipData clip = ClipData.newPlainText("", _text);
			clipboard.setPrimaryClip(clip);
		}		
	}
	
	public boolean isTablet() {
		Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay(); 
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Width and height in inches come from pixels divided by the physical dpi on each axis.
		// For example, 1080x1920 at 420 dpi gives about 2.57 and 4.57 inches, a 5.24-inch
		// diagonal, which is not a tablet.
		double x = Math.pow( dm.widthPixels/dm.xdpi, 2 );
		double y = Math.pow( dm.heightPixels/dm.ydpi, 2 );
		double screenInches = Math.sqrt( x + y ) ;
		return screenInches >= MINIMUM_INCHES_REQUIRED_FOR_TABLET ;
	}
}
