package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Supplies a ListView-style widget with one TextView row per message, showing each message's
 * subject. The list is kept by reference, so changes to the caller's list show up on the next
 * getCount or getView.
 */
public class MWAdapter extends BaseAdapter implements ListAdapter {

	private ArrayList<MWMessage> messages;
	private Context c;
	
	public MWAdapter(Context con, ArrayList<MWMessage> messagelist){
		messages = messagelist;
		c = con;
	}
	
	@Override
	public boolean areAllItemsEnabled(){
		return true;
	}
	
	@Override
	public boolean isEnabled(int pos){
		return true;
	}
	
	@Override
	public int getCount(){
		return messages.size();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent){
		TextView tv;
		// Recycled views are reused only when they are TextViews. Otherwise a row is inflated,
		// which requires c to be an Activity.
		if (convertView == null || !(convertView instanceof TextView)){
			tv = (TextView)((Activity)c).getLayoutInflater().inflate(R.layout.a_text_view, null);
		}
		else{
			tv = (TextView) convertView;
		}
		tv.setText(messages.get(pos).getSubject());
		return tv;
	}
	
	@Override
	public long getItemId(int pos){
		// Ids are simply positions, so they do not stay with an item when the list changes.
		return pos;
	}
	
	@Override
	public Object getItem(int pos){
		return messages.get(pos);
	}
	
}
