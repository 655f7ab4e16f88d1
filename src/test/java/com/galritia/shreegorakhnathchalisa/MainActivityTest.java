/*
 * Robolectric tests that drive MainActivity through its lifecycle and widgets against a fake 10000
 * ms track, so that ShadowMediaPlayer can prepare and play with no real audio. start registers the
 * media, launch builds the activity into the shared controller and activity fields, and
 * awaitLoaded waits for isPrepared before running posted main-looper tasks. Every test after that
 * moves playback time only through idle, which advances the main looper clock.
 * ShadowLoadedInterstitialAd stands in for the ad in one test and exposes its listener and shown
 * state through static fields.
 */
package com.galritia.shreegorakhnathchalisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Track duration in milliseconds given to the shadow player; seekBar.getMax() is expected to
     * equal it, and trackEndResetsBarAndButton idles LENGTH + 500 to pass the end.
     */
    static final int LENGTH = 10000;
    static final String PLAY = "Play - Gorakhnath Chalisa";
    static final String PAUSE = "Pause - Gorakhnath Chalisa";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start() throws InterruptedException {
        // The MediaInfo is keyed by the android.resource URI built from the package name and the
        // raw resource id; MediaInfo(LENGTH, 0) describes a 10000 ms track with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://com.galritia.shreegorakhnathchalisa/" + R.raw.goraknath_chalisa),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        launch();
        awaitLoaded();
    }

    void launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void awaitLoaded() throws InterruptedException {
        // Polls every 10 ms, up to 1000 times (about 10 s), until isPrepared is true; on timeout
        // the loop just ends and the assertions that follow fail. idle(Duration.ZERO) then runs
        // the main-looper tasks that are already due.
        for (int i = 0; i < 1000 && !activity.isPrepared; i++) {
            Thread.sleep(10);
        }
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        // Advances the main looper clock by duration and runs every task due by then; with
        // Duration.ZERO it runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    void launchAndPlay() throws InterruptedException {
        start();
        activity.cmd_play.performClick();
    }

    @Test
    public void launchEnablesControlsOnceTrackIsLoaded() throws Exception {
        start();
        assertEquals("Gorakhnath Chalisa", activity.getSupportActionBar().getTitle());
        assertEquals(PLAY, activity.cmd_play.getText());
        assertTrue(activity.cmd_play.isEnabled());
        assertTrue(activity.seekBar.isEnabled());
        assertEquals(LENGTH, activity.seekBar.getMax());
    }

    @Test
    public void clicksPlayThenPauseAndPositionHolds() throws Exception {
        launchAndPlay();
        assertTrue(activity.mp.isPlaying());
        assertEquals(PAUSE, activity.cmd_play.getText());

        // 1500 ms of playback gives a nonzero position. The position is read right after the pause
        // click, and the following 2 s idle must leave it unchanged.
        idle(Duration.ofMillis(1500));
        activity.cmd_play.performClick();
        int position = activity.mp.getCurrentPosition();
        idle(Duration.ofSeconds(2));
        assertFalse(activity.mp.isPlaying());
        assertTrue(position > 0);
        assertEquals(position, activity.mp.getCurrentPosition());
        assertEquals(PLAY, activity.cmd_play.getText());
    }

    @Implements(InterstitialAd.class)
    public static class ShadowLoadedInterstitialAd {
        static AdListener listener;
        static boolean shown;

        @Implementation
        protected void setAdListener(AdListener adListener) {
            listener = adListener;
        }

        @Implementation
        protected boolean isLoaded() {
            return !shown;
        }

        @Implementation
        protected void show() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = ShadowLoadedInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void closingTheAdShownOnPlayReturnsToTheScreen() throws Exception {
        launchAndPlay();
        assertTrue(ShadowLoadedInterstitialAd.shown);
        // Mimics the ad covering the screen: the activity is paused and stopped, the ad reports
        // closing, and the activity then restarts and resumes; afterwards it must not be finishing
        // and play must still work.
        controller.pause().stop();
        ShadowLoadedInterstitialAd.listener.onAdClosed();
        controller.restart().resume();
        assertFalse(activity.isFinishing());
        activity.cmd_play.performClick();
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void clickWhileLoadingIsIgnored() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        // The provider waits on the latch, so the track stays unprepared until countDown; the
        // click made meanwhile must leave the player stopped and the label at Play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        });
        launch();
        activity.cmd_play.performClick();
        loading.countDown();
        awaitLoaded();
        assertFalse(activity.mp.isPlaying());
        assertEquals(PLAY, activity.cmd_play.getText());
    }

    @Test
    public void progressFollowsPlaybackUntilPaused() throws Exception {
        launchAndPlay();
        idle(Duration.ofSeconds(1));
        int first = activity.seekBar.getProgress();
        assertTrue(first > 0);
        // Seek bar progress uses the player's millisecond units, so after 1 s it equals
        // getCurrentPosition exactly.
        assertEquals(activity.mp.getCurrentPosition(), first);
        idle(Duration.ofSeconds(1));
        assertEquals(activity.mp.getCurrentPosition(), activity.seekBar.getProgress());
        assertTrue(activity.seekBar.getProgress() > first);

        activity.cmd_play.performClick();
        int paused = activity.seekBar.getProgress();
        // Three more seconds after the pause must not move the bar, which shows that progress
        // updates stop with playback.
        idle(Duration.ofSeconds(3));
        assertEquals(paused, activity.seekBar.getProgress());
    }

    @Test
    public void onlyUserDragSeeks() throws Exception {
        start();
        // A progress change made from code reaches the listener with fromUser false, so the player
        // stays at 0; only the direct listener call with fromUser true seeks to 6000.
        activity.seekBar.setProgress(4000);
        idle(Duration.ZERO);
        assertEquals(0, activity.mp.getCurrentPosition());

        activity.seekBarChangeListener.onProgressChanged(activity.seekBar, 6000, true);
        idle(Duration.ZERO);
        assertEquals(6000, activity.mp.getCurrentPosition());
    }

    @Test
    public void trackEndResetsBarAndButton() throws Exception {
        launchAndPlay();
        // 10500 ms is past the end of the 10000 ms track, so the player completes and the bar and
        // button are reset.
        idle(Duration.ofMillis(LENGTH + 500));
        assertFalse(activity.mp.isPlaying());
        assertEquals(0, activity.seekBar.getProgress());
        assertEquals(PLAY, activity.cmd_play.getText());
    }

    @Test
    public void leavingTheScreenPausesPlayback() throws Exception {
        launchAndPlay();
        controller.pause().stop();
        assertFalse(activity.mp.isPlaying());
        assertEquals(PLAY, activity.cmd_play.getText());
    }

    @Test
    public void backKeyAsksBeforeExiting() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A true result means the back key is consumed and the exit dialog is shown instead of the
        // activity closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Exit", shadow.getTitle());
        assertEquals("Are you sure you want to EXIT?", shadow.getMessage());
        assertEquals(R.mipmap.ic_launcher, shadow.getIconId());

        // The negative button only dismisses the dialog; the positive button, on a fresh dialog,
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressedFinishes() throws Exception {
        start();
        // Unlike the back key through onKeyDown, onBackPressed finishes at once, with no dialog to
        // answer.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareStartsChooserWithStoreLink() throws Exception {
        start();
        assertEquals("Share", shadowOf(activity).getOptionsMenu().findItem(R.id.share).getTitle());
        shadowOf(activity).clickMenuItem(R.id.share);

        // The share item starts a chooser, and the ACTION_SEND intent is nested inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("choose one", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Gorakhnath Chalisa", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only contains is checked, so other text may surround the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.galritia.shreegorakhnathchalisa"));
    }
}
