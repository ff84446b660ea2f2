package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClickActivityTest {

    @Test
    public void bellPressOpensTheCallOrToastsOnACallScreen() {
        Host.enter(new Intent());
        Host.cloud().pressBell();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent call = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ClickActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8092/files/live.flv", call.getStringExtra("url"));

        ClickActivity click = Robolectric.buildActivity(ClickActivity.class, call).setup().get();
        Host.cloud().pressBell();
        Host.await(() -> ShadowToast.showedToast(click.getString(R.string.doorbell_click)));
        click.findViewById(R.id.close).performClick();
        assertTrue(click.isFinishing());
    }
}
