/*
 * Shows a list of affirmations grouped under headings and returns the one the user taps to the
 * caller, as the aff extra with RESULT_OK. The list comes from the JSON that loadFromServer stores
 * in private shared preferences, or from a bundled string array while those preferences are empty.
 * Each heading is wrapped as '~ name ~' and stored twice: in items, which the adapter shows, and
 * in headings, which the adapter uses to disable and style those rows.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AffirmationActivity extends Activity {

    ListView listView;

    /**
     * Every row shown, headings included, in display order.
     */
    ArrayList<String> items;

    /**
     * Heading strings exactly as they appear in items; being in this list is what makes a row a
     * heading.
     */
    ArrayList<String> headings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aff);
        listView = (ListView) findViewById(R.id.l);
        final Activity activity = this;

        SharedPreferences prefs = getSharedPreferences("AFFIRMATION_SHARED_PREFERENCES", Context.MODE_PRIVATE);

        items = new ArrayList<String>();
        headings = new ArrayList<String>();

        // Any stored preference switches the list to the server JSON; loadFromServer is the writer
        // here and it stores the json key.
        if (prefs.getAll().isEmpty()) {
            // Nothing loaded from the server yet; use the bundled list,
            // where entries starting with "1" are headings
            String[] array = getResources().getStringArray(R.array.aff);
            for (int i = 0; i < array.length; i++) {
                String string = array[i];
                if (!string.startsWith("1"))
                    items.add(string);
                else {
                    // For example, '1Morning' becomes the row '~ Morning ~'.
                    String heading = "~ " + string.substring(1) + " ~";
                    headings.add(heading);
                    items.add(heading);
                }
            }
        } else {

            try {
                // Expects {"affirmations": {heading: [text, ...]}}; each key becomes a heading row
                // followed by its strings, in the order the keys iterator yields them. A parse
                // error ends the loop, and the rows added so far are kept.
                JSONObject json = new JSONObject(prefs.getString("json", ""));
                JSONObject o = json.getJSONObject("affirmations");
                Iterator<?> keys = o.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String heading = "~ " + key + " ~";
                    items.add(heading);
                    headings.add(heading);
                    JSONArray array = o.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        items.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (String string : headings) {
            Log.d("Headings", string);
        }

        MyAdapter ad = new MyAdapter(this, R.layout.a_text_view, items);
        listView.setAdapter(ad);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row text is returned as it is shown; headings never arrive here because the
                // adapter disables them.
                String returnval = ((TextView) v).getText().toString();
                activity.setResult(RESULT_OK, new Intent().putExtra("aff", returnval));
                activity.finish();
            }
        });

        MWSmartPushUtil.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MWSmartPushUtil.end(this);
    }

    /**
     * Adapter over items that makes heading rows unclickable and gives them their own view type.
     */
    private class MyAdapter extends ArrayAdapter<String> implements ListAdapter {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int pos) {
            // The match is by text, so an item equal to a heading string is disabled too.
            return !headings.contains(getItem(pos));
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            // Separate types keep recycled heading views, which getView centers and enlarges, from
            // being reused for ordinary rows and the other way round.
            return isEnabled(position) ? 0 : 1;
        }
        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public MyAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view =  super.getView(position, convertView, parent);
            try {
                // The cast depends on the row layout being a plain TextView; if it is not, the
                // styling is skipped and the row still gets full width.
                TextView tv = (TextView) view;
                if (headings.contains(tv.getText().toString())){
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setTextSize(20);
                }
            }catch(ClassCastException e) {
                e.printStackTrace();
            }
            // Force to full width:
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
            return view;
        }

    }
    /**
     * Load affirmations from the server and store them in the shared preferences.
     *
     * @param context the context whose shared preferences receive the result
     */
    public static void loadFromServer(final Context context) {
        // The address is rebuilt on every getUrl call from a fixed get_affirmations request.
        ServerCom.Handler handler = new ServerCom.Handler() {
            @Override
            public String getUrl() {
                JSONObject js = new JSONObject();
                try {
                    js.put("action", "get_affirmations");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ("https://www.service.example/scripts/api.php?args=" +
                        new String(Base64.encodeBase64(js.toString().getBytes())));
            }

            @Override
            public void setResult(JSONObject js) {
                // The whole reply is stored unchanged under json, replacing any earlier copy;
                // apply writes in the background, and onCreate reads the copy the next time the
                // list opens.
                SharedPreferences prefs = context.getSharedPreferences("AFFIRMATION_SHARED_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("json", js.toString());
                editor.apply();
            }
        };
        new ServerCom(handler).execute();
    }


}
