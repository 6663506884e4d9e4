/*
 * Adapts a list of board names to a grid whose cells show thumbnails decoded from a file path
 * derived from each name, downsampled by a settable factor. Clicking a cell flags its position for
 * update, then either passes the position and name to the attached listener or opens the board
 * editor with the result sent back to the fragment. Every cell view gets a drag listener that
 * places an insert marker on the side where the dragged board would land. On a drop onto a
 * different board, the drag's local state is notified and the board is moved. The dragged board's
 * name travels as the clip label and as the first clip item, and each cell's name is read from its
 * view tag.
 */
package com.brilaria.nav.ges;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.util.GenericBoardGridAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MainBoardGridAdapter extends GenericBoardGridAdapter implements
        AdapterView.OnItemClickListener {
    private final Context context;
    private final Fragment frag;
    /**
     * Passed to BitmapFactory as inSampleSize: 1 decodes at full size, and 2 halves width and
     * height, keeping a quarter of the pixels; a change affects only loads made after it.
     */
    private int sampleSize = 1;
    /**
     * Takes precedence over opening the editor; while it is null, a click starts
     * VisionBoardActivity instead.
     */
    public MyBoardsFragment.OnBoardClickListener listener;

    public MainBoardGridAdapter(Fragment f, ArrayList<String> names) {
        // Both the superclass and the context use the fragment's activity, so the fragment must
        // already be attached when the adapter is built.
        super(f.getActivity(), names);
        context = f.getActivity();
        frag = f;
    }

    @Override
    public Bitmap loadBitmap(String data) {
        Bitmap b = null;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            b = BitmapFactory.decodeStream(fs, null, options);
            // decodeStream signals undecodable data by returning null, and throwing here sends
            // that case through the same catch as a missing file.
            if (b == null)
                throw new FileNotFoundException(
                        "BitmapFactory.decodeStream() returned null");
        } catch (FileNotFoundException e) {
            b = null;
            e.printStackTrace();
        } finally {
            // fs stays null when the open itself failed; otherwise the stream is closed whether or
            // not decoding succeeded.
            if (fs != null)
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return b;
    }

    @Override
    public String getBitmapData(int pos) {
        return VisionBoard.getThumbnailPath(context, getName(pos));
    }

    @Override
    public View getView(int pos, View notUsed, ViewGroup parent) {
        View v = super.getView(pos, notUsed, parent);
        // Every view handed back carries a new DragListener, so each cell can act as a drop
        // target.
        v.setOnDragListener(new DragListener());
        return v;
    }

    @Override
    public void onImageLoaded(ImageView iv, String data, View rootView) {
        iv.setVisibility(View.VISIBLE);
        rootView.requestLayout();
        // match the insert marker's height to the loaded image
        View insert = rootView.findViewById(R.id.board_insert_marker);
        ViewGroup.LayoutParams lp;
        lp = insert.getLayoutParams();
        // The height is read from the image view as it stands now; requestLayout only schedules a
        // new layout pass.
        lp.height = iv.getHeight();
        insert.setLayoutParams(lp);
    }

    @Override
    public void onImageLoadBegin(ImageView iv, boolean modified, View rootView) {
        // A new view hides its image until it loads. A refreshed one keeps showing the old image.
        if (modified == false)
            iv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        super.flagForUpdate(position);
        // With a listener set, no activity is started here.
        if (listener != null) {
            listener.onBoardClick(position, getName(position));
        } else {
            Intent intent = new Intent(context, VisionBoardActivity.class);
            intent.putExtra("com.brilaria.nav.ges.board.visionBoardName",
                    getName(position));
            // Started from the fragment, so the result goes to the fragment's onActivityResult.
            frag.startActivityForResult(intent, MyBoardsFragment.REQUEST_EDIT);
        }
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int size) {
        this.sampleSize = size;
    }

    private class DragListener implements View.OnDragListener {
        private static final String TAG = "DragListener";

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Each cell holds its own marker, so only the cell under the drag shows one.
            View insert = v.findViewById(R.id.board_insert_marker);
            FrameLayout.LayoutParams lp;
            boolean result = true;
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d(TAG, "DragEvent STARTED");
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "DragEvent ENTERED");
                // For example, dragging the board at index 2 over index 5 puts the marker on the
                // right, because the board lands after it; over index 1 it goes on the left.
                int movingPos = getIndexOfName(event.getClipDescription()
                        .getLabel().toString());
                int hoverPos = getIndexOfName((String) v.getTag());
                // Hovering over the dragged board's own cell shows no marker.
                if (movingPos != hoverPos) {
                    // show the insert marker on the side the board will be placed
                    lp = (FrameLayout.LayoutParams) insert
                            .getLayoutParams();
                    if (movingPos < hoverPos)
                        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    else if (movingPos > hoverPos)
                        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    // The marker spans the full height of the hovered cell.
                    lp.height = v.getHeight();
                    insert.setLayoutParams(lp);
                    insert.setVisibility(View.VISIBLE);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "DragEvent EXITED");
                insert.setVisibility(View.INVISIBLE);
                break;
            case DragEvent.ACTION_DROP:
                Log.d(TAG, "DragEvent DROP");
                ClipData data = event.getClipData();

                int fromIndex = getIndexOfName(data.getItemAt(0).getText()
                        .toString());
                int toIndex = getIndexOfName((String) v.getTag());

                // A drop onto the dragged board's own cell only hides the marker.
                if (fromIndex != toIndex) {
                    // The drag must have been started with a CabListener as its local state, or
                    // this cast fails.
                    MyBoardsFragment.CabListener listener =
                            (MyBoardsFragment.CabListener) event.getLocalState();

                    listener.onDrop();

                    // The listener is told about the drop before the board is moved.
                    moveBoard(fromIndex, toIndex);
                }
                insert.setVisibility(View.INVISIBLE);

                break;
            // Returning true for STARTED is what lets the view receive later events, and ENDED
            // reaches each such view, so every marker is hidden when the drag finishes.
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d(TAG, "DragEvent ENDED");
                insert.setVisibility(View.INVISIBLE);
                break;
            default:
                // Actions not handled above, such as location updates, report false.
                result = false;
            }

            return result;
        }
    }

}
