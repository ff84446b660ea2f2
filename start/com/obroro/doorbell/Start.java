/*
 * Walks the app's main screens in one long test, writing each as console text and a numbered PNG,
 * so the run is judged by eye rather than by assertions. The server comes from Host first, so
 * login can read the code that the server generated for the phone. Then the home pages, each
 * tile's screen, the settings menu and a doorbell call are opened in turn. open() turns any
 * recorded start intent into a set-up activity, settle() lets loading run for two seconds, and
 * show() writes the output, numbering files through the shot counter.
 */
package com.obroro.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obroro.doorbell.activity.FirstActivity;
import com.obroro.doorbell.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import cloud.DoorbellCloud;

/**
 * The README's start: the stand-in cloud comes up, then the app runs under Robolectric as its
 * users meet it: from the phone's launcher (login, then the home page) and as the smart-home host
 * starts it, then each screen that the home page opens. Each screen's texts are printed, and its
 * picture is written to target/screens.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private final File screens = new File("target/screens");
    /**
     * Counts pictures written and gives the zero-padded prefix that keeps files in visiting order;
     * past 99 the prefix simply grows to three digits.
     */
    private int shot;
    /**
     * Players from Host.media(), checked in show() to note when a video is playing.
     */
    private List<MediaPlayer> players;

    @Test
    public void start() throws Exception {
        DoorbellCloud cloud = Host.cloud();
        screens.mkdirs();
        players = Host.media();

        // the phone's launcher opens MainActivity; the user asks for a code and logs in with it
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("login", login.getWindow().getDecorView());
        // The phone must be the device's registered user phone from the server's data, because the
        // server keys its codes by phone and login compares against that entry.
        String phone = cloud.device().getString("appUserPhone");
        ((EditText) login.findViewById(R.id.phone_num)).setText(phone);
        login.findViewById(R.id.send_sms).performClick();
        // The server generates a random six-digit code per phone; codeFor reads that map in place
        // of an SMS.
        Host.await(() -> cloud.codeFor(phone) != null);
        ((EditText) login.findViewById(R.id.sms)).setText(cloud.codeFor(phone));
        login.findViewById(R.id.login).performClick();
        // Robolectric does not launch the next activity itself, so the recorded intent is replayed
        // into a new FirstActivity.
        Host.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        settle();
        // The home page leaves a framework AlertDialog open; the cast is to
        // android.app.AlertDialog, not the androidx class.
        Dialog guide = ShadowDialog.getLatestDialog();
        show("privacy guide", guide.getWindow().getDecorView());
        ((android.app.AlertDialog) guide).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        show("home page (standalone)", home.getWindow().getDecorView());

        // the smart-home host starts the plug-in with its extras
        FirstActivity plugin = Host.enter(new Intent()).get();
        settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        show("home page (plug-in)", plugin.getWindow().getDecorView());

        // Each tile starts one screen, which is opened, pictured, then driven through pause, stop
        // and destroy so it is torn down before the next one.
        int[] tiles = {R.id.history_whole, R.id.realtime_whole, R.id.msg_whole, R.id.info_whole, R.id.fix_whole};
        for (int tile : tiles) {
            plugin.findViewById(tile).performClick();
            open(shadowOf(plugin).getNextStartedActivity()).pause().stop().destroy();
        }
        shadowOf(plugin).clickMenuItem(R.id.menu_setting);
        open(shadowOf(plugin).getNextStartedActivity()).pause().stop().destroy();

        // someone presses the doorbell; the owner looks
        cloud.pressBell();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // The call screen's intent is read from the application's shadow, not from the home
        // activity's.
        ActivityController<? extends Activity> call = open(shadowOf(Host.app()).getNextStartedActivity());
        call.get().findViewById(R.id.see).performClick();
        settle();
        show("doorbell call, see", call.get().getWindow().getDecorView());
        call.pause().stop().destroy();
        settle();
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The class comes from the intent's component name, so any explicit intent can be opened;
        // an implicit one has no component and would throw here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        // Only screens that contain the video box get a surface from Host.surface, and they get it
        // before settling.
        if (activity.findViewById(R.id.app_video_box) != null) {
            Host.surface(activity.getWindow().getDecorView());
        }
        settle();
        show(screen.getSimpleName(), activity.getWindow().getDecorView());
        return controller;
    }

    /**
     * Lets the screen load its data from the stand-in, and the doorbell wake up, for two seconds.
     */
    private static void settle() {
        // A condition that turns true after two seconds of wall-clock time, handed to Host.await
        // rather than putting the thread to sleep.
        long end = System.currentTimeMillis() + 2000;
        Host.await(() -> System.currentTimeMillis() > end);
    }

    private void show(String name, View root) throws IOException {
        System.out.println("== " + name);
        print(root, "  ");
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                System.out.println("  [the video plays]");
            }
        }
        // Views not laid out yet report 0, so 720×1280 is used, the xhdpi pixel size of the
        // configured 360×640 dp screen.
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, a third picture named "home page (standalone)" becomes
        // 03-home_page_standalone_.png, since each run of non-word characters turns into one
        // underscore.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name.replaceAll("\\W+", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView prints its text, or its hint in brackets when it is empty; EditText is a
        // TextView, so empty fields show their hint.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println(indent + "[" + ((TextView) view).getHint() + "]");
        }
        // A Spinner is a ViewGroup whose children are adapter views, so its selected item is
        // printed in parentheses instead of walking them. Children keep the same indent, so the
        // output is flat.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + "(" + ((Spinner) view).getSelectedItem() + ")");
        }
    }
}
