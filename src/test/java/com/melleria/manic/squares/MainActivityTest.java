/*
 * Robolectric tests drive MainActivity through real taps, clicks, lifecycle steps and the level
 * grid, then check views, Settings, sounds, logs and the Games lists. start() builds and sets up
 * the activity and runs the main looper, and every test begins with it except the one that builds
 * GameCenterManager itself. The controller and activity fields hold the current instance, and the
 * recreate test reassigns activity afterwards. setUp must run before start(): it installs the
 * media info provider that fills sounds, binds the billing component and empties the shared Games
 * lists.
 */
package com.melleria.manic.squares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.games.Games;
import com.melleria.manic.R;
import com.melleria.manic.dialogs.FinishLevels;
import com.melleria.manic.dialogs.RateUsDialog;
import com.melleria.manic.gamecenter.GameCenterManager;
import com.melleria.manic.squares.Logic.Game;
import com.melleria.manic.squares.ObjectViews.SquareView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the game through MainActivity, with the billing stand-in and media info handed in as
 * the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * Holds each data source a MediaPlayer is given, so its size counts sounds started; tests
     * clear it just before the step they measure.
     */
    private final List<Object> sounds = new ArrayList<Object>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo(duration, preparationDelay): every sound lasts 200 ms and prepares with no
        // delay, so players never wait on the looper to start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        // Binding to the Play Store's billing component gets this in-process BillingService, so
        // the noAds purchase flow can obtain a buy intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "BillingService"), new BillingService(app));
        // Games.Achievements and Games.Leaderboards are static singletons whose lists outlive a
        // test, so assertions on them need these clears.
        Games.Achievements.incremented.clear();
        Games.Leaderboards.submitted.clear();
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and makes the window visible; the 2 s
        // idle then runs work the activity posted at startup, such as the API client's
        // onConnected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(2000);
        return activity;
    }

    private static void idle(long ms) {
        // The main looper is paused under Robolectric; idleFor moves its clock on and runs every
        // task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<SquareView> squareViews() {
        // The board's squares are children of gameView's first child; other children are skipped,
        // and list order is child order, so index 0 is the first square added.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gameView)).getChildAt(0);
        List<SquareView> views = new ArrayList<SquareView>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SquareView) {
                views.add((SquareView) content.getChildAt(i));
            }
        }
        return views;
    }

    /** A finger on the square's middle, sent to the window as the phone sends it. */
    private void touch(View view) {
        // Screen position of the view's top-left corner; adding half the size gives the centre,
        // e.g. a 120×120 view at (40, 300) is touched at (100, 360).
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Dispatching to the decor view lets the window's own hit testing route the touch to the
        // square under (x, y).
        View decor = activity.getWindow().getDecorView();
        // Down and up share one timestamp, so the pair reads as an immediate tap.
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(View view) {
        touch(view);
        // The 350 ms wait lets the tap's result settle before the next step; tests that must see
        // state right after a touch call touch() alone.
        idle(350);
    }

    private Game.Square firstSquare() {
        return squareViews().get(0).getSquare();
    }

    private String levelText() {
        return ((TextView) activity.findViewById(R.id.levelNumber)).getText().toString();
    }

    private View grid() {
        // Each call reopens the grid through the home button and waits 1 s for the fragment
        // transaction, so it also works after the grid was closed.
        activity.findViewById(R.id.btHome).performClick();
        idle(1000);
        return activity.getFragmentManager().findFragmentByTag(GridFragment.TAG).getView();
    }

    private boolean logged(String tag, String text) {
        // Substring match over the log entries for one tag; the Tracker logs "screen=<name>",
        // which the screen checks look for.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsAtLevelOneWithTheBoardAndTheBanner() {
        start();
        assertEquals("Level 1", levelText());
        // Level 1 holds a single square; a positive child width shows the board was measured and
        // laid out, not just inflated.
        assertEquals(1, squareViews().size());
        assertTrue(squareViews().get(0).getChildAt(0).getWidth() > 0);
        // Undo and Reset start disabled because no move has been made yet.
        assertFalse(activity.findViewById(R.id.Undo).isEnabled());
        assertFalse(activity.findViewById(R.id.Reset).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(logged("Tracker", "screen=Game play"));
    }

    @Test
    public void tapMovesTheSquareWithSlideSoundAndUndoPutsItBack() {
        start();
        sounds.clear();
        tap(squareViews().get(0));
        // The square starts at x 1; one tap moves it to x 2 and records exactly one sound, the
        // slide.
        assertEquals(2, firstSquare().position.x);
        assertEquals(1, sounds.size());
        assertTrue(activity.findViewById(R.id.Undo).isEnabled());
        activity.findViewById(R.id.Undo).performClick();
        idle(600);
        assertEquals(1, firstSquare().position.x);
        // Undo returns the square to x 1, and with no moves left Undo turns itself off again.
        assertFalse(activity.findViewById(R.id.Undo).isEnabled());
    }

    private static MediaPlayer player() throws Exception {
        // Reads Music's private mPlayer from its singleton, which holds the player of the most
        // recent sound.
        Field field = Music.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(Music.instance());
    }

    @Test
    public void eachSoundAndEachResumeReleaseThePreviousPlayer() throws Exception {
        start();
        tap(squareViews().get(0));
        MediaPlayer slide = player();
        activity.findViewById(R.id.Undo).performClick();
        // Clicking Undo plays the button sound, and starting it must have released the slide
        // player (state END).
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(slide).getState());
        MediaPlayer button = player();
        controller.pause().resume();
        // A pause/resume cycle must release the player that was current before it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(button).getState());
    }

    @Test
    public void resetStartsTheLevelAgain() {
        start();
        tap(squareViews().get(0));
        activity.findViewById(R.id.Reset).performClick();
        idle(600);
        // Reset puts the square back at x 1 and, with no moves left, disables itself.
        assertEquals(1, firstSquare().position.x);
        assertFalse(activity.findViewById(R.id.Reset).isEnabled());
    }

    @Test
    public void winningSavesTheLevelReportsItAndStartsTheNext() {
        start();
        tap(squareViews().get(0));
        // Second touch without idling, so the win state is checked before the 1.5 s wait starts
        // the next level.
        touch(squareViews().get(0));
        // on its destination the square shows the destination's colour in its corners
        assertEquals(View.VISIBLE, squareViews().get(0).getChildAt(2).getVisibility());
        idle(1500);
        assertEquals("Level 2", levelText());
        assertEquals(Settings.StateLevel.SOLVED, Settings.getInstance().getStateOfLevel(1, activity));
        assertEquals(Settings.StateLevel.OPENED, Settings.getInstance().getStateOfLevel(2, activity));
        // The Achievements class records each incremented id, so this shows the win reported
        // "finish_level_1" and submitted level 1 as the first score.
        assertTrue(Games.Achievements.incremented.contains("finish_level_1"));
        assertEquals(Long.valueOf(1), Games.Leaderboards.submitted.get(0));
        // two slides, then the win sound
        assertEquals(3, sounds.size());
        // Entry 0 is a slide sound and entry 2 the win sound, so a different data source proves a
        // different sound.
        assertNotEquals(sounds.get(0), sounds.get(2));
        // progress and the last level persist across launches
        controller.pause().stop().destroy();
        start();
        // A fresh activity after destroy opens on level 2, read back from stored progress.
        assertEquals("Level 2", levelText());
    }

    @Test
    public void winningTheLastLevelShowsTheFinishDialogThatShares() {
        start();
        activity.startLevel(Settings.COUNT_LEVELS);
        idle(1000);
        // The returned values are used as indices into squareViews() and tapped in order; each tap
        // waits 350 ms.
        List<Integer> taps = GameTest.solve(new ParseLevel(activity).getGameForLevel(Settings.COUNT_LEVELS), 30);
        for (int i : taps) {
            tap(squareViews().get(i));
        }
        idle(1500);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(FinishLevels.TAG);
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.shareButton).performClick();
        // The share button is checked only by the next started activity being a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void levelGridOpensOpenLevelsAndClosesWithBack() {
        start();
        View grid = grid();
        GridView cells = grid.findViewById(R.id.GridLevel);
        // The grid adapter lists all 56 levels; cell 1 (level 2, closed on a fresh install) shows
        // "X".
        assertEquals(56, cells.getAdapter().getCount());
        assertEquals("X", ((TextView) cells.getAdapter().getView(1, null, cells)).getText().toString());
        // Cell 0, the open level 1, uses the selected background drawable.
        assertEquals(R.drawable.grid_item_back_selector_selected,
                shadowOf(cells.getAdapter().getView(0, null, cells).getBackground()).getCreatedFromResId());
        assertTrue(logged("Tracker", "screen=Levels grid"));
        // a closed cell starts nothing
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        idle(1000);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(GridFragment.TAG));
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        idle(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag(GridFragment.TAG));
        // The back button also removes the grid without starting a level.
        grid().findViewById(R.id.backButton).performClick();
        idle(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag(GridFragment.TAG));
    }

    @Test
    public void soundButtonTurnsSoundsOffAndOn() {
        start();
        ImageView volume = grid().findViewById(R.id.volumeButton);
        volume.performClick();
        // One click stores volume off at once and swaps the button to the volume-off drawable.
        assertFalse(Settings.getInstance().isVolumeEnabled(activity));
        assertEquals(R.drawable.volume_off_button_selector, shadowOf(volume.getDrawable()).getCreatedFromResId());
        idle(600);
        sounds.clear();
        grid().findViewById(R.id.backButton).performClick();
        idle(1000);
        tap(squareViews().get(0));
        // With volume off, a tap that moves a square records no sound.
        assertTrue(sounds.isEmpty());
        grid().findViewById(R.id.volumeButton).performClick();
        assertTrue(Settings.getInstance().isVolumeEnabled(activity));
        // Turning volume back on records a sound at once, the click itself being played.
        assertFalse(sounds.isEmpty());
    }

    @Test
    public void rateOpensTheStorePageAndIsRemembered() {
        start();
        grid().findViewById(R.id.rateButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Rating opens the app's market page and marks the app as rated in Settings.
        assertEquals("market://details?id=com.melleria.manic", store.getDataString());
        assertTrue(Settings.getInstance().isRateUs(activity));
    }

    @Test
    public void rateUsDialogComesAfterLevelFiveAndItsNoAdsFormTurnsAdsOff() {
        start();
        // Marking level 5 solved meets the rate-us condition; winning level 1 with two taps then
        // triggers the request.
        Settings.getInstance().changeLevelState(5, Settings.StateLevel.SOLVED, activity);
        tap(squareViews().get(0));
        tap(squareViews().get(0));
        idle(1500);
        RateUsDialog dialog = (RateUsDialog) activity.getFragmentManager().findFragmentByTag(RateUsDialog.TAG);
        dialog.getView().findViewById(R.id.NoBt).performClick();
        idle(500);
        assertNull(activity.getFragmentManager().findFragmentByTag(RateUsDialog.TAG));
        // not again within 12 hours
        Settings.getInstance().requestShowRateUsDialog(activity);
        idle(500);
        assertNull(activity.getFragmentManager().findFragmentByTag(RateUsDialog.TAG));

        // A dialog shown by hand with the ads message; its Yes button opens the store and also
        // turns ads off and hides the banner.
        dialog = new RateUsDialog();
        dialog.setAdsMessage();
        dialog.show(activity.getFragmentManager(), RateUsDialog.TAG);
        idle(500);
        dialog.getView().findViewById(R.id.YesBt).performClick();
        assertEquals("market://details?id=com.melleria.manic", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(Settings.getInstance().isAdvertiseEnabled(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void paidNoAdsPurchaseTurnsAdsOff() {
        start();
        grid().findViewById(R.id.noAdsButton).performClick();
        // The click must have started the buy intent's IntentSender, which comes from
        // BillingService.getBuyIntent.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // the stand-in never pays: an unpaid or cancelled answer keeps the ads
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(Settings.getInstance().isAdvertiseEnabled(activity));
        // Only RESULT_OK with RESPONSE_CODE 0 turns ads off and hides the banner.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertFalse(Settings.getInstance().isAdvertiseEnabled(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        grid().findViewById(R.id.backButton).performClick();
        idle(1000);
        // A reopened grid hides noAdsButton once ads are off.
        assertEquals(View.GONE, grid().findViewById(R.id.noAdsButton).getVisibility());
    }

    /**
     * Overwrites a private static long of MainActivity and returns the old value; because the
     * fields are static, each check sets the clock state it needs first.
     */
    private static long interstitialTiming(String name, long value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        long old = field.getLong(null);
        field.setLong(null, value);
        return old;
    }

    private int interstitialsAfterReset() {
        // Returns how many "InterstitialAd" log lines exist since ShadowLog.clear(), i.e. all
        // interstitials shown so far, not only by this reset.
        activity.findViewById(R.id.Reset).performClick();
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void interstitialShowsAtMostOncePerGrowingDelay() throws Exception {
        start();
        ShadowLog.clear();
        interstitialTiming("mLastTimeAdShown", 0);
        interstitialTiming("mDelayBetweenInterstitial", 60000);
        // Last shown at 0 with a 60 s delay: the first reset shows one; an immediate second reset
        // shows none.
        assertEquals(1, interstitialsAfterReset());
        assertEquals(1, interstitialsAfterReset());
        interstitialTiming("mLastTimeAdShown", System.currentTimeMillis() - 119000);
        // 119 s after the last show still shows nothing, so the delay grew past 119 s after the 60
        // s show; at 121 s a second one shows.
        assertEquals(1, interstitialsAfterReset());
        interstitialTiming("mLastTimeAdShown", System.currentTimeMillis() - 121000);
        assertEquals(2, interstitialsAfterReset());
        interstitialTiming("mLastTimeAdShown", 0);
        interstitialTiming("mDelayBetweenInterstitial", 240000);
        assertEquals(3, interstitialsAfterReset());
        // After showing with a 240 s delay the field still reads 240000, so the delay no longer
        // grows at that size.
        assertEquals(240000, interstitialTiming("mDelayBetweenInterstitial", 240000));
    }

    @Test
    public void boardsShowAtOnceWhenSignedInElseAfterSignIn() {
        start();
        grid().findViewById(R.id.achieveButton).performClick();
        // Signed in after start, the achievements screen opens at once.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().stop();
        // After stop the client is signed out, so nothing starts now; the leaderboard opens only
        // once the posted onConnected runs within the 100 ms idle.
        activity.showLeaderBoard();
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(100);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recreatingKeepsTheGameInProgress() {
        start();
        tap(squareViews().get(0));
        controller.recreate();
        activity = controller.get();
        idle(1000);
        // After recreation the square is still at x 2 with Undo enabled, and laid out away from x
        // 0, so saved state was restored and drawn.
        assertEquals(2, firstSquare().position.x);
        assertTrue(activity.findViewById(R.id.Undo).isEnabled());
        assertNotEquals(0, squareViews().get(0).getX(), 0.1);
    }

    @Test
    public void solvingOpensTheNextLevelButNoneAfterTheLast() {
        start();
        Settings settings = Settings.getInstance();
        settings.changeLevelState(3, Settings.StateLevel.SOLVED, activity);
        // Solving level 3 opens level 4 only; level 5 stays closed.
        assertEquals(Settings.StateLevel.OPENED, settings.getStateOfLevel(4, activity));
        assertEquals(Settings.StateLevel.CLOSED, settings.getStateOfLevel(5, activity));
        // solving a level again keeps the next one solved
        settings.changeLevelState(4, Settings.StateLevel.SOLVED, activity);
        settings.changeLevelState(3, Settings.StateLevel.SOLVED, activity);
        // Re-solving level 3 leaves the already solved level 4 SOLVED instead of reopening it.
        assertEquals(Settings.StateLevel.SOLVED, settings.getStateOfLevel(4, activity));
        settings.changeLevelState(Settings.COUNT_LEVELS, Settings.StateLevel.SOLVED, activity);
        // Solving the last level opens nothing past COUNT_LEVELS; the level after it reads CLOSED.
        assertEquals(Settings.StateLevel.CLOSED, settings.getStateOfLevel(Settings.COUNT_LEVELS + 1, activity));
        List<Settings.Level> levels = settings.createLevelsList(activity);
        assertEquals(Settings.COUNT_LEVELS, levels.size());
        // List index is level minus one: level 1, never solved here, stays OPENED, while index 2
        // (level 3) is SOLVED.
        assertEquals(Settings.StateLevel.OPENED, levels.get(0).state);
        assertEquals(Settings.StateLevel.SOLVED, levels.get(2).state);
    }

    @Test
    public void rateUsDialogNeedsLevelFiveSolvedAndNoRating() {
        start();
        Settings settings = Settings.getInstance();
        // With level 5 unsolved this request shows nothing; with level 5 solved but already rated
        // the later one shows nothing either.
        settings.requestShowRateUsDialog(activity);
        settings.changeLevelState(5, Settings.StateLevel.SOLVED, activity);
        settings.setRateUs(activity);
        settings.requestShowRateUsDialog(activity);
        idle(500);
        assertNull(activity.getFragmentManager().findFragmentByTag(RateUsDialog.TAG));
    }

    @Test
    public void reportsWhileSignedOutAreCachedAndSentAfterSignIn() {
        // Only create() runs, so nothing has started the sign-in yet and reports must wait.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        GameCenterManager gameCenter = new GameCenterManager(activity);
        gameCenter.onCreate();
        // level 3 in 7 taps misses its fewest-taps achievement of 6
        gameCenter.onLevelCompleted(3, 7);
        gameCenter.onLevelCompleted(5, 30);
        assertTrue(Games.Achievements.incremented.isEmpty());
        assertTrue(Games.Leaderboards.submitted.isEmpty());
        gameCenter.onStart(activity);
        idle(100);
        // After sign-in only the later cached completion, level 5, is reported; level 3's
        // completion sends nothing.
        assertEquals(Arrays.asList("finish_level_5"), Games.Achievements.incremented);
        assertEquals(Arrays.asList(5L), Games.Leaderboards.submitted);
        gameCenter.onLevelCompleted(15, 8);
        // Once signed in, level 15 in 8 taps is reported at once, with its fewest-taps achievement
        // after the finish one.
        assertEquals(Arrays.asList("finish_level_5", "finish_level_15", "min_tap_level_15"), Games.Achievements.incremented);
    }
}
