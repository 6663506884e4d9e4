/*
 * Shows a message page in a WebView with JavaScript on, using the host activity's intent: the
 * alert extra becomes the activity title and the data extra is loaded as the URL.
 */
package com.brilaria.nav.ges.sp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilaria.nav.ges.R;

public class MessageFrag extends Fragment {

	WebView webView;

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.message_frag, container, false);
		// loadContent must run after view is assigned, since it looks up the WebView inside it.
		loadContent();
		return view;
	}

	public void loadContent() {
		Intent intent = getActivity().getIntent();
		/**
		 *  get the title
		 */
		getActivity().setTitle(intent.getStringExtra("alert"));
		/**
		 * load the content
		 */
		webView = (WebView) view.findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		Log.i("yay_push", intent.getStringExtra("data"));
		webView.loadUrl(intent.getStringExtra("data"));
	}
}
