package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MWAdapter extends BaseAdapter implements ListAdapter {

	private ArrayList<MWMessage> ar;
	private Context c;
	
	public MWAdapter(Context con, ArrayList<MWMessage> messagelist){
		ar = messagelist;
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
		return ar.size();
	}
	
	@Override
	public View getView(int pos, View vm, ViewGroup parent){
		TextView tv;
		if (vm == null || !(vm instanceof TextView)){
			tv = (TextView)((Activity)c).getLayoutInflater().inflate(R.layout.a_text_view, null);
		}
		else{
			tv = (TextView) vm;
		}
		tv.setText(ar.get(pos).getSubject());
		return tv;
	}
	
	@Override
	public long getItemId(int pos){
		return pos;
	}
	
	@Override
	public Object getItem(int pos){
		return ar.get(pos);
	}
	
}
