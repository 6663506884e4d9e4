/*
 * Runs a full-screen slideshow that flips through the views of a SlideshowAdapter over a black
 * background and keeps the screen on. Window focus drives playback: gaining focus starts flipping
 * and music, and losing it stops flipping, any memo and the music. A touch, or a return after
 * leaving the activity, opens a pause dialog with a speed bar, Resume and Exit. MemoPlayer, handed
 * to the flipper, reports through shouldShowNext whether a slide's memo has finished and restarts
 * flipping when it does. Music is delegated to MusicDialogHelper, with activity results forwarded
 * to it.
 */
package com.brilaria.nav.ges.slideshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.audio.AudioMemo;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;
import com.brilaria.nav.ges.util.view.AdapterViewFlipper;

import java.util.ArrayList;

public class SlideshowActivity extends Activity {

	/**
	 * Flip intervals in milliseconds; the range is 9000 ms.
	 */
	private static final int FLIP_DURATION_DEFAULT = 3000;
	protected static final int FLIP_DURATION_MAX = 10000;
	protected static final int FLIP_DURATION_MIN = 1000;
	protected static final int FLIP_DURATION_RANGE = FLIP_DURATION_MAX - FLIP_DURATION_MIN;
	private AdapterViewFlipper animator;
	private ViewSwitcher switcher;
	private int duration = FLIP_DURATION_DEFAULT;
	/**
	 * While true, regaining focus opens the pause dialog instead of resuming; only Resume or
	 * cancelling the dialog clears it.
	 */
	private boolean paused = false;
	private static final int BG_COLOR = Color.BLACK;
	private static final int SCREEN_ON_FLAG = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	private static final String TAG = "Slideshow";
	public static final String EXTRA_BOARD_NAMES = "com.brilaria.nav.ges.BoardNames";
	private MusicDialogHelper helper;
	private MemoPlayer memoPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slideshow);
		
		Window window = getWindow();
		window.setFlags(SCREEN_ON_FLAG, SCREEN_ON_FLAG);
        
		// The window and every ColorDrawable background in the decor tree are cleared, so only the
		// black decor color shows behind slides.
		window.setBackgroundDrawable(null);
		View decorView = window.getDecorView();
		clearViewBackgroundColors(decorView);
        decorView.setBackgroundColor(BG_COLOR);
        
        switcher = (ViewSwitcher) findViewById(R.id.slideshow_switcher);
		animator = (AdapterViewFlipper) findViewById(R.id.slideshow_flipper);
		animator.setFlipInterval(duration);
		
		System.gc();
		ArrayList<String> names = getIntent().getStringArrayListExtra(EXTRA_BOARD_NAMES);
		SlideshowAdapter adapter;
		if(names != null)
			adapter = new SlideshowAdapter(this, names);
		else
			adapter = new SlideshowAdapter(this);
		animator.setAdapter(adapter);
		animator.setOffscreenBufferSize(1);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(settings.getBoolean("slideshow_memos", false)) {
			memoPlayer = new MemoPlayer(this, animator);
			animator.setMemoPlayer(memoPlayer);
		}
		
		helper = new MusicDialogHelper(this, settings);
		if(settings.getBoolean("slideshow_music", false))
			helper.promptForMusic();
		
		// A single index selects from both arrays, so in and out animations come as a pair.
		int animIndex = Integer.parseInt(settings.getString("slideshow_anim", "0"));

		Resources res = getResources();
		TypedArray inAnimArray = res.obtainTypedArray(R.array.in_anim_ids);
		animator.setInAnimation(SlideshowActivity.this, inAnimArray.getResourceId(animIndex, 0));
		inAnimArray.recycle();
		
		TypedArray outAnimArray = res.obtainTypedArray(R.array.out_anim_ids);
		animator.setOutAnimation(SlideshowActivity.this, outAnimArray.getResourceId(animIndex, 0));
		outAnimArray.recycle();
		
		MWSmartPushUtil.start(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		startSlideshow(false);
		// Leaving for the helper's dialog or picker, or finishing, does not count as a pause.
		if(!isFinishing() && !helper.isDialogShowing()) {
			paused = true;
		}
		MWSmartPushUtil.end(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the window already has focus, no focus change will arrive, so the dialog is shown
		// here.
		if(paused && hasWindowFocus()) {
			pauseWithDialog();
		}
	}
	
	private void clearViewBackgroundColors(View v) {
		Drawable bg = v.getBackground();
		if(bg instanceof ColorDrawable) {
			v.setBackgroundDrawable(null);
		}
		if( v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for(int i = 0; i < count; i++)
				clearViewBackgroundColors(vg.getChildAt(i));
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The pause dialog takes focus itself, which arrives here as a loss and stops the
		// slideshow; once Resume or cancel clears paused, focus returns and playback restarts.
		if(hasFocus && paused) {
			pauseWithDialog();
		} else {
			startSlideshow(hasFocus);
			getWindow().setFlags(hasFocus ? SCREEN_ON_FLAG : 0, SCREEN_ON_FLAG);
			super.onWindowFocusChanged(hasFocus);
		}
	}
	
	private void startSlideshow(boolean play) {
		if(play) {
			// Child 1 of the switcher is the flipper; it replaces whatever the switcher showed
			// first.
			if(switcher.getCurrentView() != animator)
				switcher.setDisplayedChild(1);
			animator.startFlipping();
			
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
			
			helper.playMusic();
		} else {
			animator.stopFlipping();
			if(memoPlayer != null)
				memoPlayer.stop();
			helper.pauseMusic();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// Only ACTION_DOWN opens the dialog; other events go to the default handling.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			pauseWithDialog();
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}
	
	private void pauseWithDialog() {
		paused = true;
		AlertDialog.Builder builder = new ThemedDialogBuilder(this);
		builder.setTitle("Slideshow paused");
		
		LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.slideshow_pause_dialog, null);
		final SeekBar seekBar = (SeekBar) ll.findViewById(R.id.slideshow_pause_speed);
		final TextView label = (TextView) ll.findViewById(R.id.slideshow_pause_label);
		
		
		final int max = seekBar.getMax();
		// Faster speeds sit further right. Example with max 100 and 3000 ms: (2000 * 100) / 9000 =
		// 22, so progress is 78.
		int speed = (duration - FLIP_DURATION_MIN) * max / FLIP_DURATION_RANGE;
		seekBar.setProgress(max - speed);
		label.setText(getString(R.string.text_speed_label, (float) duration/1000));
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = max - seekBar.getProgress();
				// Integer division loses precision: progress 78 maps back to 22 * 9000 / 100 +
				// 1000 = 2980 ms; full right gives 1000 ms and full left 10000 ms.
				duration = progress * FLIP_DURATION_RANGE / max + FLIP_DURATION_MIN;
				animator.setFlipInterval(duration);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows dragging; the interval is applied in onStopTrackingTouch.
				int speed = max - seekBar.getProgress();
				int d = speed * FLIP_DURATION_RANGE / max + FLIP_DURATION_MIN;
				label.setText(getString(R.string.text_speed_label, (float) d /1000));
			}
		});
		
		builder.setView(ll);
		builder.setNegativeButton("Resume", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				paused = false;
			}
		});
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				paused = false;
			}
		});
		builder.show();
	}
	
	public static class MemoPlayer implements MediaPlayer.OnCompletionListener {

		private final AdapterViewFlipper vf;
		private final Activity act;
		private AudioMemo memo;
		private boolean playbackComplete;
		private boolean resumeFlippingWhenComplete;
		
		public MemoPlayer(Activity act, AdapterViewFlipper vf) {
			this.act = act;
			this.vf = vf;
		}
		
		/**
		 * The view's tag names the memo; a slide without one counts as complete at once, so it
		 * never holds the flipper.
		 */
		public void onShowNext(View view) {
			String name = (String) view.getTag();
			memo = new AudioMemo(act, name);
			resumeFlippingWhenComplete = false;
			if(memo.exists()) {
				playbackComplete = false;
				memo.play(this);
			} else {
				playbackComplete = true;
			}
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			playbackComplete = true;
			// Flipping restarts only if shouldShowNext refused an advance while this memo played.
			if(resumeFlippingWhenComplete)
				vf.startFlipping();
		}

		public void stop() {
			if(memo != null && memo.isPlaying())
				memo.stopPlaying();
		}

		public boolean shouldShowNext() {
			boolean showNext = true;
			// While a memo is still playing, the advance is refused and onCompletion is asked to
			// restart flipping.
			if(!playbackComplete) {
				resumeFlippingWhenComplete = true;
				showNext = false;
			}
			return showNext;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// helper is checked for null; any result the helper does not take goes to the default
		// handling.
		if(helper == null || !helper.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the music player before the activity is torn down.
		helper.onDestroy();
		super.onDestroy();
	}
}
