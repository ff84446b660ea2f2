/*
 * Robolectric tests of the SMS login screen against the Host fake cloud: phone and code checks
 * that end in toasts, a code the server refuses, and a full login whose code is read back from the
 * fake cloud. A successful login is expected to start FirstActivity, store a bearer token in
 * HttpUtils and set a 32-character WebSocketUtils.uniqueFlag.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.WebSocketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void phoneAndCodeChecks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_num)).setText("1380013800");
        // Ten digits fail the phone check before any SMS is requested.
        activity.findViewById(R.id.send_sms).performClick();
        assertEquals("invalid phone num !", ShadowToast.getTextOfLatestToast());

        // A right phone with a 5-digit code gets the same toast: the check names the phone.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.phone_num)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.sms)).setText("12345");
        activity.findViewById(R.id.login).performClick();
        assertEquals("invalid phone num !", ShadowToast.getTextOfLatestToast());
        // No started activity shows the failed check stopped the login.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a code that the server refuses is told, and nothing opens
        Host.cloud();
        ((EditText) activity.findViewById(R.id.sms)).setText("000000");
        // Host.cloud() is called with its result unused, so the fake server is up before this
        // login request; 000000 has six digits but is not the code issued, so the server refuses
        // it.
        activity.findViewById(R.id.login).performClick();
        Host.await(() -> "login failed !".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginWithTheSmsCodeOpensTheHomePage() {
        Host.cloud();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String phone = "13800138000";
        ((EditText) activity.findViewById(R.id.phone_num)).setText(phone);
        activity.findViewById(R.id.send_sms).performClick();
        // The code is read from what the fake cloud issued for this phone once the send request
        // has reached it.
        Host.await(() -> Host.cloud().codeFor(phone) != null);
        ((EditText) activity.findViewById(R.id.sms)).setText(Host.cloud().codeFor(phone));
        activity.findViewById(R.id.login).performClick();
        // peekNextStartedActivity waits without taking the intent, so getNextStartedActivity can
        // still read it next.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HttpUtils.getInstance().authorization.startsWith("bearer "));
        assertEquals(32, WebSocketUtils.uniqueFlag.length());
    }
}
