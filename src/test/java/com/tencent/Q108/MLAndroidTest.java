/*
 * Robolectric tests for the main activity ML_Android and its static bridge methods: version info,
 * the back-key exit dialog, alarm-driven local notifications, URL opening, network state, restart,
 * payments, device info, clipboard, the web overlay and runtime permissions. startMain builds and
 * shows the activity before every test, and the static calls are made after that. Payment results
 * are read from System.out through paid. signOut clears the static login record and the canned
 * payment answer, so one test's sign-in or answer does not reach the next.
 */
package com.tencent.Q108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class MLAndroidTest {
    private ML_Android activity;
    private Application app;

    @Before
    public void startMain() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume until it is visible, so
        // onCreate has already run before any assertion.
        activity = Robolectric.buildActivity(ML_Android.class).setup().get();
    }

    @After
    public void signOut() {
        // Both values are static and set by signInQq and
        // paidAnswerSendsSaveNumberChannelAndStates; without resetting them a later test would
        // find a signed-in player or a paid answer.
        WGPlatform.setLoginRecord(null);
        APMidasPayAPI.setAnswer(null);
    }

    @Test
    public void onCreateFillsVersionAndKeepsScreenOn() {
        // The expected name and code are the first three and the last dot-separated parts of the
        // full version: 2.0.642 and 240122.
        assertEquals("2.0.642.240122", ML_Android.getVersion());
        assertEquals(240122, ML_Android.getVersionCode());
        assertEquals("2.0.642", ML_Android.getVersionName());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity, ML_Android.getActivity());
    }

    @Test
    public void backOpensExitDialogAndOkEndsProcess() {
        // onKeyDown returning true means the back key is consumed rather than closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so it is idled before the process-kill
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void heldBackKeyOpensNoSecondDialog() {
        // Repeat count 1 marks a held key; only the first press may open the dialog, so no dialog
        // exists here at all.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void localNotificationsAreScheduledPostedAndCancelledByTag() {
        long now = System.currentTimeMillis();
        // Delays are in seconds: 3600 s for tag 7 and 120 s for tag 8. Cancelling tag 99, which
        // was never scheduled, leaves both alarms in place.
        ML_Android.showLocalNotification("energy full", 3600, 7);
        ML_Android.showLocalNotification("Daily gift is ready", 120, 8);
        ML_Android.cancelLocalNotification(99);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // peek returns the earliest alarm, the 120 s one, so its trigger lies between now + 120000
        // ms and now + 3600000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 120 * 1000L && alarm.getTriggerAtMs() < now + 3600 * 1000L);
        fire(alarm);
        assertEquals("Daily gift is ready", shadowOf(nm).getNotification(8).extras.getString(Notification.EXTRA_TEXT));

        // Firing does not remove an alarm from the shadow's list; the cancel of tag 8 is what
        // brings the count down to 1.
        ML_Android.cancelLocalNotification(8);
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        // The remaining alarm, tag 7, must be able to wake the device and is due no earlier than
        // an hour from now.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 3600 * 1000L);
        fire(alarm);
        Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("energy full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Q108", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Delivers an alarm by hand: checks that its pending intent targets LocalNotificationReceiver,
     * then calls onReceive with the app context in place of the system.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        new LocalNotificationReceiver().onReceive(app, fired);
    }

    @Test
    public void openUrlStartsView() {
        ML_Android.openURL("https://example.org/news");
        // The view intent is started from the app context, so it is read from the application's
        // shadow, not the activity's.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }

    @Test
    public void networkStateByType() {
        // Codes traced below: no active network 0, connected Wi-Fi 1, connected mobile 2, Wi-Fi
        // still connecting 3.
        ActiveNetwork net = new ActiveNetwork(app);
        net.set(null);
        assertEquals(0, ML_Android.queryNetworkState());
        net.set(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, ML_Android.queryNetworkState());
        net.set(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, ML_Android.queryNetworkState());
        net.set(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(3, ML_Android.queryNetworkState());
    }

    /**
     * Replaces the active NetworkInfo that the connectivity service reports; null means no
     * network.
     */
    private static class ActiveNetwork {
        private final ConnectivityManager manager;

        ActiveNetwork(Context context) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        void set(NetworkInfo info) {
            shadowOf(manager).setActiveNetworkInfo(info);
        }
    }

    @Test
    public void restartSchedulesMainAndEndsProcess() {
        ML_Android.restartGame();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The relaunch alarm uses RTC, not RTC_WAKEUP, and its intent reopens ML_Android after the
        // process is killed.
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ML_Android.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Swaps System.out for a buffer while the call runs and restores it in finally, even if the
     * call throws. The trimmed text is returned, so a trailing space is lost, which is why
     * payWithoutSignInAsksForLogin adds one back before comparing.
     */
    private String paid(Runnable payCall) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            payCall.run();
        } finally {
            System.setOut(out);
        }
        return seen.toString().trim();
    }

    /**
     * Stores a QQ login with open id, pf and two tokens, type 1 holding pay-token and type 2
     * holding access-token, in the static login record.
     */
    private static void signInQq() {
        LoginRet record = new LoginRet();
        record.platform = WeGame.QQPLATID;
        record.open_id = "OPENID1";
        record.pf = "desktop_m_qq";
        record.token.add(new TokenRet(1, "pay-token"));
        record.token.add(new TokenRet(2, "access-token"));
        WGPlatform.setLoginRecord(record);
    }

    @Test
    public void payCallsGetTheUnpaidAnswerAsFailureEvents() {
        // No payment answer is set, so each call ends as failure -1; the game and currency calls
        // report onDistributeGoodsFailue, and the monthly one reports onOpenServiceFailue.
        ML_Android.initialize("test");
        signInQq();
        assertEquals("dispatchCmd onDistributeGoodsFailue -1", paid(() -> ML_Android.payGameWithSaveNumber("1", "custom", "60")));
        assertEquals("dispatchCmd onDistributeGoodsFailue -1", paid(() -> ML_Android.payGameWithoutSaveNumber("1", "custom")));
        assertEquals("dispatchCmd onOpenServiceFailue -1", paid(() -> ML_Android.payMonthWithSaveNumber("1", "custom", "VIP", "x", "note")));
        assertEquals("dispatchCmd onDistributeGoodsFailue -1", paid(() -> ML_Android.LaunchMPSaveCurrencyView("1", "custom", "60", "wechat", "rebate", "u", "e")));
    }

    @Test
    public void payWithoutSignInAsksForLogin() {
        // Without a login record, game payment asks for onLoginExpiry and monthly payment asks for
        // onOpenLoginExpiry, with nothing after the name.
        assertEquals("dispatchCmd onLoginExpiry ", paid(() -> ML_Android.payGameWithSaveNumber("1", "custom", "60")) + " ");
        assertEquals("dispatchCmd onOpenLoginExpiry ", paid(() -> ML_Android.payMonthWithSaveNumber("1", "custom", "VIP", "1", "note")) + " ");
    }

    @Test
    public void paidAnswerSendsSaveNumberChannelAndStates() {
        signInQq();
        // The result fields are joined with '|': realSaveNum 60, payChannel 2, a third field this
        // test leaves at 0, and provideState 1 give 60|2|0|1.
        APMidasResponse ok = new APMidasResponse();
        ok.realSaveNum = 60;
        ok.payChannel = 2;
        ok.provideState = 1;
        APMidasPayAPI.setAnswer(ok);
        assertEquals("dispatchCmd onDistributeGoodsFinish 60|2|0|1", paid(() -> ML_Android.payGameWithSaveNumber("1", "custom", "60")));
        assertEquals("dispatchCmd onOpenServiceFinish 60|2|0|1", paid(() -> ML_Android.payMonthWithSaveNumber("1", "custom", "VIP", "1", "note")));
    }

    @Test
    public void deviceInfo() {
        // Storage that is not mounted gives null; mounted storage gives the activity's external
        // files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(ML_Android.getSDPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalFilesDir(null).toString(), ML_Android.getSDPath());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setReadPhoneStatePermission(false);
        assertEquals("noUUID", ML_Android.getUUID()); // the id is refused
        // The telephony shadow's flag and the app permission are both granted, yet with no IMEI
        // set the answer stays noUUID.
        phone.setReadPhoneStatePermission(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("noUUID", ML_Android.getUUID());
        phone.setImei("865166024767283");
        assertEquals("865166024767283", ML_Android.getUUID());
    }

    @Test
    public void clipboardRoundTrip() throws InterruptedException {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", ML_Android.getClipboard());
        ML_Android.setClipboard("invite code 42");
        assertEquals("invite code 42", ML_Android.getClipboard());
    }

    @Test
    public void webOverlayShowsLoadsAndGoes() throws Exception {
        // The overlay is a static singleton; clearing it by reflection gives this test a fresh
        // instance bound to the current activity.
        java.lang.reflect.Field instance = CCXWebView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CCXWebView overlay = (CCXWebView) CCXWebView.getInstance();
        // The arguments become the WebView's left margin, top margin and width; height is not
        // checked.
        overlay.displayWebView(10, 20, 300, 200);
        overlay.updateURL("https://example.org/event");
        WebView web = findWebView();
        assertNotNull(web);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals("https://example.org/event", shadowOf(web).getLastLoadedUrl());
        overlay.removeWebView();
        assertNull(findWebView());
    }

    private WebView findWebView() {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search from the decor view that returns the first WebView found, or null when
     * none is attached.
     */
    private static WebView find(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView web = find(group.getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    @Test
    public void permissionRequestOpensSettingsOnlyWhenDeniedForGood() {
        // The first call starts the system permission request and nothing else. A second call,
        // with the permissions still not granted, opens this package's app details settings
        // instead.
        activity.requestPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.requestPermission();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tencent.Q108", settings.getDataString());
    }

    @Test
    public void permissionRequestWithAllGrantedOpensNothing() {
        // With all three permissions granted, requestPermission starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity.requestPermission();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
