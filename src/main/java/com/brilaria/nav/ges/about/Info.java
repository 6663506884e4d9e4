/*
 * Builds the about screen at run time. Six image buttons, each paired by index with a caption, are
 * sized to a quarter of the screen width and set in two rows of three, one near the top and one
 * near the bottom. The buttons open, in order, a web page, a prefilled support email, the
 * instruction video link, the message viewer, registration and the credits screen. Web links go
 * through a listener that first checks that some app can handle them. MWSmartPushUtil is started
 * at the end of onCreate and ended in onPause.
 */
package com.brilaria.nav.ges.about;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.sp.MessageViewer;

import java.util.ArrayList;
import java.util.Locale;

public class Info extends Activity{

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info2);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.l);
		
		// Captions must stay in the same order as imgs, because both layout loops read the two
		// lists by the same index.
		ArrayList<String> text = new ArrayList<String>();
		text.add("Website");
		text.add("Support");
		text.add("Instructions");
		text.add("Notifications");
		text.add("Join");
		text.add("Credits");

		ArrayList<ImageView> imgs = new ArrayList<ImageView>();

		ImageView website = new ImageView(this);
		website.setImageResource(R.drawable.about_website);
		website.setOnClickListener(new WebsiteOnClickListener("http://www.vendor.example"));
		imgs.add(website);
		
		ImageView support = new ImageView(this);
		support.setImageResource(R.drawable.about_support);
		support.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("message/rfc822");
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
				email.putExtra(Intent.EXTRA_SUBJECT, "Support Request: Vision Board");
				String s = "\nPlease do not delete any of the information below, but do please put your issues with the application above this line:";
				// The UUID comes from the SmartPush preferences. If no UUID has been stored yet,
				// an empty string is written as the device token.
				SharedPreferences sp = getSharedPreferences("SmartPush", MODE_PRIVATE);
			    String uuid = sp.getString("UUID", "");
			    s += "\nDeviceToken: "+uuid;
				s += "\nPreferred Language: "+Locale.getDefault().getDisplayLanguage();
				s += "\nDevice OS: Android "+Build.VERSION.RELEASE;

				s += "\nDevice Type: ";
				// This avoids repeating the maker's name. With manufacturer Acme, model "Acme X1"
				// gives "Acme X1" and model "X1" gives "Acme X1".
				if (Build.MODEL.startsWith(Build.MANUFACTURER))
					s += Build.MODEL;
				else s += Build.MANUFACTURER + " " + Build.MODEL;
				email.putExtra(Intent.EXTRA_TEXT, s);
				// The chooser lets the user pick a mail app, since the message/rfc822 type narrows
				// the targets to apps that accept email.
				startActivity(Intent.createChooser(email, "Choose an Email application:"));
			}    
		});
		imgs.add(support);
		
		ImageView instr = new ImageView(this);
		instr.setImageResource(R.drawable.about_instructions);
		instr.setOnClickListener(new WebsiteOnClickListener(getString(R.string.url_instruction_video)));
		imgs.add(instr);
		
		ImageView notify = new ImageView(this);
		notify.setImageResource(R.drawable.about_notifications);
		notify.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Info.this, MessageViewer.class));
			}    
		});
		imgs.add(notify);
		
		ImageView join = new ImageView (this);
		join.setImageResource(R.drawable.about_join);
		join.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Info.this, com.brilaria.nav.ges.net.Register.class);
				startActivity(i);
			}    
		});
		imgs.add(join);
		
		ImageView credits = new ImageView(this);
		credits.setImageResource(R.drawable.about_credits);
		credits.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Info.this, Credits.class));
			}    
		});
		imgs.add(credits);
		
		for(ImageView img: imgs){
			// Each button is a square a quarter of the screen wide, so a 1080-pixel width gives
			// 270 by 270.
			img.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels/4, dm.widthPixels/4));
		}
		
		// The first half, indices 0 to 2, forms the top row. Each column is preceded by a gap of
		// w/16, so w=1080 gives x = 67, 404 and 741, with the images at y=50. Captions sit at y =
		// w/4+60 = 330, just under the image bottom at 320.
		for(int i = 0; i < imgs.size()/2; i++){
			ImageView iv = imgs.get(i);
			iv.setX(((dm.widthPixels/16)*(i+1))+(dm.widthPixels/4)*i);
			iv.setY(50);
			layout.addView(iv);
			
			TextView tv = new TextView(this);
			tv.setText(text.get(i));
			tv.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels/4, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setX(((dm.widthPixels/16)*(i+1))+(dm.widthPixels/4)*i);
			tv.setY(dm.widthPixels/4+60);
			tv.setTextSize(13.0f);
			layout.addView(tv);
		}
		
		// The offsets i-2 and i-3 map indices 3, 4 and 5 onto the same three columns as the top
		// row, so the code assumes exactly six buttons. For h=1920 and w=1080, the images span y
		// 1490 to 1760 and the captions sit at 1770.
		for(int i = imgs.size()/2; i < imgs.size(); i++){
			ImageView iv = imgs.get(i);
			iv.setX(((dm.widthPixels/16)*(i-2))+(dm.widthPixels/4)*(i-3));
			iv.setY(dm.heightPixels-(dm.widthPixels/4+160));
			layout.addView(iv);
			
			TextView tv = new TextView(this);
			// Only the bottom-row captions are set to black; the top row keeps the default text
			// colour.
			tv.setTextColor(Color.BLACK);
			tv.setText(text.get(i));
			tv.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels/4, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setX(((dm.widthPixels/16)*(i-2))+(dm.widthPixels/4)*(i-3));
			tv.setY(dm.heightPixels-150);
			tv.setTextSize(13.0f);
			layout.addView(tv);
		}
		
		MWSmartPushUtil.start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MWSmartPushUtil.end(this); 
	}

    /**
     * Opens its URL with ACTION_VIEW when some activity resolves it. Otherwise it shows a toast,
     * so a missing handler never reaches startActivity.
     */
    private class WebsiteOnClickListener implements View.OnClickListener {

        private final String url;

        public WebsiteOnClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                startActivity(i);
            } else {
                Toast.makeText(Info.this, "No app to handle URL", Toast.LENGTH_LONG).show();
            }
        }
    }

}
