package com.huawei.smarthome.plugin.communicate;

/**
 * Stand-in for the smart-home host SDK's callback (the SDK is not served).
 */
public interface ICallback {
    void onSuccess(int respCode, String msg, String data);

    void onFailure(int respCode, String msg, String data);
}
