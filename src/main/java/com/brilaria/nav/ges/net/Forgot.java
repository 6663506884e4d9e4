/*
 * Password reset screen: the user types an email or a user name, enter sends a forgot_pwd request
 * through ServerCom, and setResult reports the answer in a toast, closing the screen on success.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Forgot extends Activity implements ServerCom.Handler {

	EditText email,user;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.forgot);
    	email = (EditText) findViewById(R.id.email);
    	user = (EditText) findViewById(R.id.user);
    	// Paired with MWSmartPushUtil.end in onPause.
    	MWSmartPushUtil.start(this);
   	}

    @Override
	protected void onPause() {
		super.onPause();
		MWSmartPushUtil.end(this);
	}

	@Override
	public void setResult(JSONObject result) {
		try{
			// Only the exact response "Success" closes the screen; otherwise an error or errors
			// message is shown, and any other reply shows nothing.
			if(result.has("response") && result.getString("response").equals("Success")){
				Toast.makeText(this, "An email has been sent", Toast.LENGTH_LONG).show();
				finish();
			}
			else if (result.has("error"))
				Toast.makeText(this, result.getString("error"), Toast.LENGTH_LONG).show();
			else if (result.has("errors"))
				Toast.makeText(this, result.getString("errors"), Toast.LENGTH_LONG).show();
		}
		catch(JSONException e){
		}
	}

	@Override
	public String getUrl() {
 		String url = "https://www.service.example/scripts/api.php?args=";
        JSONObject j = new JSONObject();
        try{
	        j.put("action", "forgot_pwd");
	        // The email wins when both fields are filled, and if both are empty the request
	        // carries only the action.
	        if (!email.getText().toString().equals(""))
	        	j.put("account_info", email.getText().toString());
	        else if (!user.getText().toString().equals(""))
	        	j.put("account_info", user.getText().toString());
        }
        catch(JSONException e){
        }
        url += new String(Base64.encodeBase64(j.toString().getBytes()));
        
        return url;
	}
	
	public void enter(View view){
		// Each call starts a fresh request built from the field contents at that moment.
		new ServerCom(Forgot.this).execute();
	}

}
