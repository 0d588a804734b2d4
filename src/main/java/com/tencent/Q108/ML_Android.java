/*
 * Hosts the Cocos2d-x game as its activity and offers static helpers for native code to call.
 * onCreate stores the instance in sActivity, which most static helpers dereference, so they need
 * onCreate to have run first. onCreate also initialises WGPlatform, and the lifecycle overrides
 * forward each event to it. Local notifications are alarms keyed by an integer tag that fire
 * LocalNotificationReceiver. Payment and clipboard calls are posted to the UI thread, and
 * getClipboard blocks its caller until the UI thread has read the clipboard.
 */
package com.tencent.Q108;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.tencent.beacon.event.open.BeaconConfig;
import com.tencent.msdk.api.MSDKSensitive;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.tools.Logger;
import com.tencent.permissions.OnPermission;
import com.tencent.permissions.Permission;
import com.tencent.permissions.XXPermissions;

import java.util.Calendar;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ML_Android extends Cocos2dxActivity {

	/**
	 * Hand-off fields between getClipboard's caller and the UI thread; volatile so the caller's
	 * polling sees what the UI thread writes.
	 */
	private static volatile String clipString;
	private static volatile Thread mainThread;
	private static String versionNum;
	private static String versionName;
	private static int versionCode;
	/**
	 * Null until onCreate runs; getUUID falls back to its default while it is null.
	 */
	private static Activity sActivity = null;
	private static final String TAG = ML_Android.class.getSimpleName();
	private SharedPreferences.Editor editor = null;

	public static Activity getActivity()
	{
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "ML_Android onCreate()");
		super.onCreate(savedInstanceState);
		sActivity = this;
		MSDKSensitive.setCouldCollectSensitiveInfo(true);
		BeaconConfig.builder().auditEnable(false);
		// Fills the static fields that getVersion, getVersionCode and getVersionName return.
		initAppVersionNum();

		MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId ="YOUR_QQ_APP_ID";
		baseInfo.wxAppId = "YOUR_WX_APP_ID";
		baseInfo.msdkKey = "YOUR_MSDK_KEY";
		baseInfo.offerId = "YOUR_OFFER_ID";
		baseInfo.appVersionName = "2.0.642";
		baseInfo.appVersionCode = 240122;
		WGPlatform.Initialized(this, baseInfo);
		WGPlatform.WGSetPermission(16777215);
		WGPlatform.WGClearLocalNotifications();

		try {
			// Passes the launching intent to the SDK; an exception is only logged, so startup
			// still reaches the keep-screen-on flag.
			WGPlatform.handleCallback(getIntent());
			Logger.d(getIntent());
		} catch (Exception e) {
			Log.i("ML_Android", e.getMessage());
		}

		//禁止屏幕睡眠
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void requestPermission()
	{
		// Asks for the storage and phone groups; when they are denied with quick set, the user is
		// sent to the app's permission settings.
		XXPermissions
				.with(this)
				.permission(Permission.Group.STORAGE,Permission.Group.PHONE)
				.request(new OnPermission() {

					@Override
					public void hasPermission(List<String> granted, boolean isAll) {
						if (isAll) {
							Logger.d("hasPermission isAll == true");
						} else {
							Logger.w("hasPermission isAll == false");
						}
					}

					@Override
					public void noPermission(List<String> denied, boolean quick) {
						if (quick) {
							Logger.e("?????t???????????????????");
							XXPermissions.gotoPermissionSettings(ML_Android.this);
						} else {
							Logger.e("?????????");
						}
					}
				});
	}

	@Override
	protected  void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		// Every activity result goes to the SDK, whatever its request code.
		WGPlatform.onActivityResult(pRequestCode, pResultCode, pData);
		Logger.d("onActivityResult");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(intent);
		// Intents delivered to the running activity go to the SDK in the same way as the launching
		// intent in onCreate.
		WGPlatform.handleCallback(intent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d("onConfigurationChanged");
	}

	@Override
	protected void onPause() {
		super.onPause();
		WGPlatform.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		WGPlatform.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		WGPlatform.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WGPlatform.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WGPlatform.onDestory(this);
		// Ends the whole process once the SDK has been told, so nothing outlives the activity.
		System.exit(0);
	}

	/**
	 * Left empty; the screen stays on through the window flag set in onCreate.
	 */
	public void enableIdleTimer() {
	}

	public void disableIdleTimer() {
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出游戏？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Kills this process at once instead of finishing the activity, so onDestroy does
				// not run on this path.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		boolean bRet = false;

		// Only the first back press shows the exit dialog; auto-repeat events from a held key go
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

    public static void showLocalNotification(String msg, int delaySeconds, int tag) {
        Log.v(TAG, "showLocalNotification");
        PendingIntent pi = getPendingIntent(msg, tag);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm time is now plus delaySeconds; with 60 it fires one minute later, and
        // RTC_WAKEUP wakes the device if it is asleep.
        calendar.add(Calendar.SECOND, delaySeconds);
        AlarmManager am = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a PendingIntent equal to one already set replaces it, so reusing a
        // tag reschedules that alarm rather than adding a second one.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    public static void cancelLocalNotification(int tag) {
        Log.v(TAG, "cancelLocalNotification");
        // The tag is the request code, so this finds that tag's intent; extras are not compared
        // when PendingIntents are matched, so a null message still finds it.
        PendingIntent pi = getPendingIntent(null, tag);
        AlarmManager am = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private static PendingIntent getPendingIntent(String msg, int tag) {
        PendingIntent pi = null;
        try {
            //包装需要执行 Intent
            Intent intent = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
            intent.putExtra("notification_id", tag); // 这里传递消息 ID ，本消息 ID 需要保存到本地，用于后续通过 ID 取消
            intent.putExtra("message", msg); // 这里传递消息内容
            // The tag is the request code; FLAG_UPDATE_CURRENT puts this message into an existing
            // intent for the same tag. If an exception is thrown, pi stays null.
            pi = PendingIntent.getBroadcast(sActivity, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Log.d("ML_Android", e.getMessage());
        }
        return pi;
    }

	public static void openURL(String url) {
		try {
			sActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					url)));
		} catch (Exception e) {
			Log.d("ML_Android", e.getMessage());
		}
	}

	public static void exit() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Returns 0 when there is no active network or it is unavailable, 1 for connected Wi-Fi, 2 for
	 * connected mobile data and 3 otherwise; an active Ethernet link, or Wi-Fi still connecting,
	 * gives 3.
	 */
	public static int queryNetworkState() {  
		ConnectivityManager connectivityManager = (ConnectivityManager)sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean wifiConnectedOrConnecting = false;
		boolean mobileConnectedOrConnecting = false;
		if(activeNetInfo != null && activeNetInfo.isAvailable())
		{
			if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected())
			{
				wifiConnectedOrConnecting = true;
			}
			else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE && activeNetInfo.isConnected())
			{
				mobileConnectedOrConnecting = true;
			}
		}
		else
		{
			return 0;
		}
		if(wifiConnectedOrConnecting)
		{
			return 1;
		}
		if(mobileConnectedOrConnecting)
		{
			return 2;
		}
		return 3;

	}

	//restart game
	public static void restartGame() {
		try {
			Context context = sActivity.getBaseContext();
			Intent mStartActivity = new Intent(context, ML_Android.class);
			// Fixed request code; FLAG_CANCEL_CURRENT drops any earlier restart intent with this
			// code before making this one.
			int mPendingIntentId = 123456;
			PendingIntent mPendingIntent = PendingIntent
					.getActivity(context, mPendingIntentId, mStartActivity,
							PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Starts the activity again 100 ms from now without waking the device; the process is
			// killed right after, and the alarm outlives it.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
					mPendingIntent);

			exit();
		} catch (Exception e) {
			Log.d("ML_Android", e.getMessage());
		}
	}

	public static void initialize(final String payEnvirenment) {
		// Each payment helper posts its call to the UI thread, and posts from one thread run there
		// in order, so an initialize sent before a payment runs first.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidasPay.getInstance().init(payEnvirenment);
			}
		});
	}

	public static void payGameWithSaveNumber(
			final String zoneId, final String custom, final String quality) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidasPay.getInstance().payGameWithSaveNumber(zoneId,
						custom, quality);
			}
		});
	}
	public static void payGameWithoutSaveNumber(final String zoneId, final String custom) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidasPay.getInstance().payGameWithoutSaveNumber(
						zoneId, custom);
			}
		});
	}
	public static void payMonthWithSaveNumber(
			final String zoneId, final String custom, final String serviceCode,
			final String serviceType, final String remark) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidasPay.getInstance().payMonthWithSaveNumber(zoneId,custom,serviceCode,serviceType,remark);
			}
		});
	}
	public static void LaunchMPSaveCurrencyView(
			final String zoneId, final String custom,
			final String quality, final String payChannel,
			final String discountType, final String discountUrl,
			final String extras) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidasPay.getInstance().LaunchMPSaveCurrencyView(zoneId,custom,quality,payChannel,discountType,discountUrl,extras);
			}
		});
	}


	/** Returns the path to the external storage
	 * @return the external storage path, or null if it is not mounted
	 */

	public static String getSDPath() {
		String sdPath = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			// Below Android 4.4 this returns the shared storage root; from 4.4 on it returns the
			// app's own directory there, which needs no storage permission.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
			{
				sdPath = Environment.getExternalStorageDirectory().toString();
			}
			else
			{
				Context context = sActivity.getBaseContext();
				sdPath = context.getExternalFilesDir(null).toString();
			}
		}

		return sdPath;
	}

	public static String getUUID() {
		String deviceID=null;
		if(sActivity!=null){
			TelephonyManager telephonyManager = (TelephonyManager) sActivity.getSystemService(TELEPHONY_SERVICE);

			try {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
					deviceID = telephonyManager.getDeviceId();
				} else {
					deviceID = telephonyManager.getImei();
				}
			} catch (SecurityException e) {
				// READ_PHONE_STATE not granted, or a hardware id this app may not read
			}
		}

		// Always returns a non-null value, with "noUUID" replacing a null, empty or refused id.
		if (deviceID == null || "".equals(deviceID)){
			deviceID = "noUUID";
		}
		return deviceID;
	}

	protected void initAppVersionNum() {
		// 取版本号
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
			// A versionName of "1.2" with versionCode 30 gives "1.2.30". If the lookup fails, the
			// fields keep null and 0.
			versionNum = info.versionName + "." + info.versionCode;
		} catch (Exception e) {
		}
	}

	public static String getVersion() {
		return versionNum;
	}
	public static int getVersionCode() {
		return versionCode;
	}
	public static String getVersionName() {
		return versionName;
	}

	@SuppressLint("NewApi")
	public static void setClipboard(final String text) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager cmb = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cdata = ClipData.newPlainText("label", text);
				cmb.setPrimaryClip(cdata);
			}
		});
	}

	@SuppressLint("NewApi")
	public static String getClipboard() throws InterruptedException {
		Thread currThread = Thread.currentThread();
		// Reset so that the wait below can tell when this call's runnable has run.
		mainThread = null;
		sActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = clipboard.getPrimaryClip();
				// an empty clipboard has no primary clip
				clipString = clip != null ? clip.getItemAt(0).coerceToText(sActivity).toString() : "";
				mainThread = Thread.currentThread();
			}

		});
		// wait for the UI thread to read the clipboard
		if (mainThread != currThread) {
			while (mainThread == null) {
				Thread.sleep(10);
			}
		}
		return clipString;
	}

	static {
		// Loaded once, when the class is initialised and before onCreate; a missing library throws
		// UnsatisfiedLinkError and the activity cannot start.
		System.loadLibrary("tersafe");
		System.loadLibrary("MSDKSystem");
		System.loadLibrary("game");
	}
}
