/*
 * Keeps a single WebSocket connection to the doorbell server and turns its JSON messages into app
 * events. getInstance builds the client on first use and waits for the handshake. Incoming text
 * goes through parseMsg, which posts EventBus events by message type or opens the call screen.
 * When the socket closes, onClose starts a reconnect unless destroyWebSocket cleared bReconnect
 * first; the reconnect waits on a background thread until a network is available. sendMsg writes
 * through the shared instance or shows a toast when it is not open.
 */
package com.obroro.doorbell.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obroro.doorbell.R;
import com.obroro.doorbell.activity.ClickActivity;
import com.obroro.doorbell.application.MyApplication;

import java.net.URI;
import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketUtils extends WebSocketClient {

    private static final String TAG = "WebSocketUtils";

    /**
     * Built once at class load from DeviceInfo.serverIp, so later changes to serverIp are not
     * seen. uniqueFlag is appended on each getWebSocketUri() call.
     */
    private static final String url = "ws://" + DeviceInfo.serverIp + ":8100/doorbell/websocket?secret=";

    private static volatile WebSocketUtils websocketUtils;
    /**
     * Appended to the URL by getWebSocketUri, so it must be set before the URI is built.
     */
    public static String uniqueFlag = "";
    /**
     * Once destroyWebSocket clears it, nothing in this class sets it back, so later closes do not
     * reconnect.
     */
    public static boolean bReconnect = true;

    public WebSocketUtils(URI serverUri) {
        super(serverUri);
    }

    /**
     * serverUri is used only on the first call; later calls return the existing client whatever
     * URI they pass. An interrupted handshake wait is logged, and the client is still returned.
     */
    public static WebSocketUtils getInstance(URI serverUri) {
        if (websocketUtils == null) {
            synchronized (WebSocketUtils.class) {
                if (websocketUtils == null) {
                    websocketUtils = new WebSocketUtils(serverUri);
                    try {
                        websocketUtils.connectBlocking();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return websocketUtils;
    }

    /**
     * The flag is cleared before close() so that onClose skips reconnecting. Does nothing when no
     * socket is open.
     */
    public static void destroyWebSocket() {
        if (websocketUtils == null)
            return;
        bReconnect = false;
        websocketUtils.close();
        websocketUtils = null;
    }

    /**
     * Returns null when the combined string is not a valid URI.
     */
    public static URI getWebSocketUri() {
        URI websocketUri = null;

        try {
            websocketUri = new URI(url + uniqueFlag);
            Log.d(TAG, websocketUri.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return websocketUri;
    }


    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG,"onOpen!");
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG,"onMessage = "+message);

        parseMsg(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG,"onClose!");
        // A close from either side, including a server drop, leads to a reconnect while the flag
        // is set.
        if (bReconnect) {
            onReconnect();
        }
    }

    @Override
    public void onError(Exception ex) {
        Log.d(TAG,"onError!" + ex.toString());
    }

    public void onReconnect()
    {
        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The check uses the shared instance. The thread retries every 10 s until a network is
        // available, then calls the library's reconnect, which reopens the same URI.
        if (!websocketUtils.isOpen()) {
            new Thread(() -> {
                boolean networkFlag = checkNetWork();
                while (!networkFlag) {
                    try {
                        Thread.sleep(10000);
                        Log.d(TAG, "check network");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    networkFlag = checkNetWork();
                }
                Log.d(TAG, "web socket reconnect");
                reconnect();
            }).start();
        }
    }

    /**
     * True only when there is an active network and it reports itself available.
     */
    private  boolean checkNetWork() {
        ConnectivityManager manager = (ConnectivityManager)
                MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        } else return activeNetwork.isAvailable();
    }

    public void sendMsg(String msg){
        if (websocketUtils != null && websocketUtils.isOpen()) {
            websocketUtils.send(msg);
        } else {
            Context context = MyApplication.getContext();
            // isPlugin selects which message is shown when the socket is not open. Shown from the
            // main thread, so the caller goes on, whatever thread it is.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (DeviceInfo.isPlugin) {
                    Toast.makeText(context, context.getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.only_plugin), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void parseMsg(String message){
        try {
            JSONObject jsonObject = new JSONObject(message);
            int type = jsonObject.getInt("type");

            // Unknown types are ignored. A missing or wrongly typed field throws JSONException,
            // which is logged, so nothing is posted.
            if(type == 1){
                String url = jsonObject.getString("url");
                Log.d(TAG, url);
                EventBus.getDefault().post(new MessageEvent(type, url));
            } else if(type == 8){
                JSONObject deviceInfo = jsonObject.getJSONObject("deviceInfo");
                EventBus.getDefault().post(new MessageEvent(type, deviceInfo.toString()));
            } else if(type == 4){
                int heartbeat = jsonObject.getInt("heartbeat");
                EventBus.getDefault().post(new MessageEvent(type, heartbeat));
            } else if(type == 5){
                String topActivity = MyApplication.peekActivityStack().getClass().getSimpleName();
                Log.d(TAG, "topActivity = " + topActivity);
                // A ring that arrives while a call screen is on top only shows a toast instead of
                // opening another screen.
                if("ClickActivity".equals(topActivity) || "RealTimeActivity".equals(topActivity)) {
                    //正在呼叫Activity
                    Context context = MyApplication.getContext();
                    // Shown from the main thread, so this socket thread goes on reading messages.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context, context.getString(R.string.doorbell_click), Toast.LENGTH_SHORT).show());
                } else {
                    String url = jsonObject.getString("url");

                    Context context = MyApplication.getContext();
                    Intent intent = new Intent(context, ClickActivity.class);

                    // Drops the first two and last two characters, so ["a"] becomes a. A url
                    // shorter than four characters throws an exception that the JSONException
                    // handler does not catch.
                    intent.putExtra("url", url.substring(2,url.length()-2));
                    // Required because the activity is started from the application context, not
                    // from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
