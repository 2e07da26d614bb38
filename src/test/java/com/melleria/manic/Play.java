/*
 * Drives the real MainActivity under Robolectric with native graphics on a 360 by 640 dp xhdpi
 * screen, feeding it taps from a system property. After each tap the main looper is advanced so
 * animations and posted work settle, then the activity launches and intent-sender requests the tap
 * caused are printed. Screenshots are numbered from 0, the starting screen.
 */
package com.melleria.manic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.BillingService;
import com.melleria.manic.squares.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the game as a phone would: `mvn -q test -Dtest=Play -Dtaps="x,y x,y"`. Each tap goes to the
 * topmost window (a showing dialog, else the activity) in that window's pixels; after each, the
 * started Intents are printed and target/screen-N.png shows the topmost window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's and the Play Store's part
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Binding to the billing component reaches this local BillingService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "BillingService"), new BillingService(app));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time lets start-up animations and delayed posts finish before the
        // first screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save(top(activity), 0);

        String taps = System.getProperty("taps", "").trim();
        int n = 0;
        Object lastSender = null;
        // An empty property means no taps, because splitting an empty string gives one empty
        // token, which would not parse.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            String[] xy = tap.split(",");
            float x = Float.parseFloat(xy[0]);
            float y = Float.parseFloat(xy[1]);
            // Looked up again for each tap, because the previous tap may have opened or dismissed
            // a dialog.
            View target = top(activity);
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point, 50 ms apart, reach the window as a click at (x,
            // y) in its pixels.
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent started;
            // getNextStartedActivity removes what it returns, so each started Intent is printed
            // once.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("tap " + (n + 1) + " started " + started + " " + started.getExtras());
            }
            // The last intent-sender request stays the same until a new one is made, so it is
            // compared by identity with the one printed before.
            Object sender = shadowOf(activity).getLastIntentSenderRequest();
            if (sender != null && sender != lastSender) {
                System.out.println("tap " + (n + 1) + " intent sender for result " + shadowOf(activity).getLastIntentSenderRequest().requestCode);
                lastSender = sender;
            }
            // n is raised before saving, so tap 1 writes screen-1 and screen-0 keeps the start.
            save(top(activity), ++n);
        }
    }

    private static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; once it is dismissed, taps go back to
        // the activity.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void save(View view, int n) throws Exception {
        // The bitmap matches the window's laid-out size; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // the first draw tells the background grid where the board stands, as a phone's frames do
        view.draw(new Canvas(bitmap));
        view.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/screen-" + n + ".png");
    }
}
