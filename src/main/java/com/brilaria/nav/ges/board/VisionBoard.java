package com.brilaria.nav.ges.board;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.touch.TouchImageView;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.background.Background;
import com.brilaria.nav.ges.board.image.ImageElement;
import com.brilaria.nav.ges.board.text.TextElement;
import com.brilaria.nav.ges.util.ArrayUtils;
import com.brilaria.nav.ges.widget.BoardWidgetProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the board's elements in drawing order, with the last one frontmost, and persists them to
 * SharedPreferences.
 */
public class VisionBoard {

	static final String TAG = "VisionBoard";

	/**
	 * The format of the thumbnail written in
	 * {@link VisionBoard#renderToFile()}.
	 */
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	/**
	 * The file-suffix used when storing the thumbnail file, this value should
	 * match {@link #COMPRESS_FORMAT}
	 */
	private static final String FILE_SUFFIX = ".jpg";

	/**
	 * The mime type of the thumbnail file, this value should match
	 * {@link #COMPRESS_FORMAT}
	 */
	public static final String MIME_TYPE = "image/jpeg";

	/** The compression quality used when writing the thumbnail */
	private static final int COMPRESSION_PERCENTAGE = 100;

	/** The prefix used before the name of the thumbnail file */
	private static final String FILE_PREFIX = "thumbs_";

	/** The non-null layout acted upon by this board */
	public final ViewGroup layout;

	/** The non-null frame from which the layout is derived */
	public final FrameLayout frame;

	/** The non-null background element */
	public final Background background;

	/** List containing all BoardElements currently added */
	private final ArrayList<BoardElement> elements;

	/** The name of this board, used to name its thumbnail file */
	private String name;

	/** A reference to the Activity used with this VisionBoard */
	private Context context;

	/**
	 * Creates a new VisionBoard which acts upon the given layout and reads from
	 * the preferences found in the given SharedPreferences.
	 * 
	 * @param layout
	 *            The non-null ViewGroup to act upon
	 * @param prefs
	 *            A non-null preferences file to grab data from
	 */
	public VisionBoard(ViewGroup layout, SharedPreferences prefs, String name) {
		this.name = name;
		this.layout = layout;
		// The layout's parent must be a FrameLayout that contains the vb_background view.
		this.frame = (FrameLayout) layout.getParent();
		context = layout.getContext();

		background = new Background(context,
				(TouchImageView) frame.findViewById(R.id.vb_background), layout);
		// The background loads first so its URI can be passed to every image element.
		background.load(prefs);
		String backgroundUri = background.getUri();
		// "size" is the element count. Elements are stored at indexes 0 to size-1.
		int numOfElements = prefs.getInt("size", 0);
		Log.d("VB", name + " has " + numOfElements + " elements");
		elements = new ArrayList<BoardElement>(numOfElements);

		for (int i = 0; i < numOfElements; i++) {
			elements.add(BoardElement.inflateBoardElement(prefs, i, this,
					backgroundUri));
		}
	}

	/**
	 * Adds the given image into this Board
	 * 
	 * @param uri
	 *            The Uri of the Image
	 */
	public void addImage(Uri uri) {
		ImageElement ie = new ImageElement(this, uri);
		// Tilts a new image up to 45 degrees either side of upright. For example, 0.2 gives 342
		// and 0.8 gives 27.
		float num = (float) Math.random();
		if (num <= .5)
			ie.setRotation(360 - (num * 90));
		else
			ie.setRotation((num * 90) - 45);
		elements.add(ie);
	}

	/**
	 * Adds a new text element into this Board.
	 */
	public void addText() {
		elements.add(new TextElement(this));
	}

	public BoardElement getElement(int index) {
		return elements.get(index);
	}

	/**
	 * Matches by identity and returns -1 when the view is not on this board.
	 */
	public int indexOf(Manueverable m) {
		int numOfElements = elements.size();
		for (int i = 0; i < numOfElements; i++) {
			BoardElement element = elements.get(i);
			if (element.m == m) {
				return i;
			}
		}
		return -1;
	}

	public void delete(Manueverable m, boolean isSetAsBackground) {
		int numOfElements = elements.size();
		for (int i = 0; i < numOfElements; i++) {
			BoardElement element = elements.get(i);
			if (element.m == m) {
				// The loop breaks right after removing, so the index shift is harmless. The view
				// is removed from the layout even if no element matched.
				elements.remove(i);
				element.onDelete(isSetAsBackground);
				break;
			}
		}
		layout.removeView(m);
	}

	public void delete(Manueverable m) {
		delete(m, false);
	}

	/**
	 * Writes all data found in this VisionBoard to the given
	 * SharedPreferences file and then asynchronously updates all AppWidgets
	 * listed in that file.
	 * 
	 * @param prefs
	 *            The preference file to write to
	 */
	public void saveToPrefs(final SharedPreferences prefs) {
		// The worker reads a copy, as the list may change on the UI thread meanwhile.
		final ArrayList<BoardElement> elements = new ArrayList<BoardElement>(this.elements);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// clear() removes keys left over from deleted elements. The widget list is read
				// first and written back.
				String widgets = prefs.getString("widgets", "");
				@SuppressLint("CommitPrefEdits")
				SharedPreferences.Editor prefsEditor = prefs.edit().clear()
						.putString("widgets", widgets);
				prefsEditor.putInt("size", elements.size());
				int i = 0;
				for (BoardElement element : elements) {

					// Each index equals the list position, so saved order is drawing order.
					element.writeToPrefs(i, prefsEditor);
					i++;
				}
				background.save(prefsEditor);
				prefsEditor.apply();
				int[] widgetIds = ArrayUtils.fromIntArrayString(widgets);
				Log.d(TAG, "updating " + widgets + " or " + Arrays.toString(widgetIds));
				BoardWidgetProvider.updateWidgets(context,
						AppWidgetManager.getInstance(context), widgetIds, true);
				return null;
			}
		}.execute();
	}

	/**
	 * Renders a thumbnail of this Board and saves it as
	 * "thumbs_" + {@link #name} + ".jpg"
	 */
	public void renderToFile() {
		Bitmap.Config config = Bitmap.Config.RGB_565;
		Bitmap bmp;
		// Reuses the drawing cache when it is enabled. Otherwise it draws into a new RGB_565
		// bitmap, which has no alpha.
		if (frame.isDrawingCacheEnabled()) {
			Log.d("VB", "Getting Drawing cache");
			frame.buildDrawingCache();
			bmp = frame.getDrawingCache();
		} else {
			int width = frame.getWidth(), height = frame.getHeight();
			// Skips rendering before layout, because createBitmap throws on a zero size.
			if (width == 0 || height == 0)
				return;
			bmp = Bitmap.createBitmap(width, height, config);
			Canvas c = new Canvas(bmp);
			frame.draw(c);
		}
		// Drawing happens on the calling thread. Only compressing and writing the file run in the
		// background.
		final Bitmap bitmap = bmp;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FileOutputStream out = null;
				try {
					out = getThumbnailOutputStream(context);
					bitmap.compress(COMPRESS_FORMAT, COMPRESSION_PERCENTAGE,
							out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (out != null)
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns the OutputStream used to write to the unique filename for this
	 * VisionBoard used to store thumbnails.
	 * 
	 * @param c
	 *            The Context of this VisionBoard
	 * @return The thumbnail OutputStream
	 * @throws FileNotFoundException
	 */
	private FileOutputStream getThumbnailOutputStream(Context c)
			throws FileNotFoundException {
		// The file name must match the one getThumbnailPath builds. The file is private; sharing
		// hands other apps a content Uri of the FileProvider instead.
		return c.openFileOutput(FILE_PREFIX + name + FILE_SUFFIX, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the absolute path of the thumbnail file associated with this
	 * VisionBoard.
	 * 
	 * @return The absolute path of a rendered thumbnail
	 */
	public String getThumbnailPath() {
		return getThumbnailPath(frame.getContext(), name);
	}

	public static String getThumbnailPath(Context c, String name) {
		return c.getFileStreamPath(FILE_PREFIX + name + FILE_SUFFIX)
				.getAbsolutePath();
	}

	/**
	 * Returns the content Uri under which the FileProvider (see the manifest) shares the
	 * thumbnail of the named board with other apps.
	 */
	public static Uri getThumbnailUri(Context c, String name) {
		return FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider",
				new File(getThumbnailPath(c, name)));
	}

	public static String getDirPath(Context c, String name) {
		return c.getFilesDir().getAbsolutePath() + File.separator + name;
	}

	/**
	 * Moves the element of the given Manueverable to the back of the elements
	 * structure.
	 * 
	 * @param m
	 *            The Manueverable whose element is moved
	 */
	public void bringElementToFront(Manueverable m) {
		int numOfElements = elements.size();
		for (int i = 0; i < numOfElements; i++) {
			BoardElement element = elements.get(i);
			// Moving an element to the end of the list makes it draw and save last.
			if (element.m == m) {
				elements.remove(i);
				elements.add(element);
				break;
			}
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The context must be a VisionBoardActivity. Otherwise the cast throws ClassCastException.
	 */
	public void setManueverableBeingEditted(ImageView iv, BoardElement be, Manueverable man) {
		((VisionBoardActivity)context).setManueverableBeingEditted(iv, be, man);
		
	}

	public void setBackgroundFromManueverable(final Uri uri) {
		((VisionBoardActivity)context).setBackgroundFromManueverable(uri);
	 }

}
