/*
 * Shows one of three message lists, picked by the text, video and audio buttons, and hands a
 * tapped message to the hosting MessageViewer. Each button click highlights its button, records
 * selection and requests that list through the shared listener. When the list arrives, the
 * listener swaps in a new MWAdapter. A long press asks before deleting a message from storage and
 * from the list. onPause writes the selection and a timestamp to private preferences, and
 * onCreateView reads them back to reopen the same tab after a short pause.
 */
package com.brilaria.nav.ges.sp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordaren.sp.MWAdapter;
import com.dordaren.sp.MWMessage;
import com.dordaren.sp.MWMessageListListener;
import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import java.util.ArrayList;

public class ListFrag extends Fragment {

	private Button message;
	private Button video;
	private Button audio;

	/**
	 * Holds TEXT, VIDEO or AUDIO; onPause saves it.
	 */
	private int selection;

	private static final String SP_NAME = "STATE_OF_THE_LIST_FRAG";
	/**
	 * In milliseconds; a tab saved longer ago than this is forgotten.
	 */
	private static final int TIME_LIMIT_TO_DUMP_STATE = 5000;
	private static final int TEXT = 0;
	private static final int VIDEO = 1;
	private static final int AUDIO = 2;

	private ListView listView;
	private ArrayList<MWMessage> messages;
	private MWAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.list_frag, container, false);
		listView = (ListView) layout.findViewById(R.id.l);
		message = (Button) layout.findViewById(R.id.messages);
		video = (Button) layout.findViewById(R.id.videos);
		audio = (Button) layout.findViewById(R.id.audios);

		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				message.setBackgroundColor(0xA060A0FF);
				video.setBackgroundColor(Color.WHITE);
				audio.setBackgroundColor(Color.WHITE);
				selection = TEXT;
				messages();
			}
		});
		video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				video.setBackgroundColor(0xA060A0FF);
				message.setBackgroundColor(Color.WHITE);
				audio.setBackgroundColor(Color.WHITE);
				selection = VIDEO;
				videos();
			}
		});
		audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				audio.setBackgroundColor(0xA060A0FF);
				message.setBackgroundColor(Color.WHITE);
				video.setBackgroundColor(Color.WHITE);
				selection = AUDIO;
				audios();
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			// The cast requires the host activity to be MessageViewer, and position indexes
			// messages, the list last handed to the adapter.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MessageViewer) getActivity()).setMessage(messages
						.get(position));
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is copied to a final local so the dialog's click handler can use it
				// later.
				final int index = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Delete?");
				builder.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								// The message is deleted through its own delete call before it
								// leaves the list, and notifyDataSetChanged then refreshes the
								// rows.
								messages.get(index).delete();
								messages.remove(index);
								adapter.notifyDataSetChanged();
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {

							}
						});
				AlertDialog d = builder.create();
				d.show();
				return true;
			}
		});

		// Restore the last selected tab only if the fragment was paused recently
		SharedPreferences prefs = getActivity().getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		// Values are stored as strings, and a missing time reads as 0, so a first run gives a huge
		// gap and opens the text tab. If the fragment was paused 3000 ms ago with selection 1, the
		// gap is under 5000 and the video tab reopens.
		long sincePause = System.currentTimeMillis()
				- Long.parseLong(prefs.getString("time", "0"));
		if (sincePause > TIME_LIMIT_TO_DUMP_STATE
				|| Integer.parseInt(prefs.getString("selection",
						Integer.toString(TEXT))) == TEXT) {
			message.setBackgroundColor(0xA060A0FF);
			selection = TEXT;
			messages();
		} else if (Integer.parseInt(prefs.getString("selection",
				Integer.toString(TEXT))) == VIDEO) {
			video.setBackgroundColor(0xA060A0FF);
			selection = VIDEO;
			videos();
		} else {
			// Any other stored value, such as 2, lands here.
			audio.setBackgroundColor(0xA060A0FF);
			selection = AUDIO;
			audios();
		}

		return layout;
	}

	@Override
	public void onPause() {
		SharedPreferences.Editor prefs = getActivity().getSharedPreferences(
				SP_NAME, Context.MODE_PRIVATE).edit();
		// apply stores both values in one edit without blocking the UI thread.
		prefs.putString("time", Long.toString(System.currentTimeMillis()));
		prefs.putString("selection", Integer.toString(selection));
		prefs.apply();
		super.onPause();
	}

	/**
	 * Every list request ends here: the delivered list replaces messages and a fresh MWAdapter is
	 * built over it, so clicks and deletes index the list currently shown.
	 */
	MWMessageListListener listener = new MWMessageListListener() {
		@Override
		public void setMessageList(ArrayList<MWMessage> messages) {
			ListFrag.this.messages = messages;
			adapter = new MWAdapter(getActivity(), ListFrag.this.messages);
			listView.setAdapter(adapter);
		}
	};

	public void messages() {
		MWSmartPushUtil.getRichMessageList(getActivity(), listener);
	}

	public void videos() {
		MWSmartPushUtil.getVideoMessageList(getActivity(), listener);
	}

	public void audios() {
		MWSmartPushUtil.getAudioMessageList(getActivity(), listener);
	}
}
