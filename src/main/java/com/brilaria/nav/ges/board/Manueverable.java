/*
 * Wraps one board element's child view, a TextView or an ImageView, and turns touches on it into
 * edits: one finger drags, two fingers pinch-scale and twist-rotate, and a double tap opens a
 * dialog that edits, deletes or sets the image as background. Position, scale and raw rotation
 * live in fields that BoardElement reads back when saving. VisionBoard is called to reorder,
 * delete or hand work to its activity. setPos and setDimens take effect only on the next measure
 * pass.
 */
package com.brilaria.nav.ges.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.image.ImageEditActivity;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import com.brilaria.nav.ges.board.text.TextElement;
import com.brilaria.nav.ges.util.ScaleGestureDetector;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

public class Manueverable extends FrameLayout {

	/**
	 * Size of the snapping band that setRotation uses.
	 */
	private static final float MAX_DEGREES_TO_CLAMP = 4f;

	/**
	 * Longest gap from the first tap's up event to the second's that still counts as a double tap.
	 */
	private static final long MAX_TAP_SEPARATION_MILLIS = 500;

	/**
	 * A one-finger touch held longer than this after its down time stops counting as a tap.
	 */
	private static final long MAX_TAP_DURATION_MILLIS = 200;

	/**
	 * When false, a drag moves the view only once the touch has stopped counting as a tap.
	 */
	private static final boolean MOVE_DURING_TAP = false;

	/**
	 * When true, each event after a touch stops being a tap raises this view and moves its element
	 * to the end of the board's list, which is also the save order.
	 */
	private static final boolean BRING_TO_FRONT_ON_TRANSFORM = true;

	private final VisionBoard vb;

	/**
	 * Ids of the first and second fingers, so getAngle keeps measuring the same two pointers even
	 * when their indices shift.
	 */
	private final int[] pointerIDs = new int[2];

	/**
	 * Fed every two-finger event; its scale factor is multiplied into scl on each move.
	 */
	private final ScaleGestureDetector det;

	/**
	 * Saved position and drag origin; during a drag only the view moves, and these catch up on the
	 * up event or after a two-finger phase.
	 */
	private int x, y;

	/**
	 * A pending center set by setPos; NaN means none, and onMeasure sets it back to NaN once
	 * applied.
	 */
	private float centerX = Float.NaN, centerY = Float.NaN;

	private float scl = 1f;

	/**
	 * Set by two-finger events so that the next one-finger move re-bases the drag instead of
	 * jumping.
	 */
	private boolean wasJustTwo;

	private int width, height;

	/**
	 * rotateAngle is the raw angle before snapping; beginRotationAngle is the finger angle minus
	 * the rotation when the second finger landed, so twisting continues from the current rotation.
	 */
	private float rotateAngle, beginRotationAngle;

	/**
	 * Stays true until the finger leaves the slop, the touch outlasts the tap limit, or a second
	 * finger lands; reset on up or cancel.
	 */
	private boolean currentIsTap = true;

	private int posx, posy;

	private long lastTapTime;

	/**
	 * Taken together with lastTapTime to detect a double tap.
	 */
	private boolean lastWasTap;

	/**
	 * Square of the system touch slop, so distances compare without a square root.
	 */
	private final double MAX_TAP_DIST_SQUARED;

	/**
	 * Used to map the touch points through the current transformations placed
	 * upon this View.
	 */
	private final float[] touchPoints = new float[4];
	/**
	 * Handed to VisionBoard when the image editor opens, so its result can reach this element.
	 */
	private BoardElement be;
	/**
	 * Passed to VisionBoard.delete so the element's onDelete knows its image became the
	 * background.
	 */
	private boolean isSetAsBackground = false;
	/**
	 * Image Uri that is sent to the editor and used as the board background; setUri and setUriPath
	 * both set it.
	 */
	private Uri uri;

	public Manueverable(Context con, VisionBoard vb, BoardElement be) {
		super(con);
		det = new ScaleGestureDetector(con, null);

		float slop = ViewConfiguration.get(con).getScaledTouchSlop();
		MAX_TAP_DIST_SQUARED = slop * slop;
		this.vb = vb;
		this.be = be;
	}

	/**
	 * Claims every touch, so child views never receive events and all gestures go through
	 * onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * Moves the view only; x and y keep the drag origin.
	 */
	private void location(int xdis, int ydis) {
		setX(xdis);
		setY(ydis);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (!isEnabled())
			return false;

		// Runs on every event of a drag or pinch, not just once.
		if (BRING_TO_FRONT_ON_TRANSFORM && !currentIsTap) {
			bringElementToFront();
			requestLayout();
		}

		// Raw screen coordinates are used because view-local ones shift as the view itself moves.
		int eventX = (int) ev.getRawX();
		int eventY = (int) ev.getRawY();

		int actionMasked = ev.getActionMasked();

		if (ev.getPointerCount() == 1) {
			if (actionMasked == MotionEvent.ACTION_DOWN) {
				pointerIDs[0] = ev.getPointerId(0);
				posx = eventX;
				posy = eventY;
			} else {
				if (currentIsTap) {
					double dX = eventX - posx;
					double dY = eventY - posy;
					double distSquared = dX * dX + dY * dY;

					// For example, with a slop of 16 pixels the limit is 256, so a move of 10 by
					// 13 pixels (100 + 169 = 269) ends the tap.
					if (distSquared > MAX_TAP_DIST_SQUARED
							|| ev.getEventTime() - ev.getDownTime() > MAX_TAP_DURATION_MILLIS)
						currentIsTap = false;

				}

				if (actionMasked == MotionEvent.ACTION_MOVE) {
					if (!wasJustTwo) {
						if (MOVE_DURING_TAP || !currentIsTap) {
							// For example, x at 100 with the finger down at raw 300 and now at 340
							// places the view at 140.
							location(x + eventX - posx, y + eventY - posy);
						}
					} else {
						// On the first move after two fingers, the current finger and view
						// position become the new origin.
						posx = eventX;
						posy = eventY;
						x = (int) getX();
						y = (int) getY();
						wasJustTwo = false;
					}
				} else if (actionMasked == MotionEvent.ACTION_UP) {
					if (currentIsTap) {
						// A second tap whose up comes within 500 ms of the first tap's up opens
						// the dialog and clears the pair.
						if (lastWasTap
								&& ev.getEventTime() - lastTapTime < MAX_TAP_SEPARATION_MILLIS) {
							onEditGesture();
							lastWasTap = false;
						} else {
							lastWasTap = true;
							lastTapTime = ev.getEventTime();
						}
					}
					if (currentIsTap == false) {
						// Commits the dragged position so that saving and the next drag start from
						// where the view now sits.
						x = (int) getX();
						y = (int) getY();
						wasJustTwo = false;
					}
					currentIsTap = true;
				}
			}
		} else if (ev.getPointerCount() == 2) {
			// Any two-finger event ends tap status and marks the drag for re-basing.
			currentIsTap = false;
			wasJustTwo = true;
			det.onTouchEvent(ev);
			if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
				pointerIDs[1] = ev.getPointerId(1);
				// For example, a rotation of 30 with fingers at 10 degrees gives -20; fingers
				// later at 25 degrees rotate the view to 45.
				beginRotationAngle = getAngle(ev) - rotateAngle;
			} else if (actionMasked == MotionEvent.ACTION_MOVE) {
				// Scale compounds across moves from the stored scl.
				setScale(scl * det.getScaleFactor());
				float currentAngle = getAngle(ev);

				// Java's remainder keeps the sign, so the result lies strictly between -360 and
				// 360.
				float angle = (currentAngle - beginRotationAngle) % 360;

				setRotation(angle);
			}
		}

		// Cancel also resets, so an aborted gesture cannot leave the next touch marked as a
		// non-tap.
		if (actionMasked == MotionEvent.ACTION_UP
				|| actionMasked == MotionEvent.ACTION_CANCEL)
			currentIsTap = true;

		return true;
	}

	/**
	 * Reorders the board list first, so the element is saved last, matching its new top place in
	 * the view stack.
	 */
	private void bringElementToFront() {
		vb.bringElementToFront(this);
		bringToFront();
	}

	private void onEditGesture() {
		// The context must be an Activity. Results return to it with the request codes of
		// VisionBoardActivity.
		final Activity con = (Activity) getContext();
		AlertDialog.Builder builder = new ThemedDialogBuilder(getContext());
		builder.setTitle("Edit?");
		// The child's type picks the dialog: text gets Edit, Cancel and Delete, and anything else
		// gets the image item list.
		final View child = getChildAt(0);
		if (child instanceof TextView) {
			builder.setMessage("Do you want to edit this text?");
			builder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int num) {
					Manueverable m = Manueverable.this;
					TextView text = (TextView) child;
					TextElement element = (TextElement) vb.getElement(vb
							.indexOf(m));
					Intent intent = new Intent(con, TextEditActivity.class);
					// The index extra lets the result handler find the element again.
					intent.putExtra(
							"com.brilaria.nav.ges.board.index",
							vb.indexOf(m));
					intent.putExtra("string", text.getText().toString());
					intent.putExtra("color", text.getTextColors()
							.getDefaultColor());
					intent.putExtra("gravity", text.getGravity());
					intent.putExtra("font", element.getTypefacePath());
					con.startActivityForResult(intent, VisionBoardActivity.EDIT_TEXT);
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					vb.delete(Manueverable.this, isSetAsBackground);
					Toast.makeText(con, "Item Deleted", Toast.LENGTH_LONG)
							.show();
				}
			});
		} else {
			// Item positions 0 to 3 follow the order of the array resource, so a change there must
			// be mirrored in the switch.
			builder.setItems(R.array.image_element_edit_dialog_items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int num) {
							switch (num) {
							case 0:
								editBorder(con, child);
								break;
							case 1:
								editImage(con, child);
								break;
							case 2:
								delete(con, child);
								break;
								
							case 3:
								setAsBackground(con, child);
								break;

							default:
								break;
							}
						}

						private void editBorder(final Activity con,
								final View child) {
							Manueverable m = Manueverable.this;
							ImageView iv = (ImageView) child;
							Intent intent = new Intent(con,
									ImageEditActivity.class);
							// Frame, frame color and shadow are read back from the image view's
							// padding, its tag and this view's background.
							boolean hasFrame = iv.getPaddingTop() > 0;
							int color = (Integer) iv
									.getTag(R.id.tag_image_element_bg);
							boolean hasShadow = m.getBackground() != null;

							intent.putExtra(
									"com.brilaria.nav.ges.board.index",
									vb.indexOf(m));
							intent.putExtra(
									"com.brilaria.nav.ges.HAS_FRAME",
									hasFrame);
							intent.putExtra(
									"com.brilaria.nav.ges.FRAME_COLOR",
									color);
							intent.putExtra(
									"com.brilaria.nav.ges.HAS_SHADOW",
									hasShadow);

							con.startActivityForResult(intent, VisionBoardActivity.EDIT_IMAGE);
						}

						private void editImage(final Activity con,
								final View child) {
						    // Opens the editor on this element's Uri with five tools, asking for
						    // JPEG output at quality 100.
						    Intent i = new Intent(con, FeatherActivity.class);

						    i.setData(uri);					    
						    
						    i.putExtra("tools-list", new String[] {
									"EFFECTS",
									"DRAWING",
									"CROP",
									"TILT_SHIFT", 
									"MEME"
								});

							i.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
							i.putExtra("output-quality", 100);
							
							// Recorded on the activity before launching, so the AVIARY result can
							// be applied to this image.
							vb.setManueverableBeingEditted((ImageView)child, be, Manueverable.this);
							
						    con.startActivityForResult(i, VisionBoardActivity.AVIARY);

						}

						private void delete(final Activity con, final View child) {
							vb.delete(Manueverable.this, isSetAsBackground);
							Toast.makeText(con, "Item Deleted",
									Toast.LENGTH_LONG).show();
						}

						private void setAsBackground(final Activity con, final View child) {
							// The background changes and the flag is set before asking, so either
							// answer keeps the new background and any later delete passes true.
							vb.setBackgroundFromManueverable(uri);
							isSetAsBackground = true;
							AlertDialog.Builder deleteBuilder = new ThemedDialogBuilder(con);
							deleteBuilder.setTitle("Delete?");
							deleteBuilder.setMessage("Delete original image?");
							deleteBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									delete(con, child);									
								}
							});
							deleteBuilder.setNegativeButton("No", null);
							deleteBuilder.create().show();
						}
					});

		}
		AlertDialog dialog = builder.create();
		// A touch outside the dialog dismisses it without action.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Returns the direction from the first finger to the second in degrees, from -180 to 180,
	 * after mapping both through this view's matrix into parent coordinates; a second finger
	 * directly right gives 0, directly below gives 90.
	 */
	private float getAngle(MotionEvent ev) {
		int pointer0 = ev.findPointerIndex(pointerIDs[0]);
		int pointer1 = ev.findPointerIndex(pointerIDs[1]);

		touchPoints[0] = ev.getAxisValue(MotionEvent.AXIS_X, pointer0);
		touchPoints[1] = ev.getAxisValue(MotionEvent.AXIS_Y, pointer0);

		touchPoints[2] = ev.getAxisValue(MotionEvent.AXIS_X, pointer1);
		touchPoints[3] = ev.getAxisValue(MotionEvent.AXIS_Y, pointer1);

		getMatrix().mapPoints(touchPoints);

		float xDist = touchPoints[2] - touchPoints[0];
		float yDist = touchPoints[3] - touchPoints[1];
		return (float) Math.toDegrees(Math.atan2(yDist, xDist));
	}

	/**
	 * Sets both the saved position and the drawn one.
	 */
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		location(x, y);
	}

	@Override
	public void setRotation(float angle) {
		// Only angles less than 4 degrees past a multiple of 90, moving away from zero, snap to
		// it. For example, 92.5 draws as 90, -93 as -90, and 88 stays 88. rotateAngle keeps the
		// raw value; it is stored last, as View.setRotation skips a value equal to getRotation().
		if (Math.abs(angle % 90) < MAX_DEGREES_TO_CLAMP) {
			super.setRotation(((int) angle / 90) * 90);
		} else {
			super.setRotation(angle);
		}
		rotateAngle = angle;
	}

	/**
	 * Stores the factor for saving and for pinch compounding, and applies it to both axes.
	 */
	public void setScale(float scl) {
		this.scl = scl;
		setScaleX(scl);
		setScaleY(scl);
	}

	/**
	 * A zero width lets the measured width stand, while height never falls below the measured one.
	 */
	public void setDimens(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * Center in parent coordinates, applied once on the next measure.
	 */
	public void setPos(float x, float y) {
		this.centerX = x;
		this.centerY = y;
	}

	public int getLocationX() {
		return x;
	}

	public int getLocationY() {
		return y;
	}

	/**
	 * Returns the raw angle, so saving and the next twist ignore snapping.
	 */
	@Override
	public float getRotation() {
		return rotateAngle;
	}

	public float getScale() {
		return scl;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a width of 200 and a center x of 400 place the left edge at 300.
		int newWidth = width != 0 ? width : getMeasuredWidth();
		int newHeight = Math.max(height, getMeasuredHeight());
		setMeasuredDimension(newWidth, newHeight);
		if (!Float.isNaN(centerX) && !Float.isNaN(centerY)) {
			float tX = centerX - newWidth / 2;
			float tY = centerY - newHeight / 2;
			setLocation((int) tX, (int) tY);
			centerX = Float.NaN;
			centerY = Float.NaN;
		}
	}



	public void setUri(Uri uri) {
		this.uri = uri;
		
	}

	public void setIsBackgroundImage() {
		isSetAsBackground = true;
	}

	public void setUriPath(Uri uri) {
		this.uri = uri;
		
	}




}
