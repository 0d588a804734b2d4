/*
 * Shows a startup sequence of timed views before handing over to ML_Android: a video view, or a
 * static image layout if that view cannot be built, then a second video view, then the main
 * activity with the launch Intent's extras copied across. Each step schedules the next on a
 * Handler, and myHandler and myRunnable hold only the latest pending step, which onDestroy and the
 * exit dialog cancel. A static flag makes later launches in the same process skip straight to the
 * main activity.
 */
package com.tencent.Q108;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class SplashActivity extends Activity {

	/**
	 * Delays in milliseconds that each step waits before moving on to the next.
	 */
	private static final long TENCENT_SPLASH_VIDEO_DELEY_MILLIS = 5080;
	private static final long TENCENT_SPLASH_STATIC_IMG_DELEY_MILLIS = 1500;
	private static final long MOFANG_SPLASH_VIDEO_DELAY_MILLIS = 8000;
	private VideoTcLogoView tclogoview = null; // 腾讯视频LOGO展示控件
	private VideoMfLogoView mflogoview = null; // 魔方视频LOGO展示控件
	private Handler myHandler = null;
	private Runnable myRunnable = null;
	/**
	 * Static, so it survives this activity being recreated and resets only when the process
	 * restarts.
	 */
	private static boolean initFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 已经展示过启动画面时直接进入主界面
		if (initFlag) {
			// If forwarding fails, the exception is logged and the full splash sequence plays
			// again.
			try{
				Intent intenthome= new Intent(this, ML_Android.class);
				Intent preIntent = getIntent();
				if(preIntent.getExtras()!=null)
					intenthome.putExtras(preIntent.getExtras());
				startActivity(intenthome);
				finish();
				return;
			}
			catch(Exception e){
				Log.d("SplashActivity",e.getMessage());
			}
		}	
		
		try {
			tclogoview = new VideoTcLogoView(this);
			setContentView(tclogoview);
			myHandler = new Handler();
			myRunnable = new Runnable() {
				@Override
				public void run() {
					playMofangLogoVideo();
				}
			};

			// Schedules the second video; if building the first view throws, the static image path
			// is used instead.
			myHandler.postDelayed(myRunnable, TENCENT_SPLASH_VIDEO_DELEY_MILLIS);

		} catch (Exception e) {
			playTcLogoStaticImg();
		}
		// Set once the sequence has started, whichever path was taken.
		initFlag = true;
	}

	private void playTcLogoStaticImg() {
		try{
			setContentView(R.layout.tclogoimg);
			myHandler = new Handler();
			myRunnable = new Runnable() {
				@Override
				public void run() {
					playMofangLogoVideo();
				}
			};

			// The static image waits 1500 ms instead of the video's 5080 ms, then joins the same
			// path.
			myHandler.postDelayed(myRunnable, TENCENT_SPLASH_STATIC_IMG_DELEY_MILLIS);

		} catch (Exception e) {
			playMofangLogoVideo();
		}
	}

	private void playMofangLogoVideo() {
		try{
			mflogoview = new VideoMfLogoView(this);
			setContentView(mflogoview);
			myHandler = new Handler();
			myRunnable = new Runnable() {
				@Override
				public void run() {
					goHome();
				}
			};

			// Any failure to build the second video goes straight to the main activity.
			myHandler.postDelayed(myRunnable, MOFANG_SPLASH_VIDEO_DELAY_MILLIS);
		}catch (Exception e) {
			goHome();
		}


	}

	private void goHome() {
		try{
			Intent intenthome= new Intent(this, ML_Android.class);
			Intent preIntent = getIntent();
			if(preIntent.getExtras()!=null)
			{
				Log.d(SplashActivity.class.getName(),"extras not null");
				intenthome.putExtras(preIntent.getExtras());
			}
			else{
				Log.d(SplashActivity.class.getName(),"extras is null");
			}
			// Extras from the launching Intent are copied so data passed to the splash reaches the
			// main activity.
			intenthome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intenthome);
			finish();
			// Must follow startActivity and finish to apply the fade animations to this switch.
			overridePendingTransition(R.anim.enteralpha,R.anim.exitalpha);
		}
		catch(Exception e){
			Log.d("SplashActivity",e.getMessage());
		}
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出游戏？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancels the pending step before killing the process, so nothing is
						// scheduled to run during teardown.
						if (myHandler != null && myRunnable != null)
							myHandler.removeCallbacks(myRunnable);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		// The step still scheduled would run on this dead activity and start ML_Android again.
		if (myHandler != null && myRunnable != null)
			myHandler.removeCallbacks(myRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the activity is not closed by the default handler and
		// the user must confirm through the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}


}
