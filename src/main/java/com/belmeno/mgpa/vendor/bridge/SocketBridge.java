/*
 * Talks to a local socket named "resmon" from a background thread. connectSocket opens the socket,
 * reports success or failure to the listener and the successor chain, then reads chunks and
 * dispatches each through handleSocketMessage until the peer closes. Outgoing values are turned
 * into JSON by the base class helpers for the SOCKET type and written straight to the output
 * stream, but only while connected is true. The connected flag, the stream fields and failCount
 * are shared between the reader thread and callers of the update methods.
 */
package com.belmeno.mgpa.vendor.bridge;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SocketBridge extends VendorBridgeBase {

  public PrintWriter writer;
  public boolean connected = false;
  public OutputStream outputStream = null;
  public LocalSocket socket = null;
  public InputStream inputStream = null;

  public Thread thread;

  /**
   * Counts consecutive write failures and is reset by each successful write; failures one to five
   * only increment it, and the sixth in a row reports the connection broken.
   */
  public int failCount = 0;

  public String getSocketName() {
    return "resmon";
  }

  /**
   * Each read chunk is parsed on its own as one JSON object; a chunk that does not parse is logged
   * and dropped. Dispatch matches HuaweiBridge except that the temperature level is read from the
   * FREQUENCY_LEVEL field.
   */
  public void handleSocketMessage(String content) {
    try {
      LogUtil.debug("local socket type: %s, receive content: %s", getBridgeType().getName(), content);
      JSONObject jsonObject = new JSONObject(content);
      if (jsonObject.has("IsSupport")) {
        listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, content);
      } else if (jsonObject.has(VendorKey.FREQUENCY_LEVEL.getKeyStr())) {
        content = jsonObject.getString(VendorKey.FREQUENCY_LEVEL.getKeyStr());
        listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, content);
      } else {
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
          String key = it.next();
          VendorKey vendorKey = VendorKey.getVendorKey(key);
          if (vendorKey != VendorKey.UNKNOWN) {
            listener.onUpdatePhoneInfo(vendorKey, jsonObject.getString(key));
          } else {
            listener.onUpdatePhoneInfo(key, jsonObject.getString(key));
          }
        }
      }
    } catch (Exception e) {
      LogUtil.debug("local socket content parse json exception.");
    }
  }

  /**
   * Failure also hands on to the chain, so the next bridge is checked.
   */
  private void markConnectFailed() {
    connected = false;
    listener.onConnectFail(this);
    checkSuccessor();
  }

  private void markConnected() {
    connected = true;
    listener.onConnectSuccess(this);
    checkSuccessor();
  }

  /**
   * Unlike the connect outcomes this does not call checkSuccessor; what happens after a break is
   * up to the listener.
   */
  private void handleBrokenConnection() {
    LogUtil.debug("local socket connection may be broken. socket type: %s", getBridgeType().getName());
    connected = false;
    listener.onConnectionBroken(this);
  }

  public void connectSocket() {
    // A live thread is an earlier attempt. The socket is not reopened, and the connection is
    // reported again only if that attempt has connected; otherwise the attempt reports itself.
    if (thread == null || thread != null && !thread.isAlive()) {
      // Each attempt makes a new LocalSocket and overwrites the shared socket and stream fields.
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          socket = new LocalSocket();
          try {
            // LocalSocketAddress with only a name uses Android's abstract namespace.
            socket.connect(new LocalSocketAddress(getSocketName()));

            if (!socket.isConnected()) {
              markConnectFailed();
            } else {
              socket.setReceiveBufferSize(500000);
              socket.setSendBufferSize(500000);
              outputStream = socket.getOutputStream();
              inputStream = socket.getInputStream();

              // updateGameInfo(String) writes to outputStream directly, not through this writer.
              writer = new PrintWriter(outputStream, true);

              byte[] buff = new byte[1024];
              int readCount;

              // The streams and connected must be set before this call, because checkSuccessor
              // sends the init message through updateGameInfo, which needs both.
              markConnected();

              while ((readCount = inputStream.read(buff)) != -1) {
                // Chunks are at most 1024 bytes and decoded with the platform default charset.
                String content = new String(buff, 0, readCount);
                handleSocketMessage(content);
              }
              // The peer closed the stream.
              handleBrokenConnection();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // This also runs for errors after a successful connect; its checkSuccessor call then
            // returns early because the bridge has already handed on.
            markConnectFailed();
          } finally {
            // Streams and socket are closed on every exit path; the fields are not cleared, so
            // writes after this are stopped only by connected being false.
            if (outputStream != null) {
              try {
                outputStream.close();
              } catch (Exception ignored) {
              }
            }
            if (inputStream != null) {
              try {
                inputStream.close();
              } catch (Exception ignored) {
              }
            }
            try {
              socket.close();
            } catch (Exception ignored) {
            }
          }
        }
      }, "VendorSocket");
      thread.start();
    } else {
      LogUtil.debug("local socket thread has been created already!");
      if (connected) {
        markConnected();
      }
    }
  }

  @Override
  public void checkVendorServer() {
    // Only starts the attempt; success or failure reaches the listener later from the socket
    // thread.
    connectSocket();
  }

  @Override
  public VendorBridgeType getBridgeType() {
    return VendorBridgeType.SOCKET;
  }

  @Override
  public String getSSPHardwareData() {
    return "ERROR";
  }

  @Override
  public VendorErrCode isAvailable() {
    // Always reports success; the real link state is the connected flag.
    return VendorErrCode.SUCCESS;
  }

  @Override
  public boolean isSSPAvailable() {
    return true;
  }

  @Override
  public void updateGameInfo(int key, String value) {
    if (connected) {
      // With the SOCKET type the key becomes its decimal string and the value is quoted, so key 12
      // with "60" gives {"12":"60"}.
      String jsonData = toBridgeJson(key, value, getBridgeType());
      updateGameInfo(jsonData);
    } else {
      LogUtil.debug("local socket type: %s , connect is broken!", getBridgeType().getName());
    }
  }

  @Override
  public void updateGameInfo(String value) {
    if (connected && outputStream != null && value != null) {
      LogUtil.debug("local socket type: %s , update game json: %s", getBridgeType().getName(), value);
      try {
        // Messages are written back to back with no delimiter, encoded with the platform default
        // charset.
        outputStream.write(value.getBytes());
        failCount = 0;
      } catch (Exception e) {
        e.printStackTrace();
        if (failCount < 5) {
          failCount++;
        } else {
          handleBrokenConnection();
        }
      }
    }
  }

  @Override
  public void updateGameInfo(HashMap<Integer, String> gameInfo) {
    if (connected) {
      String jsonData = buildGameInfoJson(gameInfo, getBridgeType());
      updateGameInfo(jsonData);
    } else {
      LogUtil.debug("local socket type: %s , connect is broken!", getBridgeType().getName());
    }
  }

  /**
   * Both SSP methods share the normal update path, matching isSSPAvailable returning true.
   */
  @Override
  public void updateGameInfoToSSP(int key, String value) {
    updateGameInfo(key, value);
  }

  @Override
  public void updateGameInfoToSSP(HashMap<Integer, String> gameInfo) {
    updateGameInfo(gameInfo);
  }

}
