/*
 * Supplies the get_following action to the shared follow-list fragment and creates instances that
 * carry the user name as the user_name argument.
 */
package com.brilaria.nav.ges.net;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class Following extends FollowSuperFrag {

	@Override
	protected String getAction() {
		return "get_following";
	}
	
	public static Fragment newInstance (String name){
		Fragment f = new Following();
		Bundle args = new Bundle();
		args.putString("user_name", name);
		f.setArguments(args);
		return f;
	}
}
