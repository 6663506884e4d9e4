/*
 * Plays the video or audio stream named by the host activity's data extra in a VideoView and
 * titles the activity with the alert extra. loadContent first requests music-stream audio focus
 * and sets up playback only when the request returns AUDIOFOCUS_GAIN; otherwise only the loading
 * toast appears. Once set up, playback starts when the stream is prepared, and a focus change
 * pauses or resumes it.
 */
package com.brilaria.nav.ges.sp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.brilaria.nav.ges.R;

public class VideoFrag extends Fragment {
	
	VideoView videoView;
	/**
	 * Set in loadContent; onPause uses it, so loadContent must have run first.
	 */
	AudioManager audio;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.video_frag, container, false);
		videoView = (VideoView) view.findViewById(R.id.vv);
		loadContent();
		return view;
	}

	@Override
	public void onPause() {
		audio.abandonAudioFocus(new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				
			}
		});
		super.onPause();
	}
	
	public void loadContent() {
		Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_LONG).show();
		
		audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		// Pause playback whenever audio focus is lost
		int result = audio.requestAudioFocus(new OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {
				// Any loss of focus, brief or lasting, pauses the video; only a full gain resumes
				// it.
				if(focusChange != AudioManager.AUDIOFOCUS_GAIN) {
					videoView.pause();
				}
				else {
					videoView.resume();
				}
			}
		}, AudioManager.STREAM_MUSIC,
		AudioManager.AUDIOFOCUS_GAIN);
		
		if(result == AudioManager.AUDIOFOCUS_GAIN) {
			Intent i = getActivity().getIntent();
			getActivity().setTitle(i.getStringExtra("alert"));
			videoView.requestFocus();
			Log.d("videoFrag", "URI=" + i.getStringExtra("data"));
			// start waits for onPrepared, which fires once the stream set here is ready to play.
			videoView.setVideoURI(Uri.parse(i.getStringExtra("data")));
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.start();
				}
			});
			videoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audio.abandonAudioFocus(new OnAudioFocusChangeListener() {
						@Override
						public void onAudioFocusChange(int focusChange) {

						}
					});
				}
			});
		}
	}
}
