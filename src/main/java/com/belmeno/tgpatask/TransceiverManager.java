/*
 * Coordinates an Android network SDK from one singleton: callers init it with an openid or xid
 * plus a host, which seeds base config, logging, reporting, caching and a background fetch of
 * cloud control flags. Those control flags then gate the other entry points: start runs a worker
 * thread that drains a copy-on-write queue of command tasks, startQos and stopQos request or
 * cancel QoS through a server and QosService, and the local monitor pairs QoS with a PingMonitor.
 * The detect methods validate a NetworkInfoParam, spawn a thread that probes each IP through
 * NetworkInfo, then hand results to a NetworkInfoCallback and send a report. Init must come first;
 * most entry points log and return an error code while the app context is unset.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.local.IpInfoQuery;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point works on the single instance from getInstance; the public fields act as
 * shared state read by other classes and by the threads started here, and several of them, such as
 * netaccesstype and rttEventId, are written from those threads outside any lock.
 */
public class TransceiverManager {
    private final String tag = "TGPA";

    // 参数
    public String openid = "";
    /**
     * Holds the same text that getVersion returns, but getVersion reads its own literal rather
     * than this field, so changing one does not change the other.
     */
    public String version = "1.3.4.3";
    public String appid = "";
    public String xid = "";

    // 网络参数
    public String netprottype = "";
    public String netaccesstype = "";

    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;

    public String randomUrl = null;

    //任务队列
    private CopyOnWriteArrayList<TNetCommandTask> taskList = new CopyOnWriteArrayList<TNetCommandTask>();

    /**
     * Epoch milliseconds read by rebuildTaskList to keep rebuilds at least 10 seconds apart; it
     * starts at 0, so the first rebuild is never held back by this check.
     */
    public long lastQueryTaskCloudTime = 0;

    /**
     * Application context set by init or initByXid; initByXid's repeat guard and the "please init
     * first" checks in start and the detect methods test it for null.
     */
    private Context mContext = null;

    //信令管道
    public VmpCallback signalPipeCallback = null;

    //管理线程
    private Thread mThread = null;
    /**
     * Cleared by setTaskConfig and stop and set by start just before the worker thread is created;
     * the worker loop re-reads it before picking each task, so clearing it lets the current task
     * finish and then ends the thread, and volatile makes the write visible to that thread.
     */
    private volatile boolean runningFlag = false;

    //当前SDK所处场景
    public String scene = SceneID.START.getSceneID();

    /*版本信息*/
    private static final int buildnumber = 134;

    /**
     * Created by the first startLocalMonitor call that passes the config check, reused by later
     * calls, and dropped by stopLocalMonitor so the next start builds a new one.
     */
    private PingMonitor pingMonitorInstance = null;

    /**
     * Holds the server host that every URL built here starts from; filled by setTaskConfig from
     * the JSON that init builds out of baseDomain.
     */
    private BaseConfig baseConfig = new BaseConfig();
    // 云控信息
    private ControlConfig controlConfig = new ControlConfig();

    /**
     * Returns the live object, not a copy; its flags are written by parseCloudConfig on the
     * control thread that init starts, so readers may see values from before or after that fetch.
     */
    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    //单例模式
    private static class TaskManagerInstance
    {
        /**
         * Created once by JVM class initialisation when getInstance first touches this holder, so
         * construction needs no lock.
         */
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    public static TransceiverManager getInstance()
    {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * Only sets the default rttDomain, which detectNetDelayInfo resolves when a caller passes no
     * IPs; callers may replace the public field.
     */
    private TransceiverManager()
    {
        rttDomain = "speed-test.example";
    }

    /**
     * Resets the task queue and base config together: clearing runningFlag makes a running worker
     * stop after its current task, the queue is reduced to one AutoInitTask tagged with the
     * current scene, and only then is the JSON parsed into baseConfig. Because both init paths set
     * scene before calling this, the seed task carries the scene of the init path used.
     */
    public synchronized void setTaskConfig(String jsonConfig) {
        runningFlag = false;
        taskList.clear();

        HashMap<String, String> msg = new HashMap<>();
        // Index -1 appends; since the list was just cleared, the seed task is the only entry.
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", msg, scene));

        baseConfig.parseJson(jsonConfig);
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    /**
     * Not synchronized; any AutoInitTask built afterwards, for example by rebuildTaskList or
     * setTaskConfig, reads whatever value was stored here last.
     */
    public void updateScene(String currentScene) {
        scene = currentScene;
    }

    /**
     * The repeat guard tests the stored openid, which starts empty and is set only after the
     * argument checks pass, so a rejected call can be retried; a stored openid of two or more
     * characters ends every later call here at once.
     */
    public synchronized void init(String openid, String baseDomain, Context context) {
        if (this.openid.length() > 1) {
            Log.i(tag, "repeat init,so quit");
            return;
        }

        // A null or empty openid or baseDomain, or a null context, stops the call before any state
        // changes.
        if (context == null || openid == null || baseDomain == null || openid.length() == 0 || baseDomain.length() == 0) {
            Log.e(this.tag, " invalid params");
            return;
        }

        AppUtil.init(context);
        // The field stores the application context, not the caller's Activity or Service, so the
        // singleton's reference outlives no single screen.
        mContext = context.getApplicationContext();
        this.openid = openid;
        this.appid = mContext.getPackageName();
        // Set before setTaskConfig so the seed AutoInitTask is tagged with the main-UI scene
        // rather than the START default.
        scene = SceneID.MAIN_UI.getSceneID();

        // 先自动初始化 BaseConfig
        try {
            // BaseConfig is fed the same JSON shape a caller could pass to setTaskConfig, holding
            // only the host key taken from baseDomain.
            JSONObject initBaseConfig = new JSONObject();
            initBaseConfig.put("host", baseDomain);

            // setTaskConfig is synchronized too; this call re-enters the lock this method already
            // holds, which Java allows.
            setTaskConfig(initBaseConfig.toString());
        } catch (JSONException e) {
            // A JSON error here skips setTaskConfig, leaving the host unset and the queue as it
            // was; the empty-queue check below then seeds the task by itself.
            e.printStackTrace();
        }

        // The debug switch is a file at <external files dir>/TGPA/Log/vmpdebug.log; when
        // LogUtil.checkDebugLogFile accepts it, the log level is raised to VERBOSE, the same
        // effect as enableDebugMode.
        String appExFilesDir = FileUtil.getExFileDir(mContext);
        String logFilePath = String.format("%s/TGPA/Log/%s", appExFilesDir, "vmpdebug.log");
        if (LogUtil.checkDebugLogFile(logFilePath)) {
            Log.d(this.tag, "found log file. logfile path: " + logFilePath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        // Reporting, the task cache and the thread pool are set up before getCloudControl and the
        // init report below, both of which go through ReportBase.
        ReportBase.getInstance().init();

        TaskCacheManager.getInstance().init();

        ThreadPoolManager.getInstance().init();

        initBuglyShareInfo();

        // 初始任务
        if (this.taskList.size() == 0) {
            // Seeds the queue only when it is still empty, which happens when the try block above
            // threw before setTaskConfig ran.
            HashMap<String, String> msg = new HashMap<String, String>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", msg, scene));
        }

        LogUtil.i(this.tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", this.getVersion(), this.getBaseConfig().getHost(), this.xid, openid, this.appid, scene));

        // Starts the asynchronous control fetch and returns at once, so the flags that start, stop
        // and the QoS methods check may not be loaded yet when init returns.
        this.getCloudControl();

        HashMap<String, String> msg = new HashMap<>();
        // The init report tells which path ran: with an xid shorter than 3 characters, such as the
        // default empty string, initMethod is the main-UI scene ID alone; after initByXid has
        // stored an xid, it is the START and main-UI scene IDs joined by a comma.
        if (this.xid.length() < 3) {
            msg.put("initMethod", SceneID.MAIN_UI.getSceneID());
        } else {
            msg.put("initMethod", String.format("%s,%s", SceneID.START.getSceneID(), SceneID.MAIN_UI.getSceneID()));
        }
        ReportBase.report("init", msg);
    }

    public void enableDebugMode() {
        LogUtil.setLevel(Log.VERBOSE);
    }

    /**
     * Entry keyed by an xid instead of an openid; its guard tests mContext, which either init path
     * sets, so it returns at once after any earlier successful init. baseDomain must have at least
     * 3 characters, and openid stays empty on this path.
     */
    public synchronized void initByXid(String tgpaXid, String baseDomain, Context context) {
        if (mContext != null) {
            Log.i(this.tag, "repeat init,so quit ");
            return;
        }

        if (context == null || tgpaXid.length() == 0 || baseDomain == null || baseDomain.length() < 3) {
            Log.e(this.tag, "invalid params");
            return;
        }

        AppUtil.init(context);
        mContext = context.getApplicationContext();
        this.xid = tgpaXid;
        this.appid = mContext.getPackageName();
        // Starts in the START scene, which the seed task and the init report both use.
        scene = SceneID.START.getSceneID();

        // 先自动初始化 BaseConfig
        try {
            JSONObject initBaseConfig = new JSONObject();
            initBaseConfig.put("host", baseDomain);
            setTaskConfig(initBaseConfig.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String appExFilesDir = FileUtil.getExFileDir(mContext);
        String logFilePath = String.format("%s/TGPA/Log/%s", appExFilesDir, "vmpdebug.log");
        if (LogUtil.checkDebugLogFile(logFilePath)) {
            Log.d(this.tag, "found log file. logfile path: " + logFilePath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        ReportBase.getInstance().init();

        TaskCacheManager.getInstance().init();

        ThreadPoolManager.getInstance().init();

        initBuglyShareInfo();

        // 初始任务
        if (this.taskList.size() == 0) {
            HashMap<String, String> msg = new HashMap<String, String>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", msg, scene));
        }

        LogUtil.i(this.tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", this.getVersion(), this.getBaseConfig().getHost(), this.xid, this.openid, this.appid, scene));
        this.getCloudControl();

        HashMap<String, String> msg = new HashMap<String, String>();
        // This path always reports the START scene ID as initMethod.
        msg.put("initMethod", SceneID.START.getSceneID());
        ReportBase.report("init", msg);
    }

    private int getUnExecuteTaskNum()
    {
        int unexecuteTaskNum = 0;
        //获取可执行的数量
        for (TNetCommandTask taskItem : this.taskList) {
            if (taskItem.status == TaskStatus.TODO.getKey()
                    ||  taskItem.status == TaskStatus.DOING.getKey()
                    ||  taskItem.status == TaskStatus.REDO.getKey())
            {
                unexecuteTaskNum++;
            }
        }
        return unexecuteTaskNum;
    }



    //注册回调函数
    public synchronized void registerCallback(VmpCallback call)
    {
        // Stores the default callback used by the one-argument localTaskApi and by the QoS threads
        // to push qosInfo JSON; passing null clears it.
        signalPipeCallback = call;
    }

    private void rebuildTaskList()
    {
        // Replaces a finished queue with a fresh AutoInitTask, and only when three checks pass: no
        // task is pending, the list holds 100 or fewer entries, and at least 10 seconds have
        // passed since lastQueryTaskCloudTime. It runs on the worker thread without taking the
        // instance lock.
        int unexecuteTaskNum = getUnExecuteTaskNum();

        if (unexecuteTaskNum > 0) {
            LogUtil.d(this.tag, String.format(Locale.ENGLISH,"failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return;
        }
        if(this.taskList.size() > 100) {
            LogUtil.d(this.tag, String.format(Locale.ENGLISH, "failed, tasklist size(%d) is too long", this.taskList.size()));
            return;
        }

        final long SAFE_TIME_MS = 10 * 1000;
        long currentTime = System.currentTimeMillis();
        // Example: a last query at 1,000,000 ms and a current time of 1,005,000 ms give a minimum
        // of 1,010,000, which is still ahead, so the rebuild is skipped; from 1,010,000 on it
        // proceeds.
        long minNextQueryTime = this.lastQueryTaskCloudTime + SAFE_TIME_MS;


        if (minNextQueryTime > currentTime) {
            LogUtil.d(this.tag, String.format(Locale.ENGLISH, "failed, query too frequently; last is %d, current is %d, min is %d", this.lastQueryTaskCloudTime, currentTime, SAFE_TIME_MS));
            return;
        }

        HashMap<String, String> msg = new HashMap<String, String>();
        this.taskList.clear();
        this.taskList.add(new AutoInitTask("sdk", 0, "sdk", msg, scene));

        LogUtil.i(this.tag, "success");
    }

    //getVerison
    public String getVersion() {
        // Returns its own literal rather than reading the version field.
        return "1.3.4.3";
    }

    //getVerisonCode
    public int getVersionCode() {
        return buildnumber;
    }


    //停止任务
    public synchronized int stop()
    {
        // Stops the worker only when cloud control reports tasks available; otherwise it returns
        // -1 and leaves runningFlag and the registered listeners untouched. It returns 0 on
        // success, and the exception branch returns 1 before the listeners are unregistered.
        int errcode = 0;
        if (!this.controlConfig.getTaskAvailable()) {
            errcode = -1;
            LogUtil.e(this.tag, "sdkValidable is false");
        }
        else {
            // The worker loop never checks the interrupt status itself; only this flag ends it,
            // once the task in progress returns.
            this.runningFlag = false;
            if (this.mThread == null) {
                LogUtil.e(this.tag, "任务线程并没有被开启");
            }
            else {
                try {
                    if(this.mThread.isAlive())
                    {
                        // interrupt affects blocking calls inside the running task and does not
                        // wait for the thread to end.
                        this.mThread.interrupt();
                        LogUtil.e(this.tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s",this.mThread.isAlive(),this.mThread.isInterrupted()));
                    }
                    else
                    {
                        LogUtil.e(this.tag, "任务线程已经自动退出");
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    LogUtil.e(this.tag, String.format("任务线程终止异常:%s",ex.toString()));
                    errcode = 1;
                    return errcode;
                }
            }
            // Undoes the register calls that start makes.
            BaseStationManager.getInstance().unregister();
            NetworkChangeMonitor.getInstance().unregister();
        }


        return errcode;
    }

    //开始任务
    public synchronized int start()
    {
        // Returns 0 when a worker is running afterwards, whether newly created or already alive;
        // -1 when cloud control disables tasks, when init has not completed or the queue is empty,
        // and also when creating or starting the thread throws.
        int errcode = -1;

        if (!this.controlConfig.getTaskAvailable()) {
            LogUtil.e(this.tag, "releaseTask关闭");
            return errcode;
        }

        if(this.mThread != null)
        {
            LogUtil.e(this.tag,"mThread is not null; mThread.isAlive:"+this.mThread.isAlive());
        }
        else
        {
            LogUtil.e(this.tag,"mThread is null");
        }

        //任务为0，或者是没有
        if (this.taskList.size() == 0 || this.mContext == null || this.openid == null || this.appid == null) {
            errcode = -1;
            LogUtil.e(this.tag, "please init first!");
        }
        else {
            // Location refresh and listener registration happen on every call that passes the
            // checks, even when the worker is already alive.
            LocationUtil.refreshLocation(this.mContext);
            BaseStationManager.getInstance().register();
            NetworkChangeMonitor.getInstance().register();
            try {
                // A dead thread object is replaced and a live one is left running, so repeated
                // start calls, which the lock also serialises, never create a second worker.
                if (this.mThread == null ||!this.mThread.isAlive() ) {
                    // Set before the thread starts so its first loop test sees true.
                    this.runningFlag = true;
                    this.mThread = new Thread(new Runnable() {
                        public void run() {

                            // The rebuild only acts when nothing is pending; otherwise the
                            // existing queue runs as it is.
                            rebuildTaskList();

                            // Each pass scans from the head, handles the first pending task and
                            // breaks to rescan, so tasks run one at a time in list order and a
                            // task inserted at index 0 is picked on the next pass. The loop relies
                            // on the task calls changing the picked task's status; if the status
                            // stays pending, the same task is chosen again.
                            while (runningFlag && (getUnExecuteTaskNum() > 0)) {

                                for (TNetCommandTask taskItem : taskList) {
                                    if (taskItem.status == TaskStatus.TODO.getKey()
                                            || taskItem.status == TaskStatus.DOING.getKey()
                                            || taskItem.status == TaskStatus.REDO.getKey())
                                    {
                                        // A task whose state, execution-count or parameter check
                                        // fails is not executed but is still reported and removed
                                        // from the cache.
                                        if (taskItem.checkState() && taskItem.checkExecuteNum() && taskItem.checkPramaResult()) {
                                            taskItem.executeTask();
                                        }

                                        taskItem.reportResult();

                                        // The cache is keyed by the task ID as a string.
                                        TaskCacheManager.getInstance().delTask(String.valueOf(taskItem.taskID));

                                        // Network type and protocol are refreshed after every task
                                        // so later tasks and startQos see current values.
                                        refreshNetworkInfo();
                                        break;
                                    }
                                }
                            }
                        }
                    },"tranceiverTask");

                    // The handler only logs; the thread still dies, isAlive turns false, and the
                    // next start call builds a new worker.
                    this.mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            LogUtil.e(tag,String.format("任务线程运行出现异常:%s",e.toString()));
                        }
                    });

                    this.mThread.start();
                    LogUtil.e(this.tag, "任务线程已经被开启"+this.mThread.getState().toString());
                }
                errcode = 0;
            }
            catch (Exception ex)
            {
                this.runningFlag = false;
                LogUtil.e(this.tag, String.format("任务线程开启出现异常%s",ex.toString()));
            }
        }

        return errcode;
    }

    public Context getAppContext()
    {
        return mContext;
    }

    //增加任务，index为-1时追加到队尾
    public synchronized void addTaskList(int index, TNetCommandTask taskItem)
    {
        // -1 appends; an index from 0 to the list size inserts there and shifts later entries
        // back; any other negative index is ignored, and an index past the end throws
        // IndexOutOfBoundsException from the list.
        if (index == -1) {
            this.taskList.add(taskItem);
        } else if (index >= 0) {
            this.taskList.add(index, taskItem);
        }
    }


    /**
     * Not synchronized; writes two public fields read by the worker thread, startQos and other
     * classes, and startQos accepts only "4G" or "5G" in netaccesstype.
     */
    public void refreshNetworkInfo() {
        this.netaccesstype = NetUtil.getNetworkState(this.mContext);
        this.netprottype = NetUtil.getNetworkProtocol();
    }



    private void getCloudControl() {
        if (this.mContext == null) {
            return;
        }
        if(this.controlConfig.getSDKAvailable())
        {
            return;
        }
        final String fileDir = FileUtil.getExFileDir(this.mContext);
        final String configFile = String.format("%s/%s", fileDir, "TGPA/.tgpacloud");
        Thread mThreadHttp = new Thread(new Runnable() {
            public void run() {

                try {
                    // 本地存在云控文件时优先读取文件，否则通过http请求云控信息
                    if (FileUtil.checkFileExsits(configFile)) {
                        LogUtil.i(tag, "get gtpacloud by file");
                        String controlRes = FileUtil.getStringFromFile(configFile);
                        parseCloudConfig(controlRes);
                    } else {
                        LogUtil.i(tag, "get tgpacloud by http");

                        HttpUtil httpCliet = new HttpUtil();
                        httpCliet.setmConnectTimeout(3 * 1000);
                        httpCliet.setmReadTimeout(3 * 1000);

                        String packageName = mContext.getPackageName();
                        String manufacturer = Build.MANUFACTURER;
                        String model = ReportBase.getInstance().getModel();
                        String osVersion = Build.VERSION.RELEASE;
                        int sdkInt = Build.VERSION.SDK_INT;
                        String brand = Build.BRAND;
                        // A package lookup failure here throws, and the catch below then leaves
                        // the config unparsed.
                        String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                        String device = Build.DEVICE;
                        String openid = TransceiverManager.this.openid;

                        String controlUrl = String.format("https://%s/%s", getBaseConfig().getHost(), "cloudctrl/cloud_ctrl");
                        String controlReqParams = "sdk_type=task&plat_type=Android&pkg_name=" + packageName + "&manufacturer=" + manufacturer + "&model="
                                + model + "&os_version=" + osVersion + "&os_sdk=" + sdkInt + "&brand=" + brand + "&pkg_version=" + versionName
                                + "&device=" + device + "&open_id=" + openid;
                        // The response string, possibly null, goes straight to parseCloudConfig.
                        String controlRes = httpCliet.postForm(controlUrl, controlReqParams);
                        parseCloudConfig(controlRes);

                    }
                } catch (Exception e) {
                    // Any failure leaves controlConfig as it was, so the feature gates keep the
                    // values they already held.
                    e.printStackTrace();
                }
            }
        },"tranceiverControl");
        mThreadHttp.start();
    }

    /**
     * Parses the control JSON into controlConfig; a null response only logs. A parse failure is
     * caught and the flags are still read afterwards, and when QoS is enabled, QosService's
     * history records are cleared.
     */
    private void parseCloudConfig(String controlRes) {
        //解析控制文件
        if (controlRes != null) {
            LogUtil.i(tag, String.format("controlRes=%s", controlRes));

            try {
                JSONObject controlFileObj = new JSONObject(controlRes);
                if (controlConfig.parseJson(controlFileObj)) {
                    LogUtil.i(tag, "parse control config ok");
                } else {
                    LogUtil.i(tag, "parse control config fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Logs only; the task queue is not touched here.
            if(controlConfig.getTaskAvailable())
            {
                LogUtil.i(tag, "start enq task");
            }

            if(controlConfig.getQosAvailable())
            {
               LogUtil.i(tag, "clear qos record");
               QosService.getInstance().clearHistoryQos();
            }
        } else {
            LogUtil.i(tag, "controlRes is null");
        }
    }

    public void localTaskApi(String data) {
        // Routes local task JSON to the callback stored by registerCallback.
        localTaskApi(data, signalPipeCallback);
    }

    public void localTaskApi(String data, VmpCallback vmpCallback) {
        // With a null callback nothing runs and only an error is logged; otherwise
        // LocalTaskFactory executes the data string.
        if (vmpCallback == null) {
            LogUtil.e(this.tag, "the callback is null, maybe you should register first or ple check the code!");
        } else {
            LocalTaskFactory.start2Execute(data, vmpCallback);
        }
    }


    public int startLocalMonitor(String ip, String extendData, VmpCallback vmpCallback) {
        // Returns ERROR_CONFIG_FUNC_CLOSE when cloud control has the local monitor off. Otherwise
        // it first requests QoS on the same IP, which runs asynchronously and gives up on its own
        // checks with only a log, then starts the ping monitor and returns that monitor's code,
        // not the QoS outcome.
        int errcode = ErrorCode.SUCCESS.getKey();
        if (!controlConfig.getLocalMonitorAvailable()) {
            errcode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            LogUtil.i(tag, "localMonitor功能未打开");
        } else {
            startQos(ip);
            if (pingMonitorInstance == null) {
                pingMonitorInstance = new PingMonitor();
            }

            errcode = pingMonitorInstance.startMonitor(ip, extendData, vmpCallback);
        }
        return errcode;
    }

    public int stopLocalMonitor() {
        // Cancels QoS first, then stops and drops the monitor; with no monitor running it returns
        // ERROR_CONFIG_FUNC_CLOSE, the same code a disabled feature gives on start.
        int errcode = ErrorCode.SUCCESS.getKey();
        stopQos("");
        if (pingMonitorInstance != null) {
            errcode = pingMonitorInstance.stopMonitor();
            pingMonitorInstance = null;
        } else {
            errcode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }


        return errcode;
    }


    public void startQos(final String ip) {
        // Requests network QoS for one IP through the server. The checks here reject an IP shorter
        // than 4 characters, QoS disabled by cloud control, a missing QoS config, an empty qosType
        // and any access type other than 4G or 5G, each by logging and returning. The rest runs on
        // a new thread and ends in signalPipeCallback and a qosInfo report.
        if (ip == null || ip.length() < 4) {
            LogUtil.e(tag, "invalid host");
            return;
        }
        if (!getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(tag, "qosService功能无法开启，qos云控未开启");
            return;
        }
        if (getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i(tag, "qosService功能无法开启，qos配置获取失败");
            return;
        }

        if (getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i(tag, "qosService功能无法开启，qosType为空");
            return;
        }

        // Refreshed first so the 4G/5G test uses the current network.
        getInstance().refreshNetworkInfo();

        if (!(getInstance().netaccesstype.equals("4G") || getInstance().netaccesstype.equals("5G"))) {
            LogUtil.i(tag, "qosService功能无法开启，当前没有使用4G或者5G网络");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                // qosType picks the token step: qCloud refreshes the token and ignores the result,
                // ctcc4G requires the refresh to succeed, cmcc4G skips it, and any other value
                // ends the thread before the server is called.
                switch (qosType) {
                    case "qCloud":
                        QosService.getInstance().refreshSecurityToken();
                        break;
                    case "ctcc4G":
                        if (!QosService.getInstance().refreshSecurityToken()) {
                            LogUtil.i(tag, "qosService功能无法开启，当前没有使用电信4G网络");
                            return;
                        }
                        LogUtil.i(tag, "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                        break;
                    case "cmcc4G":
                        LogUtil.i(tag, "qosService功能开启，qosType:[" + qosType + "]");
                        break;
                    default:
                        LogUtil.i(tag, "qosService功能无法开启，qosType:[" + qosType + "] is incorrect");
                        return;
                }

                // Any earlier QoS record for this IP is cleared before asking for a new one.
                QosService.getInstance().clearQosByIp(ip);

                ArrayList<String> netData = new ArrayList<>();
                HashMap<String, String> qosMsg = new HashMap<String, String>();
                // Optional probe: when detect is on and both frequency and duration are positive,
                // count is duration divided by frequency in integer math, so duration 10000 with
                // frequency 1000 gives 10 probes, while a frequency above the duration gives 0 and
                // no ping. The native ping sends an 18-byte payload, and its result string becomes
                // the only netData entry.
                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() &&
                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 &&
                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                    try {
                        int count = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() /
                                TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if (count > 0) {
                            byte[] data = "123456789012345678".getBytes();
                            String res = NativeManager.getInstance().ping(ip, data, count, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                    TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(res);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(tag, String.format("prepare netData error:%s", e.toString()));
                    }

                }
                ArrayList<String> ips = new ArrayList<>();
                ips.add(ip);

                qosMsg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                qosMsg.put("ip", ips.toString());
                qosMsg.put("netData", netData.toString());
                qosMsg.put("dbm", "");
                qosMsg.put("cid", "");

                QosStrategyReq qosEnqReq = new QosStrategyReq(ips, netData, null);
                HttpUtil qosEnqClient = new HttpUtil();
                qosEnqClient.setmConnectTimeout(10 * 1000);
                qosEnqClient.setmReadTimeout(10 * 1000);

                String urlPath = String.format("https://%s/%s", TransceiverManager.this.getBaseConfig().getHost(), "enq/startQos");
                String qosEnqResp = qosEnqClient.post(urlPath, qosEnqReq.generatePostParam());

                // A null response is reported as ERROR_HTTP_RESP_NULL and no callback is sent.
                if (qosEnqResp == null) {
                    qosMsg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.report("qosInfo", qosMsg);
                    LogUtil.e(tag, "enq qos server response is null");
                    return;
                }
                LogUtil.i(tag, "enq qos server response is " + qosEnqResp);

                int qosDuration = 0;
                String uuid = "";
                String qosTag = "";
                ArrayList<String> referList = new ArrayList<>();
                HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                try {
                    JSONObject respObj = new JSONObject(qosEnqResp);
                    // Only a response with code 0 and a data object is read; any other leaves
                    // uuid, tag, duration and both collections empty, so addQosInfo is skipped
                    // below while the callback and report still go out.
                    if (respObj.has("code") && respObj.getInt("code") == 0 && respObj.has("data")) {
                        uuid = respObj.getJSONObject("data").getString("uuid");
                        qosTag = respObj.getJSONObject("data").getString("tag");
                        qosDuration = respObj.getJSONObject("data").getInt("qosDuration");
                        // Out-of-range durations are forced to one hour: 0 or 7200 become 3600,
                        // while 120 stays 120.
                        if (qosDuration > 3600 || qosDuration < 1) {
                            qosDuration = 3600;
                        }

                        // Only IPv4 entries of referIp are kept, and they are used only in the
                        // report.
                        JSONArray referIp = respObj.getJSONObject("data").getJSONArray("referIp");
                        for (int i = 0; i < referIp.length(); i++) {
                            String ipItem = referIp.getString(i);
                            if (NetUtil.isIPv4(ipItem)) {
                                referList.add(ipItem);
                            }
                        }

                        // Each key is an IP mapped to an instance ID; an entry getString rejects
                        // is logged and skipped without failing the rest.
                        JSONObject qosIpInstance = respObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                        Iterator<String> iterator = qosIpInstance.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                String instanceId = qosIpInstance.getString(key);
                                qosIpInstanceIdMap.put(key, instanceId);
                            } catch (JSONException e) {
                                //非正常类型无法解析
                                LogUtil.e(tag, String.format("parse qosIpInstanceMap failed:%s", e.toString()));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing field inside data, such as uuid, tag, qosDuration, referIp or
                    // qosIpInstanceIdMap, lands here, reports ERROR_HTTP_RESP_INVALID and ends the
                    // thread without a callback.
                    e.printStackTrace();
                    LogUtil.i(tag, String.format("parse qos server response failed:%s", e.toString()));
                    qosMsg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                    ReportBase.report("qosInfo", qosMsg);
                    return;
                }
                qosMsg.put("qosUuid", uuid);
                QosService.getInstance().setQosEventId(ip, uuid);
                QosService.getInstance().setQosEventTag(qosTag);
                qosMsg.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                qosMsg.put("qosDuration", String.valueOf(qosDuration));
                qosMsg.put("qosReferIp", referList.toString());
                qosMsg.put("qosTag", qosTag);

                // The callback payload starts with a zero start time and an empty duration; only
                // when addQosInfo returns at least one IP are they replaced with the current epoch
                // seconds and the granted duration. qosState comes from QosService.isQosByDevice
                // at each write.
                JSONObject jsonData = new JSONObject();
                JSONObject detailData = new JSONObject();
                try {
                    detailData.put("qosState", QosService.getInstance().isQosByDevice());
                    detailData.put("qosStartUnixTimestamp", 0);
                    detailData.put("qosDuration", "");
                    detailData.put("qosTag", qosTag);
                    detailData.put("qosUuid", uuid);
                    jsonData.put("qosInfo", detailData);
                    if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                        ArrayList<String> addRes = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                        if (addRes != null) {
                            qosMsg.put("qosRes", addRes.toString());
                        }
                        if (addRes == null || addRes.size() < 1) {
                            LogUtil.i(tag, "none ip has been qos");
                        } else {
                            detailData.put("qosState", QosService.getInstance().isQosByDevice());
                            detailData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                            detailData.put("qosDuration", qosDuration);
                            jsonData.put("qosInfo", detailData);

                            // A single returned IP equal to the requested one, ignoring case, only
                            // adds a log line.
                            if (addRes.size() == 1 && addRes.get(0).compareToIgnoreCase(ip) == 0) {
                                LogUtil.i(tag, "qosed ip has been monitored");
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i(tag, "Exception:" + e.toString());
                }
                // Read when the thread reaches this point, so a callback registered after startQos
                // was called is still used.
                if (signalPipeCallback != null) {
                    signalPipeCallback.notifySystemInfo(jsonData.toString());
                }
                // Every path reaching this point reports SUCCESS, including when no IP was granted
                // QoS.
                qosMsg.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                ReportBase.report("qosInfo", qosMsg);
            }
        }).start();

    }

    public void stopQos(String ip) {
        // Returns at once when cloud control has QoS off. Otherwise a new thread cancels every QoS
        // record through cancelQosAll and, if a callback is registered, sends a qosInfo payload
        // with zero start time and duration and an empty tag and uuid.
        if (!getInstance().getControlConfig().getQosAvailable()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                QosService.getInstance().cancelQosAll();
                if (signalPipeCallback != null) {
                    JSONObject jsonData = new JSONObject();
                    JSONObject detailData = new JSONObject();
                    try {
                        detailData.put("qosState", QosService.getInstance().isQosByDevice());
                        detailData.put("qosStartUnixTimestamp", 0);
                        detailData.put("qosDuration", 0);
                        detailData.put("qosTag", "");
                        detailData.put("qosUuid", "");
                        jsonData.put("qosInfo", detailData);

                        signalPipeCallback.notifySystemInfo(jsonData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(tag, "Exception:" + e.toString());
                    }
                }

            }
        }).start();
    }

    public void queryIpInfo(String ip, VmpCallback queryIpInfoCallBack) {
        // A new IpInfoQuery is made per call, and the result goes only to the given callback.
        IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip, queryIpInfoCallBack);

    }

    /**
     * Domain resolved by detectNetDelayInfo when the caller supplies no IPs; a value shorter than
     * 5 characters makes that path return ERROR_DATA_INIT_INVALID.
     */
    public String rttDomain = null;
    /**
     * Written by each detection thread with the session ID it runs under, so it holds the ID of
     * whichever thread wrote last.
     */
    public String rttEventId = "";
    /**
     * Reset to false at each detectNetDelayInfo call and polled by its probe loop on every 20 ms
     * pass.
     */
    private boolean isDetectDelayCancelFlag = false;

    //获取延迟
    public int detectNetDelayInfo(
            final NetworkInfoParam rawNetworkInfoParam,
            final NetworkInfoCallback networkInfoCallback
    ) {
        // Measures delay to up to 50 IPs; the return value covers only validation, since the
        // measurement runs on a new thread afterwards. It returns ERROR_DATA_INIT_INVALID before
        // init or when there are no IPs and no usable rttDomain, ERROR_DATA_DNS_PARSE when
        // resolution throws, and ERROR_PARAM_TASK_INVALID when a range check fails.
        int errCode = ErrorCode.SUCCESS.getKey();
        if (mContext == null) {
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]please init first");
            errCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return errCode;
        }


        LogUtil.i(this.tag, String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));

        ArrayList<String> ips = new ArrayList<>();
        // Caller IPs win; a null or empty list falls back to resolving rttDomain, and getAllByName
        // can return IPv6 as well as IPv4 addresses.
        if (rawNetworkInfoParam.getIps() != null && rawNetworkInfoParam.getIps().size() != 0) {
            ips = rawNetworkInfoParam.getIps();
        }
        /*未传入ip时，解析rttDomain获取ip*/
        else {
            LogUtil.i(this.tag, "[TransceiverManager.detectNetDelayInfo]use inner url to start detect");
            if (rttDomain == null || rttDomain.length() < 5) {
                errCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
                LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]please set rttDomain first");

                return errCode;
            }
            try {
                LogUtil.i(this.tag, String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s", rttDomain));

                InetAddress[] allIps = InetAddress.getAllByName(rttDomain);
                if (allIps != null) {
                    LogUtil.i(this.tag, String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d", allIps.length));
                    for (InetAddress ip : allIps) {
                        ips.add(ip.getHostAddress());
                    }
                } else {
                    LogUtil.i(this.tag, "[TransceiverManager.detectNetDelayInfo]getAllByName size is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                return errCode;
            }
        }
        // A fresh param is built from the raw one, carrying the IP list chosen above.
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam
                .Builder()
                .count(rawNetworkInfoParam.getCount())
                .size(rawNetworkInfoParam.getSize())
                .sotimeout(rawNetworkInfoParam.getSotimeout())
                .waittime(rawNetworkInfoParam.getWaittime())
                .localSessionId(rawNetworkInfoParam.getLocalSessionId())
                .duration(rawNetworkInfoParam.getDuration())
                .ips(ips)
                .build();

        // Accepted ranges, all inclusive: 1 to 50 IPs, size 32 to 1000, count 0 to 20000, waittime
        // 2000 to 100000 and sotimeout 1 to 1500, checked in that order so the first failure
        // decides the log line.
        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50");
            return errCode;
        }

        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000");
            return errCode;
        }

        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return errCode;
        }

        if (networkInfoParam.getWaittime() > 100 * 1000 || networkInfoParam.getWaittime() < 2000) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return errCode;
        }

        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return errCode;
        }

        this.isDetectDelayCancelFlag = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "detect";
                HashMap<String, String> reportData = new HashMap<String, String>();
                String rttEventId = networkInfoParam.getLocalSessionId();
                // Publishes this run's session ID on the shared field.
                getInstance().rttEventId = rttEventId;

                reportData.put("event_id", rttEventId);
                reportData.put("event_type", name);
                reportData.put("client_type", "INET4");
                reportData.put("client_iptype", "4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(networkInfoParam.getSize()));
                reportData.put("count", String.valueOf(networkInfoParam.getCount()));
                reportData.put("duration", String.valueOf(networkInfoParam.getDuration()));
                reportData.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                reportData.put("method", "udp");
                // method reports icmp when NetworkInfo.icmpAvailable is set;
                // detectDelayAndPkgLossInfo sets that static flag to true.
                if (NetworkInfo.icmpAvailable) {
                    reportData.put("method", "icmp");
                }

                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<NetworkInfo>();
                ArrayList<String> ipsResultList = new ArrayList<>();
                StringBuilder detail = new StringBuilder();
                long taskStart = System.currentTimeMillis();
                int errorCode = ErrorCode.SUCCESS.getKey();
                try {
                    // Each IP gets its own NetworkInfo whose probing is started here; the loop
                    // below then polls them together.
                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo temp = new NetworkInfo(ip,
                                networkInfoParam.getSize(),
                                networkInfoParam.getCount(),
                                networkInfoParam.getDuration(),
                                networkInfoParam.getSotimeout());
                        temp.startDelayDetect();
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]startDetect " + ip);
                        ipsTaskList.add(temp);
                    }

                    // Polls every 20 ms with a pass cap of count × 100, so count 10 gives 1000
                    // passes, about 20 seconds of sleeping; count 0 skips polling, and the
                    // callback gets the probes in whatever state they have.
                    for (int i = 0; i < networkInfoParam.getCount() * 100; i++) {
                        if (isDetectDelayCancelFlag) {
                            LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                            for (NetworkInfo item : ipsTaskList) {
                                LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            return;
                        }
                        long cunrrentTime = System.currentTimeMillis();
                        // Stops 200 ms before waittime: with waittime 5000, probes are stopped and
                        // polling ends once 4800 ms have elapsed.
                        if (cunrrentTime - taskStart + 200 >= networkInfoParam.getWaittime()) {
                            for (NetworkInfo item : ipsTaskList) {
                                LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task");
                            break;
                        }
                        // Counts finished probes from the head and stops at the first unfinished
                        // one, so doneCount equals the list size only when every probe has
                        // finished.
                        int doneCount = 0;
                        for (NetworkInfo item : ipsTaskList) {
                            if (item.isFinishDetect()) {
                                doneCount++;
                            } else {
                                break;
                            }
                        }
                        if (doneCount == ipsTaskList.size()) {
                            break;
                        }
                        SystemClock.sleep(20);
                    }
                    // A cancel seen after polling returns without callback or report.
                    if (isDetectDelayCancelFlag) {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                        return;
                    }
                    if (networkInfoCallback != null) {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(ipsTaskList);
                    } else {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] no callback");
                    }
                    // Results and details are collected in IP order; client_addr takes the client
                    // IP of the last probe whose value is longer than 7 characters.
                    for (NetworkInfo item : ipsTaskList) {
                        ipsResultList.add(item.generateResult());
                        if (item.getClientIp().length() > 7) {
                            reportData.put("client_addr", item.getClientIp());
                        }
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] client_addr:" + item.getClientIp());
                        detail.append(item.generateDetail());
                    }
                } catch (Exception e) {
                    // An exception while starting, polling or collecting sets
                    // ERROR_STATUS_UNSUPPORT; the report is still sent with whatever results were
                    // gathered before it.
                    errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }

                long taskEnd = System.currentTimeMillis();
                try {
                    // Base-station, wifi and location fields are sent empty in this report.
                    reportData.put("cid", "");
                    reportData.put("dbm", "");
                    reportData.put("wifi", "");
                    reportData.put("lbs", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reportData.put("detail", detail.toString());
                reportData.put("result", ipsResultList.toString());
                reportData.put("event_code", String.valueOf(errorCode));
                reportData.put("event_total_time", String.valueOf(taskEnd - taskStart));
                LogUtil.i("ENQSDK", String.format("[detectNetDelayInfo]detectResult:%s", reportData.toString()));
                // One "detect" report per run, with the total time in milliseconds measured from
                // just before the probes started.
                ReportBase.report(name, reportData);
            }
        }).start();

        return errCode;
    }

    public int detectDelayAndPkgLossInfo(
            final NetworkInfoParam rawNetworkInfoParam,
            final NetworkInfoCallback networkInfoCallback
    ) {
        // Measures delay together with packet loss. It uses only caller-supplied IPs, with no
        // rttDomain fallback and no waittime limit, and applies the same IP, size, count and
        // sotimeout ranges as detectNetDelayInfo.
        int errCode = ErrorCode.SUCCESS.getKey();
        if (mContext == null) {
            LogUtil.e(this.tag, "[TransceiverManager.detectDelayAndPkgLossInfo]please init first");
            errCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return errCode;
        }


        LogUtil.i(this.tag, String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));

        final NetworkInfoParam networkInfoParam = new NetworkInfoParam
                .Builder()
                .count(rawNetworkInfoParam.getCount())
                .size(rawNetworkInfoParam.getSize())
                .sotimeout(rawNetworkInfoParam.getSotimeout())
                .waittime(rawNetworkInfoParam.getWaittime())
                .localSessionId(rawNetworkInfoParam.getLocalSessionId())
                .duration(rawNetworkInfoParam.getDuration())
                .ips(rawNetworkInfoParam.getIps())
                .build();

        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50");
            return errCode;
        }

        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000");
            return errCode;
        }

        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return errCode;
        }

        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return errCode;
        }

        // These static NetworkInfo flags are set and not reset here, so they also hold when
        // detectNetDelayInfo runs later.
        NetworkInfo.icmpAvailable = true;
        NetworkInfo.lossDetectAvailable = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "detect";
                HashMap<String, String> reportData = new HashMap<String, String>();
                String rttEventId = networkInfoParam.getLocalSessionId();
                getInstance().rttEventId = rttEventId;

                reportData.put("event_id", rttEventId);
                reportData.put("event_type", name);
                reportData.put("client_type", "INET4");
                reportData.put("client_iptype", "4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(networkInfoParam.getSize()));
                reportData.put("count", String.valueOf(networkInfoParam.getCount()));
                reportData.put("duration", String.valueOf(networkInfoParam.getDuration()));
                reportData.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                reportData.put("method", "udp");
                if (NetworkInfo.icmpAvailable) {
                    reportData.put("method", "icmp");
                }

                ArrayList<NetworkInfo> ipsTaskList = new ArrayList<NetworkInfo>();

                long taskStart = System.currentTimeMillis();
                int errorCode = ErrorCode.SUCCESS.getKey();
                try {
                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo temp = new NetworkInfo(ip,
                                networkInfoParam.getSize(),
                                networkInfoParam.getCount(),
                                networkInfoParam.getDuration(),
                                networkInfoParam.getSotimeout());
                        temp.startDelayDetect();
                        LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]startDetect " + ip);
                        ipsTaskList.add(temp);
                    }

                    // Polls every 20 ms up to count × 1000 passes, so count 10 gives 10000 passes,
                    // about 200 seconds of sleeping; there is no cancel check and no other time
                    // limit.
                    for (int i = 0; i < networkInfoParam.getCount() * 1000; i++) {
                        int doneCount = 0;
                        for (NetworkInfo item : ipsTaskList) {
                            if (item.isFinishDetect()) {
                                doneCount++;
                            } else {
                                break;
                            }
                        }
                        if (doneCount == ipsTaskList.size()) {
                            break;
                        }
                        SystemClock.sleep(20);
                    }

                    if (networkInfoCallback != null) {
                        LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(ipsTaskList);
                    } else {
                        LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] no callback");
                    }

                } catch (Exception e) {
                    errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }

                long taskEnd = System.currentTimeMillis();
                try {
                    // Unlike detectNetDelayInfo, this report fills cid and dbm from
                    // BaseStationManager; a failure there is caught and leaves both keys unset.
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");

                    reportData.put("cid", cid);
                    reportData.put("dbm", dbm);
                    reportData.put("wifi", "");
                    reportData.put("lbs", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Detail and result stay empty; per-IP data reach the caller only through the
                // callback.
                reportData.put("detail", "");
                reportData.put("result", "");
                reportData.put("event_code", String.valueOf(errorCode));
                reportData.put("event_total_time", String.valueOf(taskEnd - taskStart));
                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s", reportData.toString()));
                ReportBase.report(name, reportData);
            }
        }).start();

        return errCode;
    }

    //写入bugly共享信息
    private void initBuglyShareInfo() {
        // Writes the SDK version string under a fixed key into a private SharedPreferences file on
        // its own thread, so init does not wait on the preferences load; apply then writes the
        // edit to disk asynchronously.
        if (getAppContext() == null) {
            LogUtil.i(tag, "please init first");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SharedPreferences settings = getAppContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("YOUR_BUGLY_APP_ID", TransceiverManager.getInstance().getVersion());
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }
            }
        },"transceiverBuglyShared").start();

    }

    public int detectBandwidthInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        // Measures bandwidth to exactly one IP over duration milliseconds, from 1 to 30000; the
        // return value covers only these checks. The thread starts the measurement, sleeps
        // duration + 50 ms, stops it, waits another 50 ms and then reads the average, so duration
        // 2000 gives about 2.1 seconds of sleeping.
        int errCode = ErrorCode.SUCCESS.getKey();
        if (mContext == null) {
            LogUtil.e(this.tag, "[TransceiverManager.detectNetBandwidthInfo]please init first");
            errCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return errCode;
        }

        if (networkInfoParam.getIps().size() != 1) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return errCode;
        }

        if (networkInfoParam.getDuration() > 30 * 1000 || networkInfoParam.getDuration() < 1) {
            errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e(this.tag, "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");
            return errCode;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "detect";
                HashMap<String, String> reportData = new HashMap<String, String>();
                // event_id comes from CosSigUtil.getUUID rather than a caller session ID, and
                // rttEventId is not updated.
                reportData.put("event_id", CosSigUtil.getUUID());
                reportData.put("event_type", name);
                reportData.put("client_type", "INET4");
                reportData.put("client_iptype", "4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(networkInfoParam.getSize()));
                reportData.put("count", String.valueOf(networkInfoParam.getCount()));
                reportData.put("duration", String.valueOf(networkInfoParam.getDuration()));
                reportData.put("method", "http");

                long taskStart = System.currentTimeMillis();
                int errorCode = ErrorCode.SUCCESS.getKey();

                // The callback JSON has the form
                // {"result":true,"message":"OK","data":{"bandwidth":x}}; it is built before
                // measuring so a failure still sends it, with result false, the exception text as
                // message and bandwidth left at 0.0 unless already set.
                JSONObject callbackResult = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    callbackResult.put("result", true);
                    callbackResult.put("message", "OK");
                    data.put("bandwidth", 0.0);
                    callbackResult.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]generate callbackResult error:" + e.toString());
                }

                try {
                    NetworkInfo networkInfo = new NetworkInfo(networkInfoParam.getIps().get(0),
                            networkInfoParam.getSize(),
                            networkInfoParam.getCount(),
                            networkInfoParam.getDuration(),
                            networkInfoParam.getSotimeout());
                    LogUtil.i(tag, String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s", networkInfo.getIp()));
                    networkInfo.startBandwidthDetect();
                    SystemClock.sleep(networkInfoParam.getDuration() + 50);
                    networkInfo.stopBandwidthDetect();
                    SystemClock.sleep(50);
                    LogUtil.i(tag, String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s", networkInfo.getIp()));

                    data.put("bandwidth", networkInfo.getAvgBandwidth());
                    reportData.put("detail", String.valueOf(networkInfo.getAvgBandwidth()));
                    reportData.put("result", String.valueOf(networkInfo.getAvgBandwidth()));
                } catch (Exception e) {
                    errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + e.toString());
                    try {
                        callbackResult.put("result", false);
                        callbackResult.put("message", "detect error:" + e.toString());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }

                // The callback is notified before the report is sent; with a null callback only
                // the IP list is logged.
                if (networkInfoCallback != null) {
                    networkInfoCallback.notifyBandwidth(callbackResult.toString());
                } else {
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:" + networkInfoParam.getIps().toString());
                }

                long taskEnd = System.currentTimeMillis();
                reportData.put("event_code", String.valueOf(errorCode));
                reportData.put("event_total_time", String.valueOf(taskEnd - taskStart));

                ReportBase.report(name, reportData);
            }
        }).start();

        return errCode;
    }


}
