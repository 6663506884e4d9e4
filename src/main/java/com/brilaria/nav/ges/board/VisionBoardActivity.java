/*
 * Runs the screen for editing one vision board. On creation it picks a board name, loads its
 * preferences from a draft if one exists and otherwise from the saved file, and builds a
 * VisionBoard over the layout. Menu actions start pickers and editors, and onActivityResult sends
 * each result to a handler that changes the board. On pause the board is rendered and, unless the
 * user is leaving through confirmExit, written to the draft. confirmExit then decides whether to
 * keep the saved copy or discard the changes. The flags waitingForResult,
 * isBackPressedBeforeOnPause and deleted carry state between these callbacks.
 */
package com.brilaria.nav.ges.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.BigActionBarHelper;
import com.brilaria.nav.ges.DrawerActivity;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.audio.AudioMemo;
import com.brilaria.nav.ges.board.background.BackgroundPickerActivity;
import com.brilaria.nav.ges.board.image.ImageElement;
import com.brilaria.nav.ges.board.text.TextElement;
import com.brilaria.nav.ges.net.Bing;
import com.brilaria.nav.ges.net.PublishActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.DraftHelper;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;
import com.brilaria.nav.ges.util.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VisionBoardActivity extends FragmentActivity
{
	private static final String TAG = "VisionBoardActivity";
	
	/**
	 * Request codes that onActivityResult switches on to choose a handler; PICK_IMAGE and
	 * PICK_BACKGROUND share one handler, which tells them apart by this code.
	 */
	public static final int EDIT_TEXT = 1;
	public static final int PICK_IMAGE = 2;
	public static final int PICK_BACKGROUND = 3;
	public static final int EDIT_IMAGE = 4;
	public static final int AVIARY = 5;
	
	/**
	 * Intent extra keys; EXTRA_BACKGROUND is read only when the board is new, and EXTRA_INDEX
	 * names the element an edit result applies to.
	 */
	public static final String EXTRA_BACKGROUND = "com.brilaria.nav.ges.board.backgroundBitmap";
	public static final String EXTRA_INDEX = "com.brilaria.nav.ges.board.index";
	public static final String EXTRA_VISION_BOARD_NAME = "com.brilaria.nav.ges.board.visionBoardName";
	public static final String EXTRA_WIDGET_ID = "com.brilaria.nav.ges.board.widgetID";
	public static final String EXTRA_FROM_DRAWER = "from_drawer";
	
	// The JPEG quality used when saving bitmaps locally
	private static final int LOCAL_IMAGE_COMPRESSION = 100;
	
	private VisionBoard vb;
	private BigActionBarHelper abHelper;
	/**
	 * True from startActivityForResult until onActivityResult runs; while it is set, onTouchEvent
	 * reports every touch as unhandled.
	 */
	private boolean waitingForResult = false;
	private String vbDirPath;
	private String name;
	private SharedPreferences prefs;
	/**
	 * Holds the result of deleteVisionBoard; when true, onPause neither renders the board nor
	 * writes a draft.
	 */
	private boolean deleted = false;
	/**
	 * True when the intent had no name or an empty one; answering "No" in the exit dialog then
	 * removes the whole board, not just the draft.
	 */
	private boolean newBoard = false;
	/**
	 * Set by the first touch anywhere on the frame and read only by confirmExit when it decides
	 * whether to ask about saving.
	 */
	private boolean modified = false;
	private ImageView memoView;
	private AudioMemo memo;
	
	//Temp
	private ImageView beingEditted;
	/**
	 * These three are set together by setManueverableBeingEditted and read only by the AVIARY
	 * result handler, so they must be set before that result arrives.
	 */
	private ImageElement beingEdittedBE;
	private Manueverable man;
	
	/**
	 * Set by confirmExit and cleared on each resume; while it is set, onPause does not overwrite
	 * the draft, because the exit dialog decides what is kept.
	 */
	private boolean isBackPressedBeforeOnPause = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.abHelper = new BigActionBarHelper(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vb);
		
		setupActionBar();
		
		Intent intent = getIntent();
		this.name = intent.getStringExtra(EXTRA_VISION_BOARD_NAME);
		this.newBoard = name == null || name.isEmpty();
		
		if(newBoard)
		{ //If this is a new board, create new prefs file
			// A new board gets a generated name, so its prefs file and image directory cannot
			// clash with an existing board.
			name = PrefsUtils.getUniqueName();
			prefs = PrefsUtils.getVisionBoardPrefs(this, name);
		}
		else //If not, get prefs from draft file (if available) or real file
		{
			// A leftover draft takes priority, which restores unsaved edits from an earlier pause.
			if(DraftHelper.hasDraft(this, name))
				prefs = DraftHelper.getDraft(this, name);
			else
				prefs = PrefsUtils.getVisionBoardPrefs(this, name);
		}
		vbDirPath = VisionBoard.getDirPath(this, name);
		// The return value of mkdir is ignored, so an existing directory is fine.
		new File(vbDirPath).mkdir();
		
		vb = new VisionBoard((ViewGroup) findViewById(R.id.vb_layout), prefs, name);
		final FrameLayout frame = (FrameLayout) findViewById(R.id.vb_frame);
		
		// Transparent overlay that covers the frame. It returns false, so the touch still reaches
		// the views beneath it. It then removes itself, so only the first touch sets modified.
		View touchCatcher = new View(this);
		touchCatcher.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				modified = true;
				frame.removeView(v);
				v.setOnTouchListener(null);
				return false;
			}
		});
		// catches the first touch to mark the board as modified
		frame.addView(touchCatcher, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		
		// Audio memo UI
		memo = new AudioMemo(this, name);
		setupMemo(frame);
		
		// Only a new board takes its starting background from the intent; a data URI wins over a
		// bitmap extra, and a bitmap is first saved to a file so the background always gets a URI.
		if(newBoard) //Only check the intent if we are a new board
		{
			if(intent.getData() != null) //If we got a URI, pass it down automatically
				vb.background.setBackground(intent.getData());
			else if(intent.hasExtra(EXTRA_BACKGROUND)) //If we got a Bitmap, save it then pass the URI down automatically
			{
				Bitmap bg = intent.getParcelableExtra(EXTRA_BACKGROUND);
				Uri uri = saveBitmapLocally(this, name, bg);
				vb.background.setBackground(uri);
			}
		}
		
		MWSmartPushUtil.start(this);
	}
	
	private void setupMemo(FrameLayout frame)
	{
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Dip values are turned into pixels and truncated; at a density of 2.0, pad is 32 px and
		// the button is 128 by 128 px.
		final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm);
		final int dp64 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, dm);
		
		memoView = new ImageView(this);
		memoView.setPadding(pad, pad, pad, pad);
		memoView.setClickable(true);
		memoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each click toggles the memo: it plays when stopped and stops when playing.
				setMemoState(!memo.isPlaying());
			}
		});
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp64, dp64);
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		
		// Added after the touch overlay, so it sits above it and gets its own clicks.
		frame.addView(memoView, lp);
		updateMemo();
		// Starting with false sets the play icon without playing anything.
		setMemoState(false);
	}
	
	private void updateMemo()
	{
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if(memo.exists())
			memoView.setVisibility(View.VISIBLE);
		else
			memoView.setVisibility(View.INVISIBLE);
	}
	
	private void setMemoState(boolean play)
	{
		// Playing needs an existing memo; if there is none, the else branch just shows the play
		// icon again.
		if(play && memo.exists())
		{
			memo.play(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					memo.stopPlaying();
					// When playback ends, the memo is stopped and the icon is reset through the
					// non-playing branch.
					setMemoState(false);
				}
			});
			memoView.setImageResource(R.drawable.pause_audio);
		}
		else
		{
			if(memo.isPlaying())
				memo.stopPlaying();
			memoView.setImageResource(R.drawable.play_audio);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Visibility is refreshed each time the window regains focus, so changes made to the memo
		// while focus was away show up here.
		if(hasFocus)
			updateMemo();
	}
	
	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isBackPressedBeforeOnPause = false;
	}
	
	@Override
	protected void onPause()
	{
		// The render happens on every pause unless the board was deleted; the draft is written
		// only when the pause did not come through confirmExit.
		if(!deleted)
			vb.renderToFile();
		if(!isBackPressedBeforeOnPause && !deleted)
		{
			vb.saveToPrefs(DraftHelper.getDraft(this, name));
			DraftHelper.leavingEvent(this, name, false);
		}
		MWSmartPushUtil.end(this);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result or one without data is ignored, but waitingForResult is still cleared
		// so touches work again.
		if(resultCode == RESULT_OK && data != null)
			switch(requestCode)
			{
			case EDIT_TEXT: handleTextEditResult(data); break;
			case PICK_IMAGE:
			case PICK_BACKGROUND: handleImagePickResult(requestCode, data); break;
			case EDIT_IMAGE: handleImageEditResult(data); break;
			case AVIARY: handleImageEditAviaryResult(data); break;
			}
		waitingForResult = false;
	}
	
	private void handleImagePickResult(int requestCode, Intent data)
	{
		Uri imageUri = null;
		ArrayList<String> uris = null;
		// Without a data URI the result is a list of URIs, a color or a camera bitmap, checked in
		// that order.
		if(data.getData() == null)	//We have either multiple uris, a color, or a camera bitmap
		{
			uris = data.getStringArrayListExtra("com.brilaria.nav.ges.URIS");
			if(uris != null)
			{ //we have multiple URIs!
				// A list of URIs is used only when adding images; for a background it is dropped,
				// and imageUri stays null.
				if(requestCode == PICK_IMAGE)
					for(int i = 0; i < uris.size(); i++)
						vb.addImage(Uri.parse(uris.get(i)));
			}
			else
			{
				// -1 means no color extra was sent, which is taken to mean a camera bitmap in the
				// "data" extra.
				int color = data.getIntExtra("color", -1);
				if(color == -1)  //We must have a camera bitmap
				{
					Bitmap camBmp = (Bitmap) data.getExtras().get("data");
					Bitmap bmp = UiUtils.scaleBitmap(this, camBmp);
					imageUri = saveBitmapLocally(this, name, bmp);
					// scaleBitmap may return the same object it was given, so the scaled copy is
					// recycled only when it is a separate bitmap.
					camBmp.recycle(); //Free up some memory (otherwise we will have two bitmaps in memory)
					if(camBmp != bmp)
						bmp.recycle();
				}
				else
					vb.background.setBackground(color);
			}
		}
		else
		{
			imageUri = data.getData();
			if(! imageUri.isAbsolute())
			{//Should never happen.
				String errorMessage = "The returned URI is not absolute!"
						+ " BAD BAD BAD!";
				throw new UnsupportedOperationException(errorMessage);
			}
		}
		// Multiple URIs were already added above, so a single image is added only when no list was
		// present; in the color case imageUri is null and only the error log runs.
		if(requestCode == PICK_IMAGE)
		{	//Don't add uris if they were already added
			if(uris == null)
				vb.addImage(imageUri);
		}
		else
		{
			Log.d(TAG, "Set background...");
			if(imageUri != null)
				vb.background.setBackground(imageUri);
			else
				Log.e(TAG, "imageUri == null");
		}
	}
	
	/**
	 * Scales the bitmap and writes it as a JPEG at quality 100 into the board's directory under a
	 * unique name, then returns a file URI. It returns null, after a toast, if the file cannot be
	 * opened. If canonicalising the path fails, the absolute path is used.
	 */
	public static Uri saveBitmapLocally(Activity act, String name, Bitmap bmp)
	{
		if(bmp == null)
			throw new NullPointerException("bmp == null");
		
		File dir = new File(VisionBoard.getDirPath(act, name));
		dir.mkdir();
		File imageFile = new File(dir, "img_" + PrefsUtils.getUniqueName()
				+ ".jpg");
		Bitmap scaledBitmap = UiUtils.scaleBitmap(act, bmp);
		
		FileOutputStream out; //Local image compression
		try
		{
			out = new FileOutputStream(imageFile);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			Toast.makeText(act, "Error compressing image", Toast.LENGTH_SHORT).show();
			return null;
		}
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, LOCAL_IMAGE_COMPRESSION
				, out);
		try
		{
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			imageFile = imageFile.getCanonicalFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			imageFile = imageFile.getAbsoluteFile();
		}
		return Uri.fromFile(imageFile);
	}
	
	private void handleImageEditResult(Intent data)
	{
		// A missing index falls back to element 0; the cast assumes that element is an
		// ImageElement.
		int index = data.getIntExtra(EXTRA_INDEX, 0);
		ImageElement imageElement = (ImageElement) vb.getElement(index);
		
		// Missing extras default to a black frame color, with both shadow and frame on.
		int color = data.getIntExtra("com.brilaria.nav.ges.FRAME_COLOR", Color.BLACK);
		boolean shadow = data.getBooleanExtra("com.brilaria.nav.ges.HAS_SHADOW", true);
		boolean frame = data.getBooleanExtra("com.brilaria.nav.ges.HAS_FRAME", true);
		
		imageElement.changeDecoration(color, shadow, frame);
	}
	
	private void handleImageEditAviaryResult(Intent data)
	{
		// The new URI is applied in three places: the view, the element and the Manueverable.
		beingEditted.setImageURI(data.getData());
		beingEdittedBE.setUriPath(data.getData().toString());
		man.setUriPath(data.getData());		// as a URI
	}
	
	private void handleTextEditResult(Intent resultData)
	{
		int index = resultData.getIntExtra(EXTRA_INDEX, 0);
		TextElement textElement = (TextElement) vb.getElement(index);
		
		// Missing extras default to black text and left gravity; text and font may be null.
		int color = resultData.getIntExtra("color", Color.BLACK);
		int gravity = resultData.getIntExtra("gravity", Gravity.LEFT);
		String text = resultData.getStringExtra("string");
		String typeface = resultData.getStringExtra("font");
		
		textElement.changeText(color, text, gravity, typeface);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vb_menu, menu);
		
		// The share, add-image and background intents are built once, when the menu is created,
		// and stored on their items for onOptionsItemSelected to start.
		Intent chooserIntent = getShareChooserIntent(this, name);
		MenuItem shareItem = menu.findItem(R.id.vb_menu_share);
		shareItem.setIntent(chooserIntent);
		
		Intent getGalleryImage = new Intent();
		getGalleryImage.setType("image/*");
		getGalleryImage.setAction(Intent.ACTION_GET_CONTENT);
		Intent addCameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent searchForImage = new Intent(this, Bing.class);
		searchForImage.putExtra(EXTRA_VISION_BOARD_NAME, name);
		
		// The gallery request is the main chooser target, and the Bing activity and camera are
		// offered as extra entries; the same gallery and camera intents are reused below for the
		// background chooser.
		Intent imageChooserMenu = Intent.createChooser(getGalleryImage
				, "Get image from...");
		imageChooserMenu.putExtra(Intent.EXTRA_INITIAL_INTENTS
				, new Intent[]{ searchForImage, addCameraImage });
		
		MenuItem imgItem = menu.findItem(R.id.vb_menu_add_image);
		imgItem.setIntent(imageChooserMenu);
		
		Intent getBgImage = Intent.createChooser(getGalleryImage
				, "Get Background from...");
		Intent bgPicker = new Intent(this, BackgroundPickerActivity.class);
		Intent searchBgImage = new Intent(this, Bing.class);
		// The background search is asked to return a single image.
		searchBgImage.putExtra("Bing.PICK_MULTIPLE", false);
		searchBgImage.putExtra(EXTRA_VISION_BOARD_NAME, name);
		getBgImage.putExtra(Intent.EXTRA_INITIAL_INTENTS
				, new Intent[]{ addCameraImage, searchBgImage, bgPicker });
		MenuItem bgItem = menu.findItem(R.id.vb_menu_change_bg);
		bgItem.setIntent(getBgImage);
		// The background object gets the edit-background item so it can manage that item itself.
		vb.background.setEditMenuItem(menu.findItem(R.id.vb_menu_edit_bg));
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		abHelper.fixMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Creates an Intent properly configured with {@link Intent#EXTRA_STREAM}
	 * to share a VisionBoard
	 * @param context The Context used to build the Intents
	 * @param vbName The name of the vision board
	 * @return The generated Intent (~ready to be passed to startActivity())
	 */
	public static Intent getShareChooserIntent(Context context, String vbName)
	{
		// The thumbnail URI is attached as a stream with read permission; publish copies this
		// intent, so it keeps the stream and flag.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		Uri uri = VisionBoard.getThumbnailUri(context, vbName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		final Intent publish = new Intent(shareIntent);
		publish.setClass(context, PublishActivity.class);
		publish.putExtra("image_name", vbName);
		
		// A second ACTION_SEND copy is aimed at Gallery, with the board name added.
		final Intent sendOff = new Intent(Intent.ACTION_SEND);
		sendOff.setType("image/jpeg");
		sendOff.putExtra(Intent.EXTRA_STREAM, uri); //Send off picture
		sendOff.setClass(context, Gallery.class);
		sendOff.putExtra("image_name", vbName);
		
		Intent chooserIntent = Intent.createChooser(shareIntent, "Share with...");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
				, new Intent[]{publish, sendOff});
		// Permission necessary to send off picture
		chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return chooserIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		final int id = item.getItemId();
		// Every plain menu item except edit-background first sends the background a back press;
		// its return value is ignored here.
		if(!item.hasSubMenu() && id != R.id.vb_menu_edit_bg)
			vb.background.onBackButtonPressed();
		switch(id)
		{
		case android.R.id.home:
			confirmExit(true);
			break;
		case R.id.vb_menu_add_image: startActivityForResult(item.getIntent(), PICK_IMAGE); break;
		case R.id.vb_menu_add_text: vb.addText(); break;
		case R.id.vb_menu_change_bg: startActivityForResult(item.getIntent(), PICK_BACKGROUND); break;
		case R.id.vb_menu_audio: this.memo.edit(this); break;
		case R.id.vb_menu_share: startActivity(item.getIntent()); break;
		case R.id.vb_menu_delete: onDeleteMenuClick(); break;
		default: ret = super.onOptionsItemSelected(item);
		} return ret;
	}
	
	/**
	 * Ends editing either through up navigation (navUp true) or by finishing (false). It shows a
	 * Yes/No save dialog only when the board is new, was touched or has a draft.
	 */
	private void confirmExit(final boolean navUp)
	{
		// Set before any dialog or finish, so the onPause that follows does not write a draft.
		isBackPressedBeforeOnPause = true;
		Log.d(TAG, "modified = " + modified);
		if(newBoard || modified || DraftHelper.hasDraft(this, name))
		{
			DraftHelper.leavingEvent(this, name, true);
			AlertDialog.Builder builder = new ThemedDialogBuilder(this);
			builder.setTitle("Save?");
			builder.setMessage("Save this VisionBoard?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// "Yes" swaps the draft prefs for the board's real prefs file, writes the
					// board into it, and then removes the draft.
					prefs = PrefsUtils.getVisionBoardPrefs(VisionBoardActivity.this, name);
					vb.saveToPrefs(prefs);
					DraftHelper.deleteDraft(VisionBoardActivity.this, name);
					if(navUp) navUp();
					else finish();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DraftHelper.deleteDraft(VisionBoardActivity.this, name);
					// "No" always drops the draft, and for a new board also removes the board
					// itself.
					if(newBoard)
						PrefsUtils.deleteVisionBoard(VisionBoardActivity.this, name);
					if(navUp) navUp();
					else finish();
				}
			});
			// Not cancelable, so leaving always goes through one of the two buttons.
			builder.setCancelable(false);
			builder.create().show();
		}
		else
		{
			Log.d(TAG, "Nothing to save");
			if(navUp) navUp();
			else finish();
		}
	}
	
	/**
	 * Asks for confirmation; only "Yes" deletes the board and finishes, and "No" just closes the
	 * dialog.
	 */
	public void onDeleteMenuClick()
	{
		AlertDialog.Builder builder = new ThemedDialogBuilder(this);
		builder.setTitle("Delete?");
		builder.setMessage("Delete this VisionBoard?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// deleted holds the result of the deletion. If it fails, onPause still renders and
				// saves a draft. A draft name left by an earlier pause is dropped, so the drawer does
				// not reopen the board.
				deleted = PrefsUtils.deleteVisionBoard(VisionBoardActivity.this, name);
				DraftHelper.leavingEvent(VisionBoardActivity.this, name, true);
				finish();
			}
		});
		builder.setNegativeButton("No", null);
		builder.show();
	}
	
	/**
	 * The cast to ImageElement means only image elements can be registered here.
	 */
	public void setManueverableBeingEditted(ImageView iv, BoardElement be,
			Manueverable m)
	{
		this.beingEditted = iv;
		this.beingEdittedBE = (ImageElement) be;
		this.man = m;
	}
	
	public void setBackgroundFromManueverable(Uri uri)
	{
		vb.background.setBackground(uri);
	}
	
	/**
	 * Navigates up to the parent activity, asking the drawer to select
	 * its first entry.
	 */
	private void navUp()
	{
		// CLEAR_TOP with SINGLE_TOP returns to an existing parent instead of stacking a new one,
		// and the extra tells the drawer which section to show.
		final Intent upIntent = NavUtils.getParentActivityIntent(this);
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		upIntent.putExtra(DrawerActivity.EXTRA_SELECTION, DrawerActivity.SELECTION_MY_BOARDS);
		startActivity(upIntent);
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{ // Ignore touches while waiting for an activity result
		// The super call is skipped while waiting, so such touches are always reported as
		// unhandled.
		return !waitingForResult && super.onTouchEvent(ev);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Set before delegating, so every request made through this class blocks touches until its
		// result returns.
		waitingForResult = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onBackPressed()
	{
		// The exit prompt appears only when the background reports it has nothing to deselect;
		// otherwise this back press just deselects it.
		if(vb.background.onBackButtonPressed()) //background will return false if it needs to deselect itself first
			confirmExit(false);
	}
}
