/*
 * Wraps one voice memo file in the app's private files directory, named from a caller-given name.
 * Record, play, stop and delete work through at most one MediaRecorder and one MediaPlayer. A
 * non-null recorder means a recording is under way, and a non-null player means playback was
 * started and not yet released. play saves the activity's volume control stream and stopPlaying
 * restores it.
 */
package com.brilaria.nav.ges.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AudioMemo {

    private static final String TAG = "AudioMemo";

    private final Activity act;
    private final String name;
    private final String filepath;
    private int volumeControlStream;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    public AudioMemo(Activity activity, String name) {
        act = activity;
        this.name = name;
        // The name "goal1" gives the path <filesDir>/goal1_memo.3gp.
        filepath = act.getFilesDir().getAbsolutePath() + "/" + name + "_memo.3gp";
    }

    public boolean exists() {
        return new File(filepath).exists();
    }

    /**
     * The fragment is shown with a null tag and builds its own AudioMemo from the same name.
     */
    public void edit(FragmentActivity activity) {
        AudioEditFragment frag = AudioEditFragment.newInstance(name);
        frag.show(activity.getSupportFragmentManager(), null);
    }

    public void play(MediaPlayer.OnCompletionListener listener) {
        player = new MediaPlayer();
        player.setOnCompletionListener(listener);
        volumeControlStream = act.getVolumeControlStream();
        try {
            player.setDataSource(filepath);
            player.prepare();
            player.start();
            // The music stream is switched only after the player has started successfully.
            act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.e(TAG, "Error playing file.", e);
            Toast.makeText(act, "Error playing audio.", Toast.LENGTH_LONG).show();
            // The listener resets the UI and normally calls stopPlaying, which already releases
            // the player and sets it to null.
            listener.onCompletion(player);
            if (player != null) player.release(); // unless the listener stopped it already
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void stopPlaying() {
        if (player != null) { // also once playback has completed on its own
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        // This runs even when no player remains, so the saved stream is restored on every stop.
        act.setVolumeControlStream(volumeControlStream);
    }

    void record() {
        // The setters follow MediaRecorder's required order: source, then format, then output file
        // and encoder, all before prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filepath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Error preparing recorder", e);
            Toast.makeText(act, "Error recording audio.", Toast.LENGTH_LONG).show();
            // The recorder is released and cleared on a failed prepare, so isRecording reports
            // false to the caller.
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
    }

    boolean isRecording() {
        return recorder != null;
    }

    /**
     * Requires that a recording is under way, because recorder is dereferenced without a null
     * check.
     */
    void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Error stopping recorder", e);
            // MediaRecorder.stop throws when no valid audio was captured, so the unusable file is
            // removed and exists becomes false.
            new File(filepath).delete();
        }
        recorder.release();
        recorder = null;
    }

    public boolean delete() {
        File file = new File(filepath);
        // A missing file counts as successfully deleted.
        return file.exists() ? file.delete() : true;
    }

}
