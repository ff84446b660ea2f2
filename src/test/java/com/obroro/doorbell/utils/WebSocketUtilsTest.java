/*
 * Checks that WebSocket traffic reaches the EventBus as MessageEvents keyed by type. A closed
 * connection is expected to reopen while WebSocketUtils.bReconnect is set. After destroyWebSocket,
 * a send should show the net_connect_error toast, from a background thread as well as the test
 * thread, without blocking the sender. The test class registers itself as subscriber and collects
 * events in a list guarded by that list's lock, since posting and polling can happen on different
 * threads.
 */
package com.obroro.doorbell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebSocketUtilsTest {
    private final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Returns the first event of that type received so far, or null, and is used as a polling
     * condition.
     */
    private MessageEvent event(int type) {
        synchronized (events) {
            for (MessageEvent event : events) {
                if (event.type == type) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void socketMessagesBecomeEventsAndTheConnectionComesBack() throws Exception {
        Host.enter(new Intent());
        WebSocketUtils socket = WebSocketUtils.getInstance(WebSocketUtils.getWebSocketUri());
        EventBus.getDefault().register(this);
        try {
            // The two requests and the state change pushed by setDeviceState are expected to yield
            // events of types 1, 4 and 8.
            socket.sendMsg("{\"type\":1,\"deviceSerialId\":\"DB2024000001\",\"switch\":\"on\"}");
            socket.sendMsg("{\"type\":6,\"deviceSerialId\":\"DB2024000001\"}");
            Host.cloud().setDeviceState(1, 77);
            Host.await(() -> event(1) != null && event(4) != null && event(8) != null);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("[\"http://127.0.0.1:8092/files/live.flv\"]", event(1).message);
        assertEquals("1", event(4).message);
        assertEquals(77, new JSONObject(event(8).message).getInt("battery"));
        Host.cloud().setDeviceState(1, 86);

        // a close is followed by a reconnect while that is allowed
        WebSocketUtils.bReconnect = true;
        WebSocket before = socket.getConnection();
        socket.close();
        // Waiting on a new connection object, not just isOpen, shows that a fresh socket was made
        // rather than the old one still reporting open.
        Host.await(() -> socket.getConnection() != before && socket.isOpen());

        // once the connection is gone, a message that can't be sent gives a toast
        // on any thread, and the sender goes on
        WebSocketUtils.destroyWebSocket();
        WebSocketUtils.bReconnect = true;
        Thread sender = new Thread(() -> socket.sendMsg("{\"type\":6}"));
        sender.start();
        // The sender must end within 5 seconds, so a send that cannot go through neither blocks
        // nor keeps the thread waiting.
        sender.join(5000);
        assertFalse(sender.isAlive());
        Host.await(() -> ShadowToast.showedToast(Host.app().getString(R.string.net_connect_error)));
        ShadowToast.reset();
        socket.sendMsg("{\"type\":6}");
        Host.await(() -> ShadowToast.showedToast(Host.app().getString(R.string.net_connect_error)));
        assertTrue(DeviceInfo.isPlugin);
    }
}
