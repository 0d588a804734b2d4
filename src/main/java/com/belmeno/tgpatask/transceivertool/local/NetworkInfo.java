/*
 * Measures network quality to one host: round-trip delay and packet loss over UDP or a native ICMP
 * ping, a UDP rate test and an HTTP download bandwidth test. Each test runs on its own background
 * thread. A start method launches it, and the matching stop method clears a run flag that the
 * loops poll and interrupts the thread. Results build up in shared fields (the delay list, the
 * loss counters, and the rate and bandwidth totals), which the getters and the result strings
 * read. Delay results are complete only once isFinishDetect returns true. The public static
 * icmpAvailable and lossDetectAvailable flags choose ICMP or UDP probing, and whether loss is
 * measured at all.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {
    
    /**
     * Host name or address to probe; every start method resolves it on its worker thread into
     * _realIp, which is what the probes actually target.
     */
    private String _ip = "";
    /**
     * Length of the rate request datagram; its low 16 bits are also written into the first two
     * bytes of that request.
     */
    private int _size = 32;
    /**
     * Number of delay probes, and the number of packets sent in the loss test.
     */
    private int _count = 16;
    /**
     * Rate and bandwidth measurement window in ms; it is also the receive timeout of the rate
     * socket and is written into the rate request.
     */
    private int _duration = 500;
    /**
     * Receive timeout in ms for each delay probe and loss socket, also handed to the native ping.
     */
    private int _sotimeout = 200;

    /**
     * Filled in probe order, one entry per probe; generateDetail prints the whole list.
     */
    private ArrayList<Integer> _delayList = new ArrayList<>();
    /**
     * Set true when the whole delay run (probes plus loss test) has returned; read through
     * isFinishDetect.
     */
    public boolean _delayDetectMainThreadFlag = false;
    public boolean _udpDetectLossThreadSendFlag = false;
    public boolean _udpDetectLossThreadRecvFlag = false;

    private String _clientIp = "";
    private String _realIp = "";
    /**
     * Loss counters read by getAvgLoss; the UDP path increments them from SendPkg and ReceivePkg,
     * while the ICMP path sets the send count to _count and counts non-negative ping entries.
     */
    private long detectSendNum = 0;
    private long detectRecvNum = 0;
    /**
     * Stay -1 until a rate or bandwidth run stores its result.
     */
    private long _rate = -1;
    private long _bandwidth = -1;

    /**
     * Updated on every packet inside the window rather than at the end, so a stopped run still
     * leaves the totals seen so far.
     */
    private long rateTotalNum = 0;
    private long rateTotalTime = 0;
    private long bandwidthTotalNum = 0;
    private long bandwidthTotalTime = 0;

    /**
     * Run flags polled by the test loops; each start method sets its flag true and each stop
     * method sets it false.
     */
    private boolean delayCanRunable = true;
    private boolean rateCanRunable = true;
    private boolean bandwidthCanRunable = true;

    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    private final int RATEPORT = 41000;
    private final int UDPPORT = 40000;
    /**
     * Pause in ms between loss packets, also passed to the native ping as its interval.
     */
    private final int sendPkgInterval = 5;
    /**
     * Extra ms the loss receiver keeps listening after the last packet is expected to have been
     * sent.
     */
    private final int receiveWaitTime = 3000;

    /**
     * Fixed payload carried by every delay and loss probe, on both the UDP and the ICMP path.
     */
    private byte[] contentBytes = new byte[] { 0x09, 0x00, 0x09, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x50, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x86, 0x47, (byte) 0xF3, 0x13 };
    /**
     * When true, delay and loss probes go through NativeManager.ping instead of UDP sockets.
     */
    public static boolean icmpAvailable = false;
    /**
     * When false the loss phase is skipped, detectSendNum stays 0 and getAvgLoss therefore returns
     * -1.
     */
    public static boolean lossDetectAvailable = false;
    
    /**
     * Only stores the settings; nothing is sent until a start method runs.
     */
    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration = duration;
        _sotimeout = sotimeout;
    }
    
    public String getIp() {
        return _ip;
    }
    
    public String getRealIp() {
        return _realIp;
    }
    
    public String getClientIp() {
        return _clientIp;
    }
    
    public float getAvgDelay() {
        int tmpTotal = 0;
        int number = 0;
        // Negative entries (-1 for a failed probe, -10 for an ICMP error) are left out of the
        // average. If no probe succeeded, the result is -1.
        for (int delay : _delayList) {
            if (delay >= 0) {
                tmpTotal += delay; 
                ++number;
            }
        }

        if (0 == number) {
            return -1;
        }

        if (number > 0) {
            // Example: entries [20, -1, 30] give 50 / 2 = 25.0.
            return (float)tmpTotal / number; 
        }
        return -1;
    }
    
    public float getAvgLoss() {
        // Fraction of sent packets not received, e.g. 16 sent and 12 received give 4 / 16 = 0.25;
        // it returns -1 when nothing was sent or more was counted as received than sent.
        if (detectSendNum > 0 && detectSendNum >= detectRecvNum) {
            return ((float)(detectSendNum - detectRecvNum)) / detectSendNum;
        }
        
        LogUtil.i("TGPA", String.format("[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d", detectSendNum, detectRecvNum));
        return -1;
    }
    
    public float getAvgBandwidth() {

        if (bandwidthTotalTime > 0) {
            // Bytes become kilobits (times 8, divided by 1024) and then a per-second rate over the
            // elapsed ms, e.g. 256000 bytes over 1000 ms give 2000 kbit/s.
            return ((float)bandwidthTotalNum * 8 / (0x01 << 10)) *1000/ bandwidthTotalTime;
        }

        LogUtil.i("TGPA", String.format("[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d", bandwidthTotalNum, bandwidthTotalTime));
        return -1;

    }
    
    /**
     * Kept so stopDelayDetect can interrupt the running worker.
     */
    private Thread _detectNetThread;

    /**
     * Each call creates a new worker thread, but all workers write the same result fields, so
     * overlapping runs share counters and the delay list.
     */
    public void startDelayDetect() {
        String threadName = String.format("transceiverDetectNetThread_%s", _ip);
        delayCanRunable = true;
        _detectNetThread = new Thread(
            new Runnable() {
                public void run() {
                    
                    LogUtil.i("TGPA", "[NetworkInfo.startDelayDetect] detect speedSvr start");

                    // set realip
                    try {
                        // Resolution happens on the worker because a DNS lookup can block. On
                        // failure the thread returns before resetting _delayDetectMainThreadFlag,
                        // so isFinishDetect keeps its previous value (false for a new instance).
                        InetAddress realIp = InetAddress.getByName(_ip);
                        String realIpStr = realIp.getHostAddress();
                        _realIp = realIpStr;
                    } catch (Exception e) {
                        LogUtil.i("TGPA", String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip, e.toString()));
                        return;
                    }

                    _delayDetectMainThreadFlag = false;
                    // Cleared before each run so that counts from an earlier run are not carried
                    // over.
                    _delayList.clear();
                    detectSendNum = 0;
                    detectRecvNum = 0;
                    // The return value is ignored; results are read afterwards from _delayList and
                    // the loss counters.
                    udpDetectDelay(_realIp, _size);
                    _delayDetectMainThreadFlag = true;

                    LogUtil.i("TGPA", "[NetworkInfo.startDelayDetect] detect speedSvr end");
                }
            },
            threadName
        );
        
        _detectNetThread.start();
    }
    
    public void stopDelayDetect() {
        // Clearing the flag makes udpDetectDelay, SendPkg and ReceivePkg return at their next
        // check; the interrupt wakes any sleep in progress.
        delayCanRunable = false;
        if (_detectNetThread != null && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }
    }
    
    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }
    
    /**
     * Delay is printed with two decimals and loss with four, so a failed measurement shows as
     * -1.00 or -1.0000.
     */
    public String generateResult() {
        return String.format("%s %s %.2f %.4f", _ip, _realIp, getAvgDelay(), getAvgLoss());
    }

    public String generateDetail() {
        // The list prints through ArrayList.toString, e.g. [20, -1, 30].
        return String.format("%s %s %s %s;", _ip, _realIp, _clientIp, _delayList);
    }

    /**
     * Runs _count sequential delay probes, then, if enabled, one loss test. It returns -1 when a
     * stop is seen and 0 otherwise, even if every probe failed.
     */
    private long udpDetectDelay(String ip, int size) {
        DatagramSocket udpSocketDelay = null;
        byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
        SocketAddress svrSocketDelay = new InetSocketAddress(ip, UDPPORT);
        DatagramPacket udpReceiveData;

        for (int i = 0; i < _count; ++i) {
            try {

                if (!delayCanRunable) {
                    LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                    return -1;
                }

                if(icmpAvailable) {
                    // Sends a single ICMP packet. A reply such as "23.7;" has its ';' removed and
                    // is cut at the '.', giving 23, so fractional ms are truncated.
                    String detectDelayResult = NativeManager.getInstance().ping(ip, contentBytes, 1, sendPkgInterval, _sotimeout);
                    if(detectDelayResult != null && detectDelayResult.contains(";") && detectDelayResult.contains(".")){
                         _delayList.add(Integer.parseInt((detectDelayResult.replaceAll(";","").split("\\."))[0]));
                    }else if(detectDelayResult != null && detectDelayResult.contains("-10")){
                        _delayList.add(-10);
                    }else{
                        _delayList.add(-1);
                    }
                    // Skips the UDP probe; on this path udpSocketDelay is still null, so the
                    // finally block closes nothing.
                    continue;
                }
                
                // Each probe gets its own socket, closed after it. A reply that does not arrive
                // within _sotimeout throws, and the probe is recorded as -1.
                udpSocketDelay = new DatagramSocket();
                udpSocketDelay.setSoTimeout(_sotimeout);
                if (!udpSocketDelay.isConnected()) {
                    udpSocketDelay.connect(svrSocketDelay);
                }
                
                udpSocketDelay.send(udpSendData);
                // The clock starts after send returns, and the blocking receive then accounts for
                // the measured time, in whole ms.
                long delaySendTime = System.currentTimeMillis();
                udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                udpSocketDelay.receive(udpReceiveData);
                
                // Any datagram arriving on the connected socket within the timeout is taken as the
                // reply.
                int delay = (int)(System.currentTimeMillis() - delaySendTime);

                _delayList.add(delay);

            } catch (Exception e) {
                _delayList.add(-1);
                LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
            } finally {
                if (udpSocketDelay != null) {
                    udpSocketDelay.close();
                }
            }
        }
        // The loss phase needs at least one probe and lossDetectAvailable set.
        if (_count > 0 && lossDetectAvailable) {

            if(icmpAvailable) {
                // One native call sends all _count packets; detectSendNum becomes _count whatever
                // the outcome.
                String lossDetectRes = NativeManager.getInstance().ping(ip, contentBytes, _count, sendPkgInterval, _sotimeout);
                detectSendNum = _count;
                if (lossDetectRes != null && lossDetectRes.contains(";") && lossDetectRes.contains(".")) {
                    // Drops the last character and splits on ';', counting every non-negative
                    // value as received. For example, "12.0;-1;15.3;" gives three entries and two
                    // receipts.
                    String[] lossResArr = lossDetectRes.substring(0, (lossDetectRes.length() - 1)).split(";");
                    for (String lossRes : lossResArr) {
                        if(Float.parseFloat(lossRes) >= 0) {
                            ++detectRecvNum;
                        }
                    }
                } else if (lossDetectRes != null && lossDetectRes.contains("-10")) {
                    LogUtil.e("TGPA","[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                } else {
                    LogUtil.e("TGPA","[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + lossDetectRes);
                }

            }else{
                try {
                    // A single socket is shared by the sender and receiver threads; the receiver
                    // closes it when it finishes.
                    udpSocketDelay = new DatagramSocket();
                    udpSocketDelay.setSoTimeout(_sotimeout);
                    if (!udpSocketDelay.isConnected()) {
                        udpSocketDelay.connect(svrSocketDelay);
                    }
                    // Sender and receiver run concurrently, so replies are counted while packets
                    // are still going out.
                    SendPkg sendPkgTask = new SendPkg();
                    sendPkgTask.setUdpSocket(udpSocketDelay);
                    Thread sendThread = new Thread(sendPkgTask);
                    sendThread.start();
                    ReceivePkg receivePkgTask = new ReceivePkg();
                    receivePkgTask.setUdpSocket(udpSocketDelay);
                    Thread receiveThread = new Thread(receivePkgTask);
                    receiveThread.start();

                    // Polls the receiver every 100 ms until it has finished, at most for its
                    // receive window plus one receive timeout (3.3 s for 16 with _sotimeout 200),
                    // so the loss counters are final when this method returns.
                    for(int i = 0; i < (_count * sendPkgInterval + receiveWaitTime + _sotimeout) / 100 + 1; ++i) {
                        if (!delayCanRunable) {
                            LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                            // Returning here leaves the receiver thread to notice the cleared flag
                            // and close the shared socket itself.
                            return -1;
                        }else if(receivePkgTask.getTaskStatus()) {
                            LogUtil.i("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", ip));
                            break;
                        }
                        Thread.sleep(100);
                    }

                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
                }
            }
        }
        // Zero whether or not probes succeeded; callers read the outcome from the list and
        // counters.
        return 0;
    }

    /**
     * Sends _count copies of contentBytes, sendPkgInterval ms apart, counting each successful
     * send. A failed send or an interrupted sleep is logged and the loop carries on.
     */
    private class SendPkg implements Runnable {
        private DatagramSocket udpSocket;

        void setUdpSocket(DatagramSocket udpSocket) {
            this.udpSocket = udpSocket;
        }

        @Override
        public void run() {
            // Stays false while sending and becomes true only after all _count iterations; a stop
            // leaves it false.
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
            int i;
            for (i = 0; i < _count; ++i) {
                if (!delayCanRunable) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs", _ip, i, _count));
                    return;
                }
                try {
                    udpSocket.send(udpSendData);
                    ++detectSendNum;
                    Thread.sleep(sendPkgInterval);
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("[%s]send pkg fail:%s", _ip, e.toString()));
                }
            }
            LogUtil.i("TGPA", String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip, i, _count));
            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Counts received datagrams until _count have arrived, the time window ends or a stop is seen,
     * then marks itself done for the polling loop in udpDetectDelay.
     */
    private class ReceivePkg implements Runnable {
        private DatagramSocket udpSocket;
        private boolean delaytaskDone = false;

        void setUdpSocket(DatagramSocket udpSocket) {
            this.udpSocket = udpSocket;
        }

        /**
         * Polled every 100 ms by udpDetectDelay to end its wait early.
         */
        boolean getTaskStatus() {
            return delaytaskDone;
        }

        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
            DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
            int i = 0;
            long current = System.currentTimeMillis();
            // Window is _count * sendPkgInterval + receiveWaitTime ms from the start, e.g. 16 * 5
            // + 3000 = 3080 ms.
            long waitEnd = _count * sendPkgInterval + current + receiveWaitTime;
            while(current < waitEnd) {
                // Ends early once every expected reply has been counted.
                if (detectRecvNum >= _count) {
                    break;
                }
                ++i;
                if(!delayCanRunable) {
                    LogUtil.i("TGPA", String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip, i, detectRecvNum, _count));
                    udpSocket.close();
                    this.delaytaskDone = true;
                    return;
                }
                try {
                    // Each receive blocks up to _sotimeout; a timeout is logged and the clock
                    // rechecked, so the window can run over by up to one timeout.
                    udpSocket.receive(udpReceiveData);
                    ++detectRecvNum;
                } catch (Exception e) {
                    LogUtil.i("TGPA", String.format("at the [%d] time, receive ERROR:%s", i, e.toString()));
                }
                current = System.currentTimeMillis();
            }
            try {
                if (udpSocket != null) {
                    // This also closes the socket the sender shares, so any send still pending
                    // after this point fails and is logged.
                    udpSocket.close();
                }
            } catch (Exception e) {
                LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }
            // The stop path above sets only delaytaskDone, so _udpDetectLossThreadRecvFlag is true
            // only after a normal finish.
            this.delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Sends one request to RATEPORT, then adds up reply bytes for at most _duration ms and returns
     * kbit/s, or -1 when no time elapsed.
     */
    private long udpDetectRate(String ip, int size) {
        long current_time_oct = 0x00;
        long start_time = System.currentTimeMillis();
        long end_time = System.currentTimeMillis();
        int datagramPacketNum = 0x00;
        long totalReceived = 0x00;
        DatagramSocket udpSocketBandwidth = null;

        try {
            
            // create udpSocket
            udpSocketBandwidth = new DatagramSocket();
            udpSocketBandwidth.setSoTimeout(_duration);
            
            // send request
            SocketAddress svrSocketBandwidth = new InetSocketAddress(ip, RATEPORT);
            // Request layout: bytes 0-1 size and bytes 2-3 duration, both big-endian, then from
            // byte 4 the send time in ms as ASCII decimal digits. size must fit 4 plus those
            // digits, or the copy throws and the error is caught and logged below.
            byte[] sendBytes = new byte[size];
            byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
            // The short cast keeps the low 16 bits, e.g. size 32 gives 0x00 0x20 and duration 500
            // gives 0x01 0xF4.
            byte[] sizeArray = intToBytesBig((short)size);
            sendBytes[0] = sizeArray[0];
            sendBytes[1] = sizeArray[1];
            byte[] durationArray = intToBytesBig((short)_duration);
            sendBytes[2] = durationArray[0];
            sendBytes[3] = durationArray[1];
            current_time_oct = System.currentTimeMillis();
            byte[] current_time_oct_str_array = String.valueOf(current_time_oct).getBytes();
            System.arraycopy(current_time_oct_str_array, 0x00, sendBytes, 0x04, current_time_oct_str_array.length);
            DatagramPacket udpSendData = new DatagramPacket(sendBytes, sendBytes.length);
            if (!udpSocketBandwidth.isConnected()) {
                udpSocketBandwidth.connect(svrSocketBandwidth);
            }
            udpSocketBandwidth.send(udpSendData);
            
            // receive reply
            start_time = System.currentTimeMillis();
            end_time = start_time;
            while(rateCanRunable) {
                DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                // Blocks up to _duration ms; a timeout throws out of the loop into the catch
                // below.
                udpSocketBandwidth.receive(udpReceiveData);

                end_time = System.currentTimeMillis();
                totalReceived += udpReceiveData.getLength();
                // The packet that crosses the window is added to totalReceived but not to
                // rateTotalNum before the loop ends.
                if (end_time - start_time > _duration) {
                    break;
                }
                datagramPacketNum += 1;
                rateTotalNum = totalReceived;
                rateTotalTime = (end_time-start_time);
            }

            // close UDP Socket
            if (udpSocketBandwidth != null) {
                try {
                    udpSocketBandwidth.close();
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
                }
            }
            
        } catch (Exception e) {
            LogUtil.e("TGPA", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
            if (udpSocketBandwidth != null) {
                udpSocketBandwidth.close();
            }
        }
        
        long totalTime = (end_time - start_time);

        LogUtil.i("TGPA", String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp, datagramPacketNum, totalTime, totalReceived));
        if (0 < totalTime) {
            // Integer arithmetic truncates the kilobits before scaling, e.g. 100000 bytes over 500
            // ms: 800000 / 1024 = 781, then 781000 / 500 = 1562 kbit/s.
            return (((8 * totalReceived)/ (0x01 << 10)) * 1000) / totalTime;
        } else {
            return -1;
        }
    }
    /**
     * Downloads /testdownload from port 42000 on the resolved address, reading for up to _duration
     * ms. It updates the bandwidth totals read by getAvgBandwidth and returns kbit/s, computed as
     * in udpDetectRate.
     */
    private long httpDetectRate(String ip, int size) {
        long start_time = System.currentTimeMillis();
        long end_time = System.currentTimeMillis();
        int datagramPacketNum = 0x00;
        long totalReceived = 0x00;

        try {

            // create downloadUrl
            String type = "testdownload";
            String strUrl = String.format("http://%s:42000/%s", ip, type);
            URL url = new URL(strUrl);

            URLConnection ucon = url.openConnection();
            BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream());

            // receive reply
            int current = 0;
            byte[] buf = new byte[DEFAULTRECEIVEBUFFERSIZE];
            start_time = System.currentTimeMillis();
            // The run flag is checked before each read; read returns -1 at the end of the stream,
            // which also ends the loop.
            while(bandwidthCanRunable && ((current = bis.read(buf)) != -1)) {
                totalReceived += current;
                end_time = System.currentTimeMillis();
                if (end_time - start_time > _duration) {
                    break;
                }
                datagramPacketNum += 1;

                bandwidthTotalNum = totalReceived;
                bandwidthTotalTime = (end_time-start_time);
            }
            bis.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        // If the connection fails before reading starts, both times are still the values taken at
        // entry.
        long totalTime = (end_time - start_time);

        LogUtil.i("TGPA", String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", _realIp, datagramPacketNum, totalTime, totalReceived));
        if (0 < totalTime) {
            return (((8 * totalReceived)/ (0x01 << 10)) * 1000) / totalTime;
        } else {
            return -1;
        }
    }



    private Thread _detectRateThread;
    /**
     * Resets the rate totals and stores the result of udpDetectRate in _rate on a new named
     * thread.
     */
    public void startRateDetect() {
        rateCanRunable = true;
        String threadName = String.format("transceiverDetectRateThread_%s", _ip);
        _detectRateThread = new Thread(
            new Runnable() {
                public void run() {

                    // set realip
                    try {
                        InetAddress realIp = InetAddress.getByName(_ip);
                        String realIpStr = realIp.getHostAddress();
                        _realIp = realIpStr;
                    } catch (Exception e) {
                        LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] parse ip error:%s", e.toString()));
                        return;
                    }

                    rateTotalNum = 0;
                    rateTotalTime = 0;
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start", _realIp));
                    _rate = udpDetectRate(_realIp, _size);
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end", _realIp));
                }
            },
            threadName
        );
        
        _detectRateThread.start();
    }
    
    public void stopRateDetect() {
        // The flag is checked only between receives, so a receive in progress ends at its
        // _duration timeout.
        rateCanRunable = false;
        if (_detectRateThread != null && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();
            LogUtil.i("TGPA", String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    private Thread _detectBandwidthThread;
    /**
     * Resets the bandwidth totals and stores the result of httpDetectRate in _bandwidth on a new
     * named thread.
     */
    public void startBandwidthDetect() {
        bandwidthCanRunable = true;
        String threadName = String.format("transceiverDetectBandwidthThread_%s", _ip);
        _detectBandwidthThread = new Thread(
            new Runnable() {
                public void run() {

                    // set realip
                    try {
                        InetAddress realIp = InetAddress.getByName(_ip);
                        String realIpStr = realIp.getHostAddress();
                        _realIp = realIpStr;
                    } catch (Exception e) {
                        LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] parse ip error:%s", e.toString()));
                        return;
                    }

                    bandwidthTotalNum = 0;
                    bandwidthTotalTime = 0;
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start", _realIp));
                    _bandwidth = httpDetectRate(_realIp, _size);
                    LogUtil.i("TGPA", String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end", _realIp));
                }
            },
            threadName
        );
        
        _detectBandwidthThread.start();
    }
    
    public void stopBandwidthDetect() {
        // The flag is checked only between reads of the download stream.
        bandwidthCanRunable = false;
        if (_detectBandwidthThread != null && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();
            LogUtil.i("TGPA", String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }
    /**
     * Splits a 16-bit value into big-endian bytes, e.g. 500 gives {0x01, 0xF4}.
     */
    private static byte[] intToBytesBig(short x) {
        byte[] src = new byte[2];
        src[0] = (byte) ((x >> 8) & 0xFF);
        src[1] = (byte) (x & 0xFF);
        return src;
    }
}
