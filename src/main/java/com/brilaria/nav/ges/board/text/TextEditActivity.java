/*
 * Edits one board text element's string, colour, horizontal alignment and font, starting from the
 * launching Intent's extras and showing a live preview TextView. Typing in the EditText refreshes
 * the preview, which is wrapped by autobreak when the "autobreak" preference is on. The RGB
 * sliders rewrite color, and the two spinners set gravity and typeface. Back, the button and the
 * home arrow all call createResult, which returns the current values under the same extra keys.
 * The aff button opens AffirmationActivity when an unlock code is confirmed in preferences;
 * otherwise it asks for a promo code and validates it asynchronously first.
 */
package com.brilaria.nav.ges.board.text;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dordaren.sp.MWPromoCodeListener;
import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.net.AffirmationActivity;
import com.brilaria.nav.ges.net.PromoCodeDialog;

public class TextEditActivity extends Activity {

	public static final String EXTRA_GRAVITY = "gravity";
	private EditText edit;
	private TextView text;
	private int color;
	public static final String EXTRA_COLOR = "color";
	public static final String EXTRA_TEXT = "string";
	public static final String EXTRA_FONT = "font";
	private int index;
	protected int gravity;
	private String typeface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textedit);
		setupActionBar();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		// The element index is only carried through and returned unchanged by createResult, so the
		// caller can tell which element the result belongs to.
		index = intent.getIntExtra("com.brilaria.nav.ges.board.index", 0);
		color = intent.getIntExtra(EXTRA_COLOR, Color.GRAY);
		text = (TextView) findViewById(R.id.edit_preview);
		text.setHorizontallyScrolling(true);
		text.setTextColor(color);
		String defaultString = this.getString(R.string.default_text);
		String string = intent.getStringExtra(EXTRA_TEXT);
		// EXTRA_TEXT must be present, since string is dereferenced here. Text equal to the default
		// placeholder is shown as empty, so the user starts from a blank field instead of editing
		// the placeholder.
		if (!string.equals(defaultString))
			text.setText(string);
		else
			text.setText("");
		edit = (EditText) findViewById(R.id.edit_text);
		edit.setHorizontallyScrolling(true);
		if (!string.equals(defaultString))
			edit.setText(string);
		// The preference is read once and captured by the watcher, so changing it while this
		// screen is open has no effect until it is created again.
		final boolean autobreak = settings
				.getBoolean("autobreak", true);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence c, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence c, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				String s = e.toString();
				if (autobreak)
					s = autobreak(s);
				// Only the preview receives the wrapped text, while the EditText keeps what was
				// typed. createResult reads the preview, so the returned string includes any
				// inserted line breaks.
				text.setText(s);
			}
		});
		SeekBar red = (SeekBar) findViewById(R.id.slider_red);
		SeekBar green = (SeekBar) findViewById(R.id.slider_green);
		SeekBar blue = (SeekBar) findViewById(R.id.slider_blue);
		// A maximum of 255 matches the 0–255 channel values from Color.red, green and blue, so
		// each slider starts at the incoming colour's channel.
		red.setMax(255);
		red.setProgress(Color.red(color));
		green.setMax(255);
		green.setProgress(Color.green(color));
		blue.setMax(255);
		blue.setProgress(Color.blue(color));
		SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar v, int progress,
					boolean isUser) {
				// The sliders are told apart by identity. The changed channel's new value and the
				// current color go to the matching util.Color helper, and its return value becomes
				// the new color.
				if (v == red) {
					color = com.brilaria.nav.ges.util.Color.changeRed(color,
							progress);
				} else if (v == green) {
					color = com.brilaria.nav.ges.util.Color.changeGreen(color,
							progress);
				} else if (v == blue) {
					color = com.brilaria.nav.ges.util.Color
							.changeBlue(color, progress);
				}
				text.setTextColor(color);
			}
		};
		// Listeners are attached after the initial setProgress calls, so seeding the sliders
		// doesn't rewrite color.
		red.setOnSeekBarChangeListener(l);
		green.setOnSeekBarChangeListener(l);
		blue.setOnSeekBarChangeListener(l);
		setupAlignmentSpinner(intent);
		setupFontSpinner(intent);
	}

	private void setupAlignmentSpinner(Intent intent) {
		Spinner alignmentSpinner = (Spinner) findViewById(R.id.edit_alignment_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.alignment_names,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Specify
																						// the
																						// layout
																						// to
																						// use
																						// when
																						// the
																						// list
																						// of
																						// choices
																						// appears
		// Apply the adapter to the spinner
		alignmentSpinner.setAdapter(adapter);
		// Spinner positions map to these gravities by index, so this order must match the entries
		// of R.array.alignment_names.
		final int[] gravities = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL,
				Gravity.RIGHT };
		int oldGravity = intent.getIntExtra(TextEditActivity.EXTRA_GRAVITY,
				Gravity.LEFT);
		// Masking keeps only the horizontal bits so the value can match the table. For example,
		// LEFT|TOP (3|48 = 51) becomes 51 & 7 = 3, which is LEFT at position 0.
		oldGravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
		Log.d("Gravity1", oldGravity + "");
		text.setGravity(oldGravity);
		edit.setGravity(oldGravity);
		// If no entry matches, the spinner keeps its initial position 0.
		for (int i = 0; i < gravities.length; i++) {
			if (gravities[i] == oldGravity) {
				alignmentSpinner.setSelection(i);
				Log.d("Gravity2", "index=" + i);
				break;
			}
		}
		alignmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				gravity = gravities[position];
				text.setGravity(gravity);
				edit.setGravity(gravity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				gravity = gravities[0];
				text.setGravity(gravity);
				edit.setGravity(gravity);
			}
		});
	}

	private void setupFontSpinner(Intent intent) {
		String[] array = getResources().getStringArray(R.array.fonts);
		Spinner spin = (Spinner) findViewById(R.id.edit_font);
		spin.setAdapter(new FontSpinnerAdapter(this, array));
		typeface = intent.getStringExtra(EXTRA_FONT);
		// There is no break, so the last matching entry wins. A missing font extra (null) matches
		// nothing and leaves position 0 selected.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(typeface))
				spin.setSelection(i);
		}
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView textView = (TextView) view
						.findViewById(R.id.textedit_font_element_view);
				// The tag is the asset path that FontSpinnerAdapter.setTextViewFont stored on the
				// row's TextView for every position above 0.
				String tag = (String) textView.getTag();
				if (position == 0) {
					// Position 0 is the built-in font, stored by the name DEFAULT_TYPEFACE rather
					// than an asset path; its row has no tag and nothing to load.
					typeface = TextElement.DEFAULT_TYPEFACE;
					text.setTypeface(Typeface.DEFAULT);
				} else if (tag == null) {
					Log.e("TextEdit", "tag == null");
				} else {
					typeface = tag;
					// The preview's font loads asynchronously, and no switcher is passed because
					// the preview is not inside one. typeface is set before the load finishes.
					new FontLoaderTask(TextEditActivity.this, text)
							.execute(typeface);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> a) {
				typeface = TextElement.DEFAULT_TYPEFACE;
				text.setTypeface(Typeface.DEFAULT);
			}

		});
	}

	/**
	 * Builds the font spinner rows by inflating textedit_font_element as a ViewSwitcher. Each
	 * row's name is drawn in its own font, which a FontLoaderTask loads, and the row's TextView is
	 * shown once loading finishes. The dropdown reuses the same rows.
	 */
	static class FontSpinnerAdapter implements SpinnerAdapter {

		private Context con;
		private String[] values;

		public FontSpinnerAdapter(Context c, String[] vals) {
			con = c;
			values = vals;
		}

		@Override
		public int getCount() {
			return values.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// A Spinner takes one view type only; getView reloads a recycled row for another
			// position.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			ViewSwitcher vs;
			TextView tv;
			// A fresh row records its position under tag_font_element_pos, so a later recycled
			// call can tell whether the row's font must be reloaded.
			if (v == null) {
				v = vs = (ViewSwitcher) View.inflate(con,
						R.layout.textedit_font_element, null);
				tv = (TextView) vs.findViewById(R.id.textedit_font_element_view);
				vs.setTag(R.id.tag_font_element_pos, pos);
				setTextViewFont(vs, tv, pos);
			} else if (((Integer) pos) != v
					.getTag(R.id.tag_font_element_pos)) {
				vs = (ViewSwitcher) v;
				tv = (TextView) vs.findViewById(R.id.textedit_font_element_view);
				vs.setTag(R.id.tag_font_element_pos, pos);
				setTextViewFont(vs, tv, pos);
			}
			return v;
		}

		@Override
		public View getDropDownView(int pos, View v, ViewGroup vg) {
			return getView(pos, v, vg);
		}

		private void setTextViewFont(ViewSwitcher vs, TextView tv, int pos) {
			// Position 0 is the built-in font, so nothing is loaded and the switcher's second
			// child is shown at once. Other rows keep their path as the TextView's tag for
			// onItemSelected, and the task flips the switcher to the TextView when the font
			// arrives.
			if (pos == 0) {
				tv.setTypeface(Typeface.DEFAULT);
				vs.setDisplayedChild(1);
			} else {
				String path = values[pos];
				tv.setTag(path);
				new FontLoaderTask(con, vs, tv).execute(path);
			}
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// This reports non-empty whatever getCount returns.
			return false;
		}

		/**
		 * Observers are not kept because the font list is fixed after construction.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	private void setupActionBar() {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Breaks lines near every 17 characters, where lastIndex is where the current line starts and
	 * each real '\n' resets it. When a line reaches lastIndex+17, it looks at distances 0–7,
	 * checking behind before ahead, and turns the first space it finds into '\n'. If there is
	 * none, it inserts '\n' at lastIndex+17. Example: "aaaa bbbb cccc dddd eeee" reaches index 17
	 * ('d'). At distance 2, index 15 is not a space but index 19 is, giving "aaaa bbbb cccc
	 * dddd\neeee". Twenty x's with no space get a break inserted after the 17th character.
	 */
	protected String autobreak(String s) {
		int lastIndex = 0;
		for (int i = 0; i < s.length(); i++) {
			if (i != (s.length()-1) && s.substring(i, i+1).equals("\n")
					|| i == (s.length()-1) && s.substring(i).equals("\n")) {
				lastIndex = i + 1;
			} else if (i == (lastIndex + 17)) {
				for (int a = 0; a <= 7; a++) {
					if (((i - a) >= 0) && s.charAt(i - a) == ' ') {
						s = s.substring(0, i - a) + "\n"
								+ s.substring(i - a + 1);
						lastIndex = i - a + 1;
						break;
					} else if (i + a < s.length() && s.charAt(i + a) == ' ') {
						s = s.substring(0, i + a) + "\n"
								+ s.substring(i + a + 1);
						lastIndex = i + a + 1;
						break;
					} else if (a == 7) {
						s = s.substring(0, lastIndex + 17) + "\n"
								+ s.substring(lastIndex + 17);
						lastIndex = lastIndex + 18;
						break;
					}

				}
			}
		}
		return s;
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// gets no data.
		createResult();
		super.onBackPressed();
	}

	public void buttonClick(View v) {
		createResult();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			createResult();
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void createResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_COLOR, color);
		resultIntent.putExtra("com.brilaria.nav.ges.board.index", index);
		// This is the preview's text, so it is empty when the placeholder was never edited and
		// includes autobreak's line breaks.
		resultIntent.putExtra(EXTRA_TEXT, text.getText().toString());
		resultIntent.putExtra(EXTRA_GRAVITY, gravity);
		// typeface is null only when EXTRA_FONT was missing and no font spinner callback has run
		// yet. DEFAULT_TYPEFACE is sent in that case.
		if (typeface != null)
			resultIntent.putExtra(EXTRA_FONT, typeface);
		else {
			resultIntent.putExtra(EXTRA_FONT, TextElement.DEFAULT_TYPEFACE);
			Log.e("TextEdit", "typeface == null");
		}
		setResult(RESULT_OK, resultIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
        switch (requestCode) {
            // Request code 0 is the one showAffirmations uses. The chosen affirmation replaces the
            // editor text, and the TextWatcher then refreshes the preview.
            case(0): {
                if (resultCode == Activity.RESULT_OK) {
                	String aff = data.getStringExtra("aff");
                	edit.setText(aff);
                }
                break;
            }   
        }
	}

	private void showAffirmations(){
		startActivityForResult(new Intent(this, AffirmationActivity.class),0);
	}

	private boolean affirmationIsEnabled(){


		SharedPreferences sp = getSharedPreferences("AFFIRMATION_UNLOCKED", 0);
		// Both flags live in the "AFFIRMATION_UNLOCKED" preferences as strings. Unlocking needs
		// Confirmed stored exactly as "true" and a non-empty UserCode.
		boolean confirmed = sp.getString("Confirmed", "false").compareTo("true") == 0;
		String userCode = sp.getString("UserCode", "");
		if(confirmed)
			Log.d("SP_PromoCode","UserCode: '"+ userCode + "'; Confirmed");
		else
			Log.d("SP_PromoCode","UserCode: '"+ userCode + "'");
		if(confirmed && userCode.length() > 0)
			return true;
		return false;
	}

	private void saveAffirmationCode(String userCode){
		SharedPreferences sp = getSharedPreferences("AFFIRMATION_UNLOCKED", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		if(userCode == null || userCode == "")
			ed.putString("UserCode", "");
		else
			ed.putString("UserCode", userCode);

		
		// Confirmed is reset with every save, so a newly stored code stays locked until
		// confirmAffirmationCode runs. apply writes in the background.
		ed.putString("Confirmed", "false");
		ed.apply();
	}

	private void confirmAffirmationCode(){
		SharedPreferences sp = getSharedPreferences("AFFIRMATION_UNLOCKED", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("Confirmed", "true");
		ed.apply();       
	}

	private void denyAffirmations(){
        Toast.makeText(TextEditActivity.this, "Code not recognized.",
        		Toast.LENGTH_LONG).show();
		saveAffirmationCode(null);	
	}

	public void validatePromoCode(String userCode){
		if(userCode != null && userCode != "")
		{
			// The code is stored unconfirmed before validation starts. The asynchronous callback
			// then confirms it and opens the affirmations, or shows a toast and clears it.
			saveAffirmationCode(userCode);
			MWPromoCodeListener listener = new MWPromoCodeListener(){
				@Override
				public void setPromoValidation(boolean validationResult, String validationMsg){
		    		if(validationResult){
						Log.d("SP_PromoCode","Valid PromoCode");
						confirmAffirmationCode();
						showAffirmations();
		    		}
		    		else{
						Log.d("SP_PromoCode","Invalid PromoCode");
						Log.d("SP_PromoCode","Message=" +validationMsg);
						denyAffirmations();	
					}
				}
			};
			MWSmartPushUtil.validPromoCode(TextEditActivity.this, userCode, listener);
		}
		else{
			// Empty input clears the stored code and leaves affirmations locked.
			saveAffirmationCode(null);	
		}
	}

	private void presentPromoCodeDlg(){
		PromoCodeDialog.PromoCodeDialogListener promoListener = new PromoCodeDialog.PromoCodeDialogListener(){
			@Override
			public void onPromoCodeEntered(String inputText) {
				validatePromoCode(inputText);
			}
		};
			
		FragmentManager fm = getFragmentManager();
		PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
		promoCodeDialog.setPromoCodeDialogListener(promoListener);
		promoCodeDialog.show(fm, "");
	}

	/**
	 * This is the click handler for the affirmation button. A confirmed code goes straight to the
	 * list; otherwise the promo code dialog starts the validatePromoCode path.
	 */
	public void aff(View v){
		if(affirmationIsEnabled())
			showAffirmations();
		else
			presentPromoCodeDlg();
	}
	
}
