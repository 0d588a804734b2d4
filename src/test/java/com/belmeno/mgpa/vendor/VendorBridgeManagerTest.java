/*
 * Tests VendorBridgeManager's search for a working vendor bridge and what a connected bridge does
 * afterwards. Each test clears the module's static caches by reflection and installs OS and log
 * tools through setProxyUtils. It makes chosen SDK classes (GameBoosterManager, GameManager, the
 * two TGPAManager versions) report support or not, and supplies binder services through
 * Robolectric's bind and ServiceManager shadows. Rec records listener calls as strings, so
 * assertions compare the exact order of success, fail, finished and phone-info pushes. push
 * replays a transaction with code 1 on a callback binder that a service kept.
 */
package com.belmeno.mgpa.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService;
import com.belmeno.mgpa.vendor.aidl.IOIfaceNotifier;
import com.belmeno.mgpa.vendor.aidl.IOIfaceService;
import com.belmeno.mgpa.vendor.binder.StandardBinder;
import com.belmeno.mgpa.vendor.bridge.VendorBridgeBase;
import com.belmeno.mgpa.vendor.strategy.VendorStrategyManager;
import com.belmeno.mgpa.vendor.utils.OSUtil;
import com.huawei.game.gamekit.GameManager;
import com.xiaomi.boostersdk.GameBoosterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VendorBridgeManagerTest {
    /**
     * A strategy answer shared by several services. The cosa test checks that it makes
     * THERMAL_STATUS and NET_OPTIMIZE supported but not SSP_AI, and scene 3 supported but not 4.
     */
    private static final String STRATEGY = "{\"IsSupport\":1,\"SupportFunc\":\"1,6\",\"SupportScene\":\"3\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener for the current test; a test that needs a second check makes a new Rec.
     */
    private final Rec rec = new Rec();
    /**
     * A copy-on-write list, so lines can be appended from other threads while the test reads them.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void reset() throws Exception {
        // the module keeps its state in statics, which live on from test to test
        setStatic(VendorBridgeManager.class, "sAvailableVendorBridge");
        setStatic(VendorStrategyManager.class, "instance");
        setStatic(OSUtil.class, "sCacheBrand");
        setStatic(OSUtil.class, "sCacheManufacturer");
        // Null tools make OSUtil fall back to its own lookups, as the OS helper test relies on.
        VendorBridgeManager.setProxyUtils(null, null);
        // Null means unsupported, which is not the same as an empty map: tests use Map.of() to
        // make the bridge connect with no data.
        GameBoosterManager.setSupportingDevice(null);
        GameManager.setSupportingDevice(false);
        com.belmeno.mgpa.vendorsdk.v1_0.TGPAManager.setSupportingDevice(null);
        com.belmeno.mgpa.vendorsdk.v2_0.TGPAManager.setSupportingDevice(null);
    }

    @Test
    public void defaultChainOfTheManufacturerKeepsTheFirstBridgeThatConnects() throws Exception {
        // The OS tool's brand and manufacturer pick which default chain is tried.
        VendorBridgeManager.setProxyUtils(logTool(), os("Redmi", "Xiaomi"));
        GameBoosterManager.setSupportingDevice(Map.of(1003, STRATEGY));

        // the four binder bridges come first and fail here, then Xiaomi connects
        VendorBridgeManager.checkAvailableVendorBridge(app, rec);

        // Only one success and one finished: the binder bridges that fail before it report no fail
        // to the listener.
        assertEquals(Arrays.asList("success:xiaomi", "finished"), rec.events);
        assertEquals(VendorBridgeType.XIAOMI, VendorBridgeManager.getAvailableVendorBridgeType());
        assertEquals(VendorBridgeType.XIAOMI, VendorBridgeManager.getAvailableVendorBridgeAdapter().getBridgeType());
        // The success line goes out at print level.
        assertTrue(logs.contains("P vendor bridge check success! type: xiaomi"));
        // the init message went to the connected vendor
        assertEquals("0", GameBoosterManager.getPlatformShareGameData(GameKey.STRATEGY_CHECK.getKey(), null));

        // A second check while a bridge is kept returns without telling the new listener anything.
        Rec again = new Rec();
        VendorBridgeManager.checkAvailableVendorBridge(app, again);
        assertTrue(again.events.isEmpty());
        Thread.sleep(1500);
        // After 1.5 s, long enough for any binder timeouts, the first listener has still heard
        // nothing more.
        assertEquals(Arrays.asList("success:xiaomi", "finished"), rec.events);
    }

    @Test
    public void defaultChainOnAPhoneWithNoServiceFailsAndFinishesOnce() throws Exception {
        // This manufacturer has no chain of its own and no SDK class reports support, so every
        // bridge fails, and fail and finished each come once.
        VendorBridgeManager.setProxyUtils(null, os("acme", "acme"));
        VendorBridgeManager.checkAvailableVendorBridge(app, rec);
        Thread.sleep(1500); // the binder bridges' timeouts have run
        assertEquals(Arrays.asList("fail", "finished"), rec.events);
        assertFalse(VendorBridgeManager.isSSPAvailable());
    }

    @Test
    public void listOfTypesWithoutBridgeFailsAndFinishes() {
        // Types with no bridge behind them are skipped, and using up the list gives one fail and
        // then finished before the call returns.
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.SAMSUNG_COMMON, VendorBridgeType.NONE), rec);
        assertEquals(Arrays.asList("fail", "finished"), rec.events);
    }

    @Test
    public void nullOrEmptyListChecksTheDefaultChain() throws Exception {
        VendorBridgeManager.setProxyUtils(null, os("Redmi", "Xiaomi"));
        GameBoosterManager.setSupportingDevice(Map.of());
        // A null list behaves like the default chain, so the XIAOMI bridge connects as in the
        // first test.
        VendorBridgeManager.checkAvailableVendorBridge(app, null, rec);
        assertEquals(Arrays.asList("success:xiaomi", "finished"), rec.events);

        // The kept bridge is cleared; otherwise the empty-list call would return early without
        // checking anything.
        setStatic(VendorBridgeManager.class, "sAvailableVendorBridge");
        Rec empty = new Rec();
        VendorBridgeManager.checkAvailableVendorBridge(app, new ArrayList<>(), empty);
        assertEquals(Arrays.asList("success:xiaomi", "finished"), empty.events);
    }

    @Test
    public void failingBridgeHandsOnToTheNextInListOrder() throws Exception {
        GameBoosterManager.setSupportingDevice(Map.of());
        // The single fail comes before XIAOMI connects, and the events follow the list order.
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.SOCKET,
                VendorBridgeType.SAMSUNG_COMMON, VendorBridgeType.XIAOMI), rec);

        // Waiting on the latch lets any attempt running off the test thread finish before events
        // are read.
        assertTrue(rec.finished.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("fail", "success:xiaomi", "finished"), rec.events);
    }

    @Test
    public void withoutBridgeTheCheckFinishesAndCallsGiveEmptyAnswers() throws Exception {
        VendorBridgeManager.setProxyUtils(logTool(), null);
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.VIVO_SOCKET,
                VendorBridgeType.XIAOMI), rec);

        assertTrue(rec.finished.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("fail", "finished"), rec.events);
        // With no bridge, queries answer NONE, null and false, and "ERROR" for the SSP hardware
        // data.
        assertEquals(VendorBridgeType.NONE, VendorBridgeManager.getAvailableVendorBridgeType());
        assertNull(VendorBridgeManager.getSystemData(VendorKey.UNIQUE_ID, null));
        assertFalse(VendorBridgeManager.isSSPAvailable());
        assertEquals("ERROR", VendorBridgeManager.getSSPHardwareData());
        // an empty map is not even taken to the missing bridge
        logs.clear();
        VendorBridgeManager.updateGameInfo(new HashMap<>());
        VendorBridgeManager.updateGameInfoToSSP(new HashMap<>());
        assertTrue(logs.isEmpty());
        // A non-empty map gets as far as the debug line about the missing bridge, and that line is
        // logged exactly once.
        VendorBridgeManager.updateGameInfo(map(GameKey.FPS, "60"));
        assertEquals(Arrays.asList("D no vendor bridge is available!"), logs);
    }

    @Test
    public void connectedBridgeAnswersQueriesAndTakesGameData() {
        // The supporting map answers the queries below: the unique id comes from the uuid field of
        // a JSON answer, and the temperature is returned as it is.
        GameBoosterManager.setSupportingDevice(Map.of(1002, "{\"uuid\":\"mi-7\"}",
                VendorKey.DEVICE_TEMP.getKey(), "41"));
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.XIAOMI), rec);

        assertEquals("mi-7", VendorBridgeManager.getSystemData(VendorKey.UNIQUE_ID, null));
        // Queries also accept the key's string name.
        assertEquals("41", VendorBridgeManager.getSystemData("device_temp", null));
        // An unknown string key gives null.
        assertNull(VendorBridgeManager.getSystemData("no_such_key", null));

        // Game data sent by GameKey, by its integer key or as a map all ends up in the SDK class
        // under the integer key.
        VendorBridgeManager.updateGameInfo(GameKey.FPS, "60");
        VendorBridgeManager.updateGameInfo(GameKey.SHADOW.getKey(), "1");
        VendorBridgeManager.updateGameInfo(map(GameKey.SERVER_IP, "10.0.0.2"));
        assertEquals("60", GameBoosterManager.getPlatformShareGameData(GameKey.FPS.getKey(), null));
        assertEquals("1", GameBoosterManager.getPlatformShareGameData(GameKey.SHADOW.getKey(), null));
        assertEquals("10.0.0.2", GameBoosterManager.getPlatformShareGameData(GameKey.SERVER_IP.getKey(), null));

        // This bridge counts as SSP-available, yet its hardware data still reads "ERROR".
        assertTrue(VendorBridgeManager.isSSPAvailable());
        assertEquals("ERROR", VendorBridgeManager.getSSPHardwareData());
        // SSP updates land in the same store as ordinary game data.
        VendorBridgeManager.updateGameInfoToSSP(GameKey.SCENE.getKey(), "3");
        VendorBridgeManager.updateGameInfoToSSP(map(GameKey.MODEL_LEVEL, "2"));
        assertEquals("3", GameBoosterManager.getPlatformShareGameData(GameKey.SCENE.getKey(), null));
        assertEquals("2", GameBoosterManager.getPlatformShareGameData(GameKey.MODEL_LEVEL.getKey(), null));
    }

    @Test
    public void cosaServicePushesReachTheListenerAndItsStrategyIsKept() throws Exception {
        FakeCosa cosa = new FakeCosa();
        // The cosa service is answered through its component; idling the main looper then delivers
        // the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.oplus.cosa",
                "com.oplus.cosa.gamemanagersdk.CosaGameSdkService"), cosa);
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.OPPO_COSA), rec);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success:oppo_cosa", "finished"), rec.events);
        // Until the service pushes a strategy, no strategy is supported.
        assertFalse(VendorBridgeManager.isStrategySupported(VendorStrategy.THERMAL_STATUS));

        String cb = "com.oplus.cosa.gamemanagersdk.ICosaSdkCallback";
        // Four pushes under the callback's own interface token: a strategy, a unique id, a CPU
        // level and an unmapped key.
        push(cosa.events, cb, STRATEGY);
        push(cosa.events, cb, "{\"unique_id\":\"cosa-9\"}");
        push(cosa.events, cb, "{\"cpuLevel\":\"2\"}");
        push(cosa.events, cb, "{\"net_mode\":\"5g\"}");

        // the strategy is kept, not forwarded; the unique id is kept and forwarded
        assertEquals(Arrays.asList("success:oppo_cosa", "finished", "unique_id=cosa-9",
                "temperature_level=2", "raw net_mode=5g"), rec.events);
        // cpuLevel was passed on as temperature_level, and net_mode arrived through the String
        // overload; the strategy push now answers these checks.
        assertTrue(VendorBridgeManager.isStrategySupported(VendorStrategy.THERMAL_STATUS));
        assertTrue(VendorBridgeManager.isStrategySupported(VendorStrategy.NET_OPTIMIZE));
        assertFalse(VendorBridgeManager.isStrategySupported(VendorStrategy.SSP_AI));
        assertTrue(VendorBridgeManager.isSceneSupported(3));
        assertFalse(VendorBridgeManager.isSceneSupported(4));
        assertEquals("cosa-9", VendorBridgeManager.getSystemData(VendorKey.UNIQUE_ID, null));
        // DEVICE_TEMP is asked of the service as a JSON object with device_temp set to the
        // argument, or to an empty string when the argument is null.
        assertEquals("cosa:{\"device_temp\":\"c\"}", VendorBridgeManager.getSystemData(VendorKey.DEVICE_TEMP, "c"));
        assertEquals("cosa:{\"device_temp\":\"\"}", VendorBridgeManager.getSystemData(VendorKey.DEVICE_TEMP, null));
        VendorBridgeManager.updateGameInfo(GameKey.FPS, "60");
        // The first update is the message sent when the bridge connects; FPS follows under key 4
        // as a string.
        assertEquals(Arrays.asList("{\"0\":\"0\"}", "{\"4\":\"60\"}"), cosa.updates);
    }

    @Test
    @Config(shadows = OifaceShadow.class)
    public void oifaceServiceFromServiceManagerConnectsAndCarriesData() throws Exception {
        FakeOiface oiface = new FakeOiface();
        // The shadowed ServiceManager returns this binder for the name "oiface" and defers to
        // Robolectric's default for every other name.
        OifaceShadow.oiface = oiface;
        // No idling is needed, since this service is fetched from ServiceManager rather than
        // bound.
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.OPPO), rec);
        assertEquals(Arrays.asList("success:oppo", "finished"), rec.events);

        // The notifier's cpuLevel follows the two connection events as temperature_level.
        push(oiface.notifier, "com.oppo.oiface.IOIfaceNotifier", "{\"cpuLevel\":\"3\"}");
        assertEquals("temperature_level=3", rec.events.get(2));
        assertEquals("oiface:{\"device_temp\":\"x\"}", VendorBridgeManager.getSystemData(VendorKey.DEVICE_TEMP, "x"));
        assertEquals("oiface:{\"device_temp\":\"\"}", VendorBridgeManager.getSystemData(VendorKey.DEVICE_TEMP, null));
        // dual wifi keys are not asked of oiface
        assertNull(VendorBridgeManager.getSystemData(VendorKey.STA_STATUS, "x"));
        VendorBridgeManager.updateGameInfo(GameKey.SCENE, "2");
        // This bridge sends the scene value as the number 2, where the other services get string
        // values.
        assertEquals(Arrays.asList("{\"0\":\"0\"}", "{\"3\":2}"), oiface.updates);
    }

    @Test
    public void standardBinderServiceIsBoundByItsActionAndCallsBack() throws Exception {
        // The service resolves for the action StandardBinder.ACTION + 2 and answers the bind with
        // this Binder.
        FakeStandardService service = standardServiceV2();
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.STANDARD_BINDER_V2), rec);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success:standard_binder_v2", "finished"), rec.events);
        // The only strategy source here is the STRATEGY string the service returns for code 2.
        assertTrue(VendorBridgeManager.isSceneSupported(3));

        String cb = "com.belmeno.gpa.binder.ISystemCallback";
        // Each push carries a key and a value as two strings; five pushes give only four listener
        // events, and the unmapped fan key arrives raw.
        push(service.callback, cb, "thermal", "2");
        push(service.callback, cb, "low_battery", "15");
        push(service.callback, cb, "input", "50%");
        push(service.callback, cb, "sta_status", "1");
        push(service.callback, cb, "fan", "on");
        assertEquals(Arrays.asList("temperature_level=2", "frequency_signal=1", "sta_status=1", "raw fan=on"),
                rec.events.subList(2, rec.events.size()));

        // Code 3 answers with the int key and the string argument joined by a colon, so this shows
        // DEVICE_TEMP's key and "c" were sent.
        assertEquals(VendorKey.DEVICE_TEMP.getKey() + ":c", VendorBridgeManager.getSystemData(VendorKey.DEVICE_TEMP, "c"));
        // STRATEGY_SUPPORT is answered by code 2.
        assertEquals(STRATEGY, VendorBridgeManager.getSystemData(VendorKey.STRATEGY_SUPPORT, null));
        VendorBridgeManager.updateGameInfo(GameKey.FPS, "60");
        assertEquals(Arrays.asList("{\"0\":\"0\"}", "{\"4\":\"60\"}"), service.updates);
    }

    @Test
    public void bindAnswerAfterTheTimeoutIsNotTaken() throws Exception {
        standardServiceV2();
        GameBoosterManager.setSupportingDevice(Map.of());
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.STANDARD_BINDER_V2,
                VendorBridgeType.XIAOMI), rec);
        // the service has not answered within its second, so the check has gone on to Xiaomi
        assertTrue(rec.finished.await(5, TimeUnit.SECONDS));
        // Idling now delivers the late bind, which must neither replace the XIAOMI bridge nor add
        // events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success:xiaomi", "finished"), rec.events);
        assertEquals(VendorBridgeType.XIAOMI, VendorBridgeManager.getAvailableVendorBridgeType());
    }

    @Test
    public void huaweiGameKitTakesGameDataUnderItsOwnNames() {
        // GameManager now reports support, so the HUAWEI bridge connects.
        GameManager.setSupportingDevice(true);
        VendorBridgeManager.checkAvailableVendorBridge(app, list(VendorBridgeType.HUAWEI), rec);
        assertEquals(Arrays.asList("success:huawei", "finished"), rec.events);

        // scene "3" is playing: the first time it also sends Status 1
        VendorBridgeManager.updateGameInfo(GameKey.SCENE, "3");
        // Repeating scene 3 sends the scene message again but no second Status.
        VendorBridgeManager.updateGameInfo(GameKey.SCENE, "3");
        VendorBridgeManager.updateGameInfo(map(GameKey.FPS_TARGET, "90"));
        // The first message is the connection message, MessageType 10001, and FPS_TARGET goes out
        // renamed to MaxFps.
        assertEquals(Arrays.asList("{\"MessageType\":10001}", "{\"SceneID\":\"3\",\"MessageType\":3}",
                "{\"Status\":1,\"MessageType\":2}", "{\"SceneID\":\"3\",\"MessageType\":3}",
                "{\"MaxFps\":\"90\",\"MessageType\":3}"), GameManager.getGameManager().getGameAppInfo());
        // an unknown scene after playing sends no Status
        VendorBridgeManager.updateGameInfo(GameKey.SCENE, "17");
        List<String> sent = GameManager.getGameManager().getGameAppInfo();
        assertEquals(Arrays.asList("{\"SceneID\":\"17\",\"MessageType\":3}"), sent.subList(5, sent.size()));
        // toBridgeJson renames keys for this bridge type, for example FPS becomes CurrentFps.
        assertEquals("{\"CurrentFps\":\"60\"}", VendorBridgeBase.toBridgeJson(GameKey.FPS.getKey(), "60", VendorBridgeType.HUAWEI));

        // A phone-info report with TempCurLevel 1 reaches the listener as temperature_level=1.
        GameManager.getGameManager().reportPhoneInfo("{\"TempCurLevel\":\"1\"}");
        assertEquals("temperature_level=1", rec.events.get(2));
    }

    @Test
    public void osHelpersReadTheProxyThenSystemProperties() {
        VendorBridgeManager.setProxyUtils(null, os("Redmi", "Xiaomi"));
        // Brand and manufacturer are read from the OS tool first.
        assertTrue(OSUtil.isXiaomi());
        assertFalse(OSUtil.isOppo());
        assertFalse(OSUtil.isHuawei());
        // isHuawei also becomes true from this system property, even with the OS tool's values
        // unchanged.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_14");
        assertTrue(OSUtil.isHuawei());
        // A missing property gives the default passed in.
        assertEquals("none", OSUtil.getSysProperty("ro.vendor.absent", "none"));
        // isCoolpad turns true only once a package with this name is installed.
        assertFalse(OSUtil.isCoolpad(app));
        PackageInfo coolpad = new PackageInfo();
        coolpad.packageName = "com.coolpad.deviceidsupport";
        shadowOf(app.getPackageManager()).installPackage(coolpad);
        assertTrue(OSUtil.isCoolpad(app));
    }

    /**
     * Sets a private static field to null by reflection, clearing the caches and singletons that
     * reset names.
     */
    private static void setStatic(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Registers a service that resolves for the action StandardBinder.ACTION + 2 and answers binds
     * with a new FakeStandardService.
     */
    private FakeStandardService standardServiceV2() throws Exception {
        FakeStandardService service = new FakeStandardService();
        ComponentName name = new ComponentName("com.vendor.gpa", "com.vendor.gpa.StandardService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(StandardBinder.ACTION + 2));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        return service;
    }

    private static ArrayList<VendorBridgeType> list(VendorBridgeType... types) {
        return new ArrayList<>(Arrays.asList(types));
    }

    /**
     * A game-data map keyed by the GameKey's integer key, the form the map overloads take.
     */
    private static HashMap<Integer, String> map(GameKey key, String value) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(key.getKey(), value);
        return map;
    }

    // one call as the vendor's service makes it: code 1 with the callback's token and strings
    private static void push(IBinder callback, String descriptor, String... values) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (String value : values) {
            data.writeString(value);
        }
        // Flags of 0 make this a two-way call; the reply parcel is never read.
        callback.transact(1, data, Parcel.obtain(), 0);
    }

    /**
     * Log tool that marks each line D, P or E by level, so tests can match the level exactly.
     */
    private IVendorBridge.LogTool logTool() {
        return new IVendorBridge.LogTool() {
            public void debug(String msg) { logs.add("D " + msg); }
            public void print(String msg) { logs.add("P " + msg); }
            public void error(String msg) { logs.add("E " + msg); }
        };
    }

    private static IVendorBridge.OSTool os(String brand, String manufacturer) {
        return new IVendorBridge.OSTool() {
            public String getBrand() { return brand; }
            public String getManufacturer() { return manufacturer; }
        };
    }

    /**
     * Turns each listener callback into a string in arrival order; the latch opens on finished, so
     * a test can wait for a check that ends off its own thread.
     */
    static class Rec implements ServerConnectionListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        public void onConnectSuccess(VendorBridgeType type) { events.add("success:" + type.getName()); }
        public void onConnectFail() { events.add("fail"); }
        public void onConnectFinished() { events.add("finished"); finished.countDown(); }
        public void onConnectionBroken() { events.add("broken"); }
        /**
         * VendorKey pushes are recorded as key=value, and string keys get a raw prefix.
         */
        public void onUpdatePhoneInfo(VendorKey key, String data) { events.add(key.getKeyStr() + "=" + data); }
        public void onUpdatePhoneInfo(String key, String data) { events.add("raw " + key + "=" + data); }
    }

    /**
     * With attachInterface on the service descriptor, asInterface returns this object directly; it
     * records updates and answers queries with the property prefixed by "cosa:".
     */
    static class FakeCosa extends ICosaGameSdkService.Stub {
        final List<String> updates = new CopyOnWriteArrayList<>();
        IBinder events;
        FakeCosa() { attachInterface(this, "com.oplus.cosa.gamemanagersdk.ICosaGameSdkService"); }
        public IBinder asBinder() { return this; }
        /**
         * Keeps the callback binder so the test can push events through it.
         */
        public boolean registerListener(IBinder callback) { events = callback; return true; }
        public boolean updateGameInfo(String json) { return updates.add(json); }
        public String queryGameInfo(String property) { return "cosa:" + property; }
        public String getGameInfo() { return "{\"updates\":" + updates.size() + "}"; }
        public void release() { }
        public String getVersion() { return "2.0"; }
    }

    static class FakeOiface extends IOIfaceService.Stub {
        final List<String> updates = new CopyOnWriteArrayList<>();
        IBinder notifier;
        FakeOiface() { attachInterface(this, "com.oppo.oiface.IOIfaceService"); }
        public IBinder asBinder() { return this; }
        /**
         * Keeps the notifier's binder so the test can push through it.
         */
        public void registerNotifier(IOIfaceNotifier callback) { notifier = callback.asBinder(); }
        public void updateGameInfo(String json) { updates.add(json); }
        public String queryInfo(String property) { return "oiface:" + property; }
        public String getServiceInfo() { return "7.0"; }
        public void release() { }
    }

    @Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
    public static class OifaceShadow extends ShadowServiceManager {
        static IBinder oiface;

        @Implementation
        protected static IBinder checkService(String name) {
            return "oiface".equals(name) ? oiface : ShadowServiceManager.checkService(name);
        }
    }

    // the phone maker's standard game binder service, version 2
    static class FakeStandardService extends Binder {
        final List<String> updates = new CopyOnWriteArrayList<>();
        IBinder callback;

        /**
         * enforceInterface rejects any call without the DESCRIPTOR + 2 token. Code 1 answers 0, 2
         * answers STRATEGY, 3 answers the int key and string joined by a colon, 4 records an
         * update and 5 keeps the callback binder; other codes return false.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(StandardBinder.DESCRIPTOR + 2);
            // writeNoException comes before any result, as the AIDL reply layout expects.
            reply.writeNoException();
            switch (code) {
                case 1: reply.writeInt(0); break;
                case 2: reply.writeString(STRATEGY); break;
                case 3: reply.writeString(data.readInt() + ":" + data.readString()); break;
                case 4: updates.add(data.readString()); break;
                case 5: callback = data.readStrongBinder(); break;
                default: return false;
            }
            return true;
        }
    }
}
