/*
 * Registration form. register checks password length, username length and that both password
 * fields match, then puts the form into a JSON acct_register request, Base64-encodes it into the
 * url field and starts ServerCom with this activity as handler. setResult shows the server's error
 * text in the text view, or reports success and closes the screen.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity implements ServerCom.Handler{
    private EditText email;
    private EditText pass;
    private EditText repeat;
    private EditText first;
    private EditText last;
    private TextView text;
    private EditText user;
    /**
     * Stays null until register passes validation; getUrl returns it as built.
     */
    private String url;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
        setContentView(R.layout.register);
        first=(EditText)findViewById(R.id.first);
        last=(EditText)findViewById(R.id.last);
        user=(EditText)findViewById(R.id.user);
        pass=(EditText)findViewById(R.id.pass);
        repeat=(EditText)findViewById(R.id.repeat);
        email=(EditText)findViewById(R.id.email);
        text=(TextView)findViewById(R.id.textview);
        MWSmartPushUtil.start(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MWSmartPushUtil.end(this);
	}
	public String getUrl(){
		return url;
	}
	/**
	 * "errors" takes precedence over "error"; a reply with neither key is treated as success.
	 */
	public void setResult(JSONObject j){
		if(j.has("errors")){
			try {
				text.setText(j.getString("errors"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		else if(j.has("error")){
			try {
				text.setText(j.getString("error"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			text.setText("Success!");
			Toast.makeText(this, "A confirmation email was sent!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	

	public void register(View v){
		String aurl="https://www.app-server.example/scripts/api.php?args=";
		JSONObject js = new JSONObject();
		// Checks run in this order and only the first failing one is shown. For example, a
		// 5-character password reports the length rule even if the two passwords also differ.
		if(pass.getText().toString().length()<6){
			text.setText("Password must be 6 characters or longer");
		}
		else if(user.getText().toString().length()<3){
			text.setText("Username must be 3 characters or longer");
		}
		else if(pass.getText().toString().equals(repeat.getText().toString())){
			Log.i("theprob","made it to json");
			try {
				js.put("action", "acct_register");
				js.put("email", email.getText().toString());
				js.put("password", pass.getText().toString());
				js.put("first_name", first.getText().toString());
				js.put("last_name", last.getText().toString());
				js.put("user_name",user.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String astring=js.toString();
			// The JSON text, as bytes in the platform's default charset, is Base64-encoded and
			// appended after "args=".
			String encoded = new String(Base64.encodeBase64(astring.getBytes()));
			aurl=aurl+encoded;
			url=aurl;
			text.setText("");
			new ServerCom(this).execute();
		}
		else{
			text.setText("Different Passwords");
		}
	}
}
