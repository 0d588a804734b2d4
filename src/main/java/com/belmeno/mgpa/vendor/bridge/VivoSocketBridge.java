/*
 * Turns JSON messages from a vendor socket into listener updates. handleSocketMessage parses each
 * message and takes one of two paths. A message carrying a support marker is forwarded whole as
 * strategy support. Any other message is split into key/value pairs, and dispatchPhoneInfo hands
 * each pair on. The private SocketMessageType enum maps numeric code strings onto VendorKey
 * values, and codes it does not map are passed on under their raw key.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * This bridging class uses a socket communication channel.
 */
public class VivoSocketBridge extends SocketBridge {

    /**
     * Dispatch a single phone info entry.
     *
     * @param type  The type.
     * @param value The value.
     */
    private void dispatchPhoneInfo(String type, String value) {
        // fromCode never returns null, so the switch always has a constant to match; any unmatched
        // key arrives here as UNKNOWN.
        SocketMessageType messageType = SocketMessageType.fromCode(type);
        switch (messageType) {
            case TEMPERATURE:
                listener.onUpdatePhoneInfo(VendorKey.DEVICE_TEMP, value);
                break;
            case THERMAL_LEVEL:
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                break;
            case UNIQUE_ID:
                listener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, value);
                break;
            // Covers UNKNOWN and also the STRATEGY_SUPPORT and SCENE_SUPPORT codes, which have no
            // case of their own, so for these the raw type string (for example "5") becomes the
            // listener key.
            default:
                listener.onUpdatePhoneInfo(type, value);
                break;
        }
    }

    @Override
    public String getSocketName() {
        return "perfsdkmon";
    }

    /**
     * Process the data sent from the server.
     *
     * @param content The received JSON content.
     */
    @Override
    public void handleSocketMessage(String content) {
        try {
            LogUtil.debug("vivo socket type: %s, receive content: %s", getBridgeType().getName(), content);
            JSONObject jsonObject = new JSONObject(content);
            // When any support marker is present, the remaining keys of that message are not
            // dispatched one by one; the listener receives the unparsed text instead.
            if (jsonObject.has("IsSupport") || jsonObject.has("SupportFunc")
                    || jsonObject.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, content);
            } else {
                // Any exception inside this loop ends at the outer catch, so keys already
                // dispatched stay delivered and the rest of the message is dropped.
                Iterator<String> keyItr = jsonObject.keys();
                while (keyItr.hasNext()) {
                    final String key = keyItr.next();
                    final String value = jsonObject.getString(key);
                    dispatchPhoneInfo(key, value);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("vivo socket content parse json exception.");
        }
    }

    /**
     * Get vendor bridge type.
     *
     * @return VendorBridgeType
     */
    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_SOCKET;
    }

    private enum SocketMessageType {
        UNKNOWN("-1"),
        TEMPERATURE("1"),
        THERMAL_LEVEL("2"),
        STRATEGY_SUPPORT("5"),
        SCENE_SUPPORT("6"),
        UNIQUE_ID("11");

        private final String code;

        SocketMessageType(final String code) {
            this.code = code;
        }

        /**
         * Linear scan with an exact string match; "11" maps to UNIQUE_ID, while a null or unlisted
         * type such as "7" falls through to UNKNOWN.
         */
        public static SocketMessageType fromCode(String type) {
            for (SocketMessageType item : values()) {
                if (item.getCode().equals(type)) {
                    return item;
                }
            }
            return UNKNOWN;
        }

        public String getCode() {
            return code;
        }
    }
}
