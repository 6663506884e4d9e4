/*
 * Shows the credits screen and makes every kind of link that Linkify recognises in its text
 * tappable. The more handler opens the Info screen. MWSmartPushUtil is started in onCreate and
 * ended in onPause.
 */
package com.brilaria.nav.ges.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

public class Credits extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		
		TextView mogulTxt = (TextView) findViewById(R.id.mogul_txt);
		Linkify.addLinks(mogulTxt, Linkify.ALL);
		
		MWSmartPushUtil.start(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MWSmartPushUtil.end(this); 
	}
	
	public void more(View v) {
		startActivity(new Intent(this, Info.class));
	}
}
