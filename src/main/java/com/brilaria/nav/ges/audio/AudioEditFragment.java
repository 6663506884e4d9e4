/*
 * Shows a dialog for recording, playing and deleting the voice memo of one name, and drives an
 * AudioMemo built from that name. The name travels in the arguments bundle. onCreate reads it,
 * onCreateDialog builds the memo and the dialog, and onStart wires the three buttons once the
 * dialog exists. Playing disables Record and recording disables Play, so the two never overlap.
 * While attached, the activity's volume keys control the music stream. onStop stops any recording
 * or playback and restores the stream the activity had before.
 */
package com.brilaria.nav.ges.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.brilaria.nav.ges.util.DeleteConfirmationPrompt;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

public class AudioEditFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the memo name that onCreate later reads.
     */
    private static final String ARG_NAME = "filepath";
    private int activityVolumeStream;
    private AudioMemo memo;
    private String name;

    /**
     * Use this factory instead of the constructor so that the name is kept in the arguments and is
     * available again when the fragment is recreated.
     */
    public static AudioEditFragment newInstance(String name) {
        AudioEditFragment frag = new AudioEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.name = getArguments().getString(ARG_NAME);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The current stream is saved before it is overridden, so onStop can put it back.
        activityVolumeStream = activity.getVolumeControlStream();
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity c = getActivity();
        memo = new AudioMemo(c, name);
        AlertDialog.Builder b = new ThemedDialogBuilder(c);
        b.setTitle("Edit Voice Memo");
        if (memo.exists())
            b.setMessage("Tap Record or Play");
        else
            b.setMessage("Tap Record");
        // The listeners are null here and replaced in onStart. A listener set directly on the
        // button is not wrapped by AlertDialog's automatic dismiss, so the dialog stays open
        // across clicks.
        b.setPositiveButton("Play", null);
        b.setNeutralButton("Record", null);
        b.setNegativeButton("Delete", null);
        return b.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog. getButton returns the buttons only after that, so this
        // call must come first.
        super.onStart();
        final FragmentActivity c = getActivity();
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.setCanceledOnTouchOutside(true);


        final Button play = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button record = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        final Button delete = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        play.setEnabled(memo.exists());
        // A single object serves as both click listener and completion listener, so the stop click
        // and the natural end of playback share the playing flag.
        play.setOnClickListener(new PlayButtonListener() {
            private boolean playing = false;

            @Override
            public synchronized void onClick(View view) {
                playing = !playing;
                // A second click flips the flag back and takes the same reset path as completion,
                // passing null because onCompletion ignores the player argument.
                if (playing) {
                    record.setEnabled(false);
                    memo.play(this);
                    dialog.setMessage("Playing...");
                    play.setText("Stop");
                } else onCompletion(null);
            }

            // Runs when MediaPlayer reports the end, when Stop is clicked, and from AudioMemo.play
            // after a failed start. In every case it clears the flag, re-enables Record and
            // releases the player through stopPlaying.
            @Override
            public synchronized void onCompletion(MediaPlayer mediaPlayer) {
                playing = false;
                record.setEnabled(true);
                memo.stopPlaying();
                dialog.setMessage("Tap Record or Play");
                play.setText("Play");
            }
        });

        record.setOnClickListener(new View.OnClickListener() {
            private boolean recording = false;

            @Override
            public void onClick(View v) {
                recording = !recording;
                // If memo.record fails, it leaves no recorder, so isRecording is false and the
                // toggle is undone.
                if (recording) {
                    memo.record();
                    if (!memo.isRecording()) { // the recorder could not start
                        recording = false;
                        return;
                    }
                    play.setEnabled(false);
                    dialog.setMessage("Recording...");
                    record.setText("Stop");
                } else {
                    // stopRecording deletes the file when the recorder fails to stop, so existence
                    // is checked again before the buttons and message are updated.
                    memo.stopRecording();
                    boolean exists = memo.exists();
                    play.setEnabled(exists);
                    delete.setEnabled(exists);
                    if (exists)
                        dialog.setMessage("Tap Record or Play");
                    else
                        dialog.setMessage("Tap Record");
                    record.setText("Record");
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user confirms, the memo file is deleted. The dialog closes only if the
                // deletion succeeded, and that result is returned to the prompt.
                new DeleteConfirmationPrompt(c, "voice memo") {
                    @Override
                    protected boolean onDeleteConfirmed() {
                        boolean success = memo.delete();
                        if (success)
                            dialog.dismiss();
                        return success;
                    }
                };
            }
        });
        delete.setEnabled(memo.exists());
    }

    @Override
    public void onStop() {
        // Stops any recording or playback still running when the dialog leaves the screen, so
        // neither the recorder nor the player stays held.
        if (memo.isRecording())
            memo.stopRecording();
        if (memo.isPlaying())
            memo.stopPlaying();
        getActivity().setVolumeControlStream(activityVolumeStream);
        super.onStop();
    }

    private interface PlayButtonListener extends View.OnClickListener, MediaPlayer.OnCompletionListener {
    }


}
