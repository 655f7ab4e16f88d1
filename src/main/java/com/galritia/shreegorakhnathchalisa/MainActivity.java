/*
 * Plays one bundled audio track with a play/pause button and a seek bar, and shows interstitial
 * ads. onCreate loads an ad and calls coustomOpps, which starts a background thread that creates
 * the MediaPlayer, then enables the disabled controls on the UI thread and sets isPrepared. The
 * click listener toggles playback through onPlayOps and onStopOps, which set runFlag and start or
 * stop moveSeekBarThread, a handler task that refreshes the bar each second while playing.
 * exitOnAdClose ties the ad listener to exit, and onDestroy releases the player.
 */
package com.galritia.shreegorakhnathchalisa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    /**
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread.
     */
    public final Handler handler = new Handler();
    boolean runFlag;
    public SeekBar seekBar;
    Button cmd_play;
    Context appContext;
    MediaPlayer mp;
    public boolean isPrepared;
    /**
     * Re-posts itself every 1000 ms only while the player is playing, so once playback pauses or
     * ends the chain stops and onPlayOps must post it again; removing pending callbacks first
     * keeps at most one copy queued.
     */
    public Runnable moveSeekBarThread = new Runnable() {
        public void run() {
            handler.removeCallbacks(moveSeekBarThread);

            if (mp.isPlaying()) {
                // Max and progress are both in milliseconds, so the bar's position maps directly
                // to a seek target.
                seekBar.setMax(mp.getDuration());
                seekBar.setProgress(mp.getCurrentPosition());

                handler.postDelayed(this, 1000);
            }
        }
    };
    InterstitialAd mInterstitialAd;
    /**
     * Set only by showInterestial, so closing an ad shown from the play button leaves the activity
     * open.
     */
    boolean exitOnAdClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (exitOnAdClose) {
                    finish();
                }
            }
        });
        coustomOpps();
    }

    /**
     * With no ad loaded yet, the activity finishes at once instead of waiting for one.
     */
    public void showInterestial() {
        if (mInterstitialAd.isLoaded()) {
            exitOnAdClose = true;
            mInterstitialAd.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterestial();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Consuming the back key by returning true means exit happens only through the dialog's
        // Ok; Cancel has no listener and just dismisses.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
                quitDialog.setIcon(R.mipmap.ic_launcher);
                quitDialog.setTitle("Exit");
                quitDialog.setMessage("Are you sure you want to EXIT?");
                quitDialog.setNegativeButton("Cancel", null);
                quitDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                quitDialog.show();
                return true;
            default:
                return super.onKeyDown(keycode, event);
        }
    }

    /**
     * Controls start disabled because the player is built on another thread; the loader's UI
     * update is posted to the main thread, so it runs after onCreate has assigned seekBar and
     * cmd_play.
     */
    public void coustomOpps() {
        new MediaplayerLoaderThread().start();
        appContext = getApplicationContext();
        cmd_play = findViewById(R.id.button1);
        cmd_play.setEnabled(false);
        cmd_play.setOnClickListener(startStopListener);
        seekBar = findViewById(R.id.seekBar1);
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    public void onPlayOps(final Button button) {
        runFlag = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText("Pause - Gorakhnath Chalisa");
                button.invalidate();
            }
        });
        // The first seek bar refresh comes one second after playback starts.
        handler.postDelayed(moveSeekBarThread, 1000);
    }

    public void onStopOps(final Button button) {
        handler.removeCallbacks(moveSeekBarThread);
        runFlag = false;
        button.setText("Play - Gorakhnath Chalisa");
        button.invalidate();
    }

    @Override
    public void onStop() {
        // runFlag tells whether playback was running, so a paused or unprepared player is not
        // touched here.
        if (runFlag) {
            onStopOps(cmd_play);
            mp.pause();
            runFlag = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // mp stays null if the loader thread has not finished creating it.
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Share text is a fixed title line followed by a store listing address built from
                // the package id.
                String sAux = "\n\u0936\u094d\u0930\u0940 \u0917\u094b\u0930\u0916\u0928\u093e\u0925 \u091a\u093e\u0932\u0940\u0938\u093e Application With Audio and Lyrics\n\n";
                sAux = sAux + "https://play.google.com/store/apps/details?id=" + "com.galritia.shreegorakhnathchalisa" + "\n\n";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gorakhnath Chalisa");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(sendIntent, "choose one"));
            } catch (Exception iException) {

            }
        }
        return super.onOptionsItemSelected(item);
    }

    private class MediaplayerLoaderThread extends Thread {

        @Override
        public void run() {
            super.run();
            // MediaPlayer.create prepares the resource synchronously, which is why it runs off the
            // UI thread.
            mp = MediaPlayer.create(MainActivity.this, R.raw.goraknath_chalisa);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // On completion the bar returns to zero and the button label resets; the ticker
                // stops by itself because the player is no longer playing.
                public void onCompletion(MediaPlayer player) {
                    seekBar.setProgress(0);
                    onStopOps(cmd_play);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setMax(mp.getDuration());
                    seekBar.setProgress(mp.getCurrentPosition());
                    seekBar.setEnabled(true);
                    cmd_play.setEnabled(true);
                }
            });
            // Set last, after mp and its listener exist, so the click listener can rely on mp
            // being non-null.
            isPrepared = true;
        }
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The ticker's own setProgress calls also reach here with fromUser false; seeking only
            // on user drags keeps audio from jumping back every second.
            if (fromUser) {
                mp.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    View.OnClickListener startStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clicks before the loader thread finishes are ignored.
            if (isPrepared) {
                if(mInterstitialAd.isLoaded()){
                    // Closing this ad returns to the screen; only the exit ad finishes the activity.
                    mInterstitialAd.show();
                }
                // Toggles state: if paused at 30000 ms, start resumes from there and onPlayOps
                // schedules the ticker again.
                if (mp.isPlaying()) {
                    mp.pause();
                    onStopOps(cmd_play);
                } else {
                    mp.start();
                    onPlayOps(cmd_play);
                }

            }
        }
    };


}
