package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cloud's WebSocket (port 8100, /doorbell/websocket?secret=uniqueFlag), through
 * which the app talks to the doorbell: a type 1 "on" is answered with the live url once the device
 * has woken up (a second), heartbeats
 * (types 5 and 6) with a type 4, quality changes (type 7) are taken; the bell and the device's
 * state reach the app as types 5 and 8.
 */
class DoorbellSocket extends WebSocketServer {
    private final DoorbellCloud cloud;
    private final List<JSONObject> received = new ArrayList<>();
    private final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();

    DoorbellSocket(DoorbellCloud cloud, InetSocketAddress address) {
        super(address);
        this.cloud = cloud;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        String secret = resource.startsWith("/doorbell/websocket?secret=") ? resource.substring(resource.indexOf('=') + 1) : null;
        synchronized (cloud) {
            if (!cloud.secrets.contains(secret)) {
                conn.close(1008, "unknown secret");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json = JSON.parseObject(message);
        synchronized (received) {
            received.add(json);
        }
        int type = json.getIntValue("type");
        if (type == 1 && "on".equals(json.getString("switch"))) {
            String answer = new JSONObject().fluentPut("type", 1).fluentPut("url", urlList()).toJSONString();
            device.schedule(() -> conn.send(answer), 1, TimeUnit.SECONDS);
        } else if ((type == 5 || type == 6) && !json.containsKey("switch")) {
            conn.send(new JSONObject().fluentPut("type", 4).fluentPut("heartbeat", 1).toJSONString());
        }
    }

    /**
     * The live url as the device gives it: a JSON list in a string.
     */
    private String urlList() {
        return new JSONArray().fluentAdd(cloud.liveUrl()).toJSONString();
    }

    void pressBell() {
        broadcast(new JSONObject().fluentPut("type", 5).fluentPut("url", urlList()).toJSONString());
    }

    void deviceState(int state, int battery) {
        broadcast(new JSONObject().fluentPut("type", 8).fluentPut("deviceInfo",
                new JSONObject().fluentPut("status", state).fluentPut("battery", battery)).toJSONString());
    }

    List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
