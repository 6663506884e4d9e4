package com.brilaria.nav.ges.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.MyBoardsFragment;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.prefs.PrefsUtils;

/**
 * Configuration screen for a board widget: the user picks one of their boards and the widget with
 * the id from the launch intent is bound to it.
 */
public class BoardWidgetActivity extends FragmentActivity implements MyBoardsFragment.OnBoardClickListener {
	
	private MyBoardsFragment boardsFragment;
	
	private int widgetId;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_content_frame);
		// Set before anything else so that leaving the screen without a pick reports a cancel to
		// the widget host, which then drops the new widget.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		   widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		   FragmentManager fragmentManager = getSupportFragmentManager();
		   // A recreated screen gets its list back from the saved state
		   boardsFragment = (MyBoardsFragment) fragmentManager.findFragmentById(R.id.content_frame);
		   if (boardsFragment == null) {
			   boardsFragment = new MyBoardsFragment();
			   fragmentManager.beginTransaction().add(R.id.content_frame, boardsFragment).commit();
		   }
		   MWSmartPushUtil.start(this);
		} else {
		   finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MWSmartPushUtil.end(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has added the fragment, so board clicks reach this activity instead
		// of opening the board. With no boards the fragment has no grid adapter and nothing to pick.
		boardsFragment.setBoardSelectionMode(true);
		if (!PrefsUtils.getNamesList(this).isEmpty())
			boardsFragment.setOnBoardClickListener(this);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onBoardClick(int pos, String boardName) {
		Log.d("BoardWidgetActivity", "onBoardClick");
		
		// Returns the same widget id with RESULT_OK so the host keeps the widget.
		BoardWidgetProvider.addWidget(this, boardName, widgetId);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		setResult(RESULT_OK, resultValue);
		finish();
	}


}
