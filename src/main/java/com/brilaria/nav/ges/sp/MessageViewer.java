/*
 * Hosts the message list and opens the message a user picks, with the action bar's home button
 * leading back to the parent activity. setMessage decides by screen size and message type whether
 * content is shown here in a MessageFrag or in the Rich or Video activity.
 */
package com.brilaria.nav.ges.sp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.dordaren.sp.MWAudioMessage;
import com.dordaren.sp.MWMessage;
import com.dordaren.sp.MWRichMessage;
import com.dordaren.sp.MWVideoMessage;
import com.brilaria.nav.ges.R;

public class MessageViewer extends FragmentActivity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.message_viewer);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP closes the activities above the parent when it is already in the task,
			// rather than piling a new copy on top of them.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void setMessage(MWMessage message) {
		// Large screens show rich messages in the embedded fragment
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE
			|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if(message instanceof MWRichMessage) {
				
		        Intent intent = new Intent();
		        intent.putExtra("data", message.getContent());
		        intent.putExtra("alert", message.getSubject());
		        // The fragment reads its extras from the activity intent, so the intent is
		        // replaced before the transaction adds a new MessageFrag.
		        setIntent(intent);
		        
		        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				MessageFrag mf = new MessageFrag();
				// replace swaps out whatever fragment sits in R.id.viewer, so only the latest rich
				// message is shown.
				trans.replace(R.id.viewer, mf);
				trans.commit();
			}
			else if(message instanceof MWVideoMessage || message instanceof MWAudioMessage) {
				Intent intent = new Intent(this, Video.class);
				intent.putExtra("data", message.getContent());
				intent.putExtra("alert", message.getSubject());
				startActivity(intent);
			}
		} else {
			// Smaller screens always start another activity, and both rich and media messages
			// carry their content as data and their subject as alert.
			Intent intent = new Intent();
			if(message instanceof MWRichMessage) {
				intent = new Intent(this, Rich.class);
			}
			else if(message instanceof MWVideoMessage || message instanceof MWAudioMessage) {
				intent = new Intent(this, Video.class);
			}
			intent.putExtra("data", message.getContent());
			intent.putExtra("alert", message.getSubject());
			startActivity(intent);
		}
	}
}
