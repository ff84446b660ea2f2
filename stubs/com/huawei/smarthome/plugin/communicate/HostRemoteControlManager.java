package com.huawei.smarthome.plugin.communicate;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the smart-home host SDK (not served): the plug-in's link to its host app. It binds
 * at once, hands out an access token of its own and answers each call by its functionName. The
 * calls it took stay in calls(), as the host would have seen them.
 */
public class HostRemoteControlManager {
    private static final HostRemoteControlManager instance = new HostRemoteControlManager();
    private final String accessToken = UUID.randomUUID().toString().replace("-", "");
    private final List<JSONObject> calls = new ArrayList<>();
    private boolean bind;

    public static HostRemoteControlManager getInstance() {
        return instance;
    }

    public boolean isBind() {
        return bind;
    }

    public void bindRemoteService(Context context, ICallback callback) {
        bind = context != null;
        if (bind) {
            callback.onSuccess(0, "bindRemoteService", "");
        } else {
            callback.onFailure(-1, "bindRemoteService", "no context");
        }
    }

    public void call(String json, ICallback callback) {
        String functionName;
        try {
            JSONObject call = new JSONObject(json);
            functionName = call.getString("functionName");
            synchronized (calls) {
                calls.add(call);
            }
        } catch (JSONException e) {
            callback.onFailure(-1, "call", e.toString());
            return;
        }
        switch (functionName) {
            case "getThirdPartyAt":
                callback.onSuccess(0, functionName, accessToken);
                break;
            case "setNotification":
            case "setDeviceName":
            case "setDeviceRoomName":
            case "deleteDevice":
                callback.onSuccess(0, functionName, "{}");
                break;
            default:
                callback.onFailure(-1, functionName, "unknown function");
        }
    }

    /**
     * The calls taken so far, oldest first.
     */
    public List<JSONObject> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }
}
