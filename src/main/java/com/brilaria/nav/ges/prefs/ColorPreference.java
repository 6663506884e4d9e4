/*
 * Lets the user pick a color in a dialog with red, green and blue sliders, and stores it as an int
 * preference. oldColor holds the committed value, loaded in onSetInitialValue. newColor holds the
 * value being edited and changes as the sliders move. showDialog sets up the views after the
 * dialog appears, and onNewColorInitialized makes the sliders match newColor. onDialogClosed
 * either saves newColor or discards it. SavedState carries the edited color across view
 * recreation, and onBindView paints the current color into the settings row's preview.
 */
package com.brilaria.nav.ges.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.Color;

/**
 * Class to allow the user to choose colors in the options screen.
 */
public class ColorPreference extends DialogPreference {
    /**
     * Used when nothing has been persisted yet.
     */
    private static final int DEFAULT_COLOR = android.graphics.Color.BLACK;

    private final Context context;
    /**
     * Null until the dialog view is first created; onRestoreInstanceState treats a non-null value
     * as a sign that the dialog view exists.
     */
    private RelativeLayout layout;
    private ImageView preview;

    private int oldColor;
    /**
     * Equals oldColor except while the dialog is open with unsaved slider changes.
     */
    private int newColor;

    private TextView oldColorView;
    private TextView newColorView;

    /**
     * Creates a new color preference.
     *
     * Note: Takes care of dialog settings on its own, as well as the widget for the settings.
     * @param attrs The layout definitions from the xml file
     */
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setDialogLayoutResource(R.layout.color_pref_layout);
        setPositiveButtonText("OK");
        setNegativeButtonText("Cancel");
        setDialogIcon(null);
        setDialogTitle("Choose Color");
        setWidgetLayoutResource(R.layout.color_pref_widget);
    }

    @Override
    protected void onBindView(View view) {
        ViewGroup group=null;
        try{
            group = (ViewGroup)view;
        }catch(ClassCastException e){
            e.printStackTrace();
        }
        if(group!=null) {
            preview = (ImageView) group.findViewById(R.id.color_pref_widget);
            // Expects the widget layout's image to hold a ColorDrawable, which is recolored in
            // place.
            ColorDrawable d=(ColorDrawable)preview.getDrawable();
            d.setColor(newColor);
        }
        super.onBindView(view);
    }

    @Override
    public int getWidgetLayoutResource() {
        return R.layout.color_pref_widget;
    }

    @Override
    protected View onCreateDialogView() {
        // Kept so the later setup steps can find the sliders and color views; the cast requires a
        // RelativeLayout root in color_pref_layout.
        layout = (RelativeLayout)super.onCreateDialogView();
        return layout;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Runs after super.showDialog because the dialog and its buttons only exist once it has
        // been shown.
        onShowDialog();
    }


    /**
     * Sets up the old and new color views and the color sliders.
     */
    private void onShowDialog() {
        try{
            // The Cancel button is reused to show the current color and the layout's own view is
            // hidden; if the dialog is not an AlertDialog, the cast fails and the layout's view is
            // used instead.
            oldColorView = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
            layout.findViewById(R.id.color_pref_old_color).setVisibility(View.GONE);
            oldColorView.setTextAppearance(context, R.style.TextAppearance_ColorPreference);
            oldColorView.setText("Current");
        }catch(ClassCastException e){
            oldColorView = (TextView)layout.findViewById(R.id.color_pref_old_color);
        }

        // The shadow keeps the label readable on both dark and light backgrounds.
        oldColorView.setShadowLayer(4, 0, 0, android.graphics.Color.BLACK);
        oldColorView.setBackgroundColor(oldColor);

        // Sets the sliders before the listener is attached, so these initial setProgress calls do
        // not go through it.
        onNewColorInitialized();

        final SeekBar redSlider = (SeekBar)layout.findViewById(R.id.slider_red);
        final SeekBar greenSlider = (SeekBar)layout.findViewById(R.id.slider_green);
        final SeekBar blueSlider = (SeekBar)layout.findViewById(R.id.slider_blue);

        final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each slider hands its progress to the matching Color.change* helper and replaces
                // newColor with the result, leaving the other sliders' effect in place.
                if (seekBar == redSlider) {
                    newColor = Color.changeRed(newColor, progress);
                } else if (seekBar == greenSlider) {
                    newColor = Color.changeGreen(newColor, progress);
                } else if (seekBar == blueSlider) {
                    newColor = Color.changeBlue(newColor, progress);
                }
                // Updates the live preview on every move.
                newColorView.setBackgroundColor(newColor);
            }

        };

        redSlider.setOnSeekBarChangeListener(listener);
        greenSlider.setOnSeekBarChangeListener(listener);
        blueSlider.setOnSeekBarChangeListener(listener);
    }

    /**
     * Shows the new color in its view and sets the sliders from it. Called initially when the user
     * presses the color preference item. Ensures state is consistent when user changes screen orientation or
     * does something that would trigger a new view to be attached to the dialog.
     */
    private void onNewColorInitialized() {
        final View view = layout.findViewById(R.id.color_pref_new_color);

        try{
            // Same fallback pattern as the old color: the OK button shows the new color, or the
            // layout's view is used when the dialog is not an AlertDialog.
            newColorView = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            view.setVisibility(View.GONE);
            newColorView.setTextAppearance(context, R.style.TextAppearance_ColorPreference);
            newColorView.setText("New");
        }catch(ClassCastException e){
            newColorView = (TextView)view;
        }

        newColorView.setShadowLayer(4, 0, 0, android.graphics.Color.BLACK);
        newColorView.setBackgroundColor(newColor);

        final SeekBar redSlider = (SeekBar)layout.findViewById(R.id.slider_red);
        final SeekBar greenSlider = (SeekBar)layout.findViewById(R.id.slider_green);
        final SeekBar blueSlider = (SeekBar)layout.findViewById(R.id.slider_blue);


        // Syncs the sliders from newColor's channels; for 0xFF336699 they become 51, 102 and 153.
        redSlider.setProgress(android.graphics.Color.red(newColor));
        greenSlider.setProgress(android.graphics.Color.green(newColor));
        blueSlider.setProgress(android.graphics.Color.blue(newColor));

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistInt(newColor);
            // Moving oldColor forward makes a later Cancel revert to this saved color.
            oldColor = newColor ;
            oldColorView.setBackgroundColor(newColor);

            // preview is null if onBindView has not yet run.
            if (preview != null) {
                ColorDrawable d=(ColorDrawable) preview.getDrawable();
               d.setColor(newColor);
                preview.invalidate();
            }
        } else {
            // Cancel discards the slider edits so the next dialog starts from the saved color.
            newColor = oldColor;
            newColorView.setBackgroundColor(oldColor);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        try {
            // Accepts strings such as "#RRGGBB"; an unparsable default is rethrown with the
            // preference key added to the message.
            return android.graphics.Color.parseColor(typedArray.getString(index));
        } catch(IllegalArgumentException e) {
            throw new IllegalArgumentException("The default value of the " +
                    "\"" + getKey() + "\" ColorPreference is not a valid color", e);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            oldColor = getPersistedInt(DEFAULT_COLOR);
        } else {
            oldColor =  (Integer)defaultValue ;
            // Writes the default immediately so later reads find a stored value.
            persistInt((Integer)defaultValue);
        }

        newColor = oldColor;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);

        } else {
            SavedState prefState = (SavedState)state;
            super.onRestoreInstanceState(prefState.getSuperState());

            newColor = prefState.value;
            // The dialog was open when the state was saved, so its views are synced to the
            // restored color.
            if (layout != null) { // Dialog is showing -- set the new color
                onNewColorInitialized();
            } }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // Only persistent preferences keep the in-progress color across recreation.
        if (isPersistent()) { // Save the color being edited
            final SavedState state = new SavedState(superState);
            state.value = newColor;
            return state;
        } else {
            return superState;
        }
    }

    /* Saved state class conforming to Android API specs */
    private static class SavedState extends BaseSavedState {
        /**
         * Holds the in-progress newColor, not the saved one.
         */
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes: the super state first, then the
            // int.
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Android's Parcelable mechanism uses this CREATOR to rebuild SavedState.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
