/*
 * Registers the device for push messages and reports its token to the server, either as a first
 * registration or as a token update. register saves the UUID and asks getReg whether the stored
 * RegID is still valid. If it is, the listener gets an empty string at once. Otherwise Reg or
 * Update fetches a token from GoogleCloudMessaging in the background. On the main thread they save
 * the token with the app version and a seven-day expiry, set isNew to choose the request kind, and
 * hand this object to ServerCom as its SPConnection.
 */
package com.dordaren.sp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Utility class for the library, to handle the registration of devices for both new and preexisting devices
// Note: This needs a GCM sender ID to register the device

class Utils implements SPConnection {

    Activity act;
    /**
     * Selects the branch in getUrl: true builds register_device, false builds update_token. Reg
     * and Update set it just before starting ServerCom.
     */
    boolean isNew = true;
    /**
     * Holds the newest token from GCM, set in onPostExecute of Reg or Update; it stays empty
     * before that.
     */
    String reg  = "";
    /**
     * Holds the token stored before Update registers again; getUrl sends it as dev_token next to
     * the new one in dev_new_token.
     */
    String old = "";

    SPListener lis;

    /**
     * Created on first use by Reg or Update and then reused for the life of this instance.
     */
    GoogleCloudMessaging gcm;

    // The registration method to be called from the outside
    void register(Activity act, String gsi, String uuid, SPListener lis){

        this.lis = lis;
        this.act = act;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        Log.i("pushstuff","here1");
        // The error dialog is shown, but registration still goes on below.
        if(resultCode != ConnectionResult.SUCCESS){
            Log.i("pushstuff","here");
            GooglePlayServicesUtil.getErrorDialog(resultCode, act, 0).show();
        }
        SharedPreferences prefs = act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Saved before any network step, so every request built from preferences carries it.
        ed.putString("UUID",uuid);
        ed.apply();

        String res = getReg();
        // An empty result means no token is stored, and "New" means the stored token is stale.
        // Anything else is a still-valid token, for which no request is made.
        if(res.equals("")){
            new Utils.Reg().execute(gsi);
        }else if(res.equals("New")){
            new Utils.Update().execute(gsi);
        }else{
            lis.setResult("");
        }
    }

    // Used pre-registration to determine if the user can be updated, is actually already registered, or needs to be registered
    private String getReg(){
        SharedPreferences prefs = act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE);
        String reg = prefs.getString("RegID","");
        Log.i("sph6", reg);
        long exp = prefs.getLong("ExpirationTime",-1);
        int prevVer = prefs.getInt("Version", -1);
        try {
            int thisVer = act.getPackageManager().getPackageInfo(act.getPackageName(),0).versionCode;
            // A token counts as valid only while the saved versionCode equals the current one and
            // its expiry lies ahead; a missing expiry reads -1 and counts as past. For example, a
            // token saved at version 3 with the app now at version 4 gives "New".
            if(!reg.equals("") && prevVer == thisVer && exp > System.currentTimeMillis()){
                return reg;
            } else if(!reg.equals("")){
                return "New";
            }else{
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be looked up, the device is registered afresh through Reg.
            e.printStackTrace();
            return "";
        }
    }

    // Builds the URL for registering the device or updating its token
    @Override
    public String getUrl() {
        String url = "https://www.service-host.example/management/includes/sp_api.php?action=";
        if(isNew){
            url = url + "register_device";
            try {
                url = url + "&app_uuid=" + URLEncoder.encode(act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).
                        getString("UUID",""),"UTF-8");
                // If the versionCode lookup fails, app_version is left out of the URL, but the
                // rest is still built.
                try {
                    url = url + "&app_version=" + URLEncoder.encode(String.valueOf(act.getPackageManager().getPackageInfo(
                            act.getPackageName(),0).versionCode),"UTF-8");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Avoids repeating the maker's name: for manufacturer M, model "M 5" is sent as "M
                // 5" and model "5" as "M 5" too.
                if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
                    url = url + "&dev_model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                } else {
                    url = url + "&dev_model=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
                }

                boolean devicenameAdded = false;
                Account[] accounts = AccountManager.get(act).getAccounts();
                if (accounts.length > 0) {
                    // The first name containing "@" is used.
                    for (int cur = 0; cur < accounts.length; cur++) {
                        if (accounts[cur].name.contains("@")) {
                            url = url + "&dev_name=" + URLEncoder.encode(accounts[cur].name, "UTF-8");
                            devicenameAdded = true;
                            break;
                        }
                    }
                }
                // Falls back to Build.USER when there are no accounts or no account name contains
                // "@".
                if (!devicenameAdded) {
                    url = url + "&dev_name=" + URLEncoder.encode(Build.USER, "UTF-8");
                }

                url = url + "&dev_os_type=" + URLEncoder.encode("Android", "UTF-8");
                url = url + "&dev_os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
                url = url + "&dev_token=" + URLEncoder.encode(reg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure, the URL built up to that point is returned.
                e.printStackTrace();
            }
        }else{
            url = url + "update_token";
            try {
                url = url + "&app_uuid=" + URLEncoder.encode(act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).
                        getString("UUID",""),"UTF-8");
                url = url + "&dev_token=" + URLEncoder.encode(old,"UTF-8");
                url = url + "&dev_new_token=" + URLEncoder.encode(reg,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Log.i("sph4",url);
        return url;
    }

    @Override
    public void setResult(String s) {
        // Passes ServerCom's result unchanged to the listener given to register.
        lis.setResult(s);
    }

    // Handles connection for a new user, including use of the token given by GCM
    private class Reg extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            if(gcm == null){
                gcm = GoogleCloudMessaging.getInstance(act);
            }
            String regId = "";
            try{
                // gcm.register blocks, so it runs here off the main thread; an IOException leaves
                // regId empty.
                regId = gcm.register(params[0]);
                Log.i("sphtoken",": " + regId);
            }catch (IOException e) {
                e.printStackTrace();
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String res) {
            // If GCM gave no token, nothing is stored, ServerCom is not started, and the listener
            // is told at once with an empty string.
            if(res.equals("")){
                // The listener gets an empty string both here and when the token is still valid,
                // so the two cases can't be told apart from the result.
                lis.setResult("");
            }else{
                reg = res;
                SharedPreferences prefs = act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                try {
                    ed.putInt("Version",act.getPackageManager().getPackageInfo(act.getPackageName(),0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ed.putString("RegID", reg);
                // Seven days is 1000*60*60*24*7 = 604,800,000 ms, which fits in an int, added to
                // the current time.
                ed.putLong("ExpirationTime", System.currentTimeMillis() + 1000*60*60*24*7);
                ed.commit();
                // Set before ServerCom starts, so its request uses the register branch with the
                // token just saved.
                isNew = true;
                new ServerCom().execute(Utils.this);
            }
        }
    }

    // Handles connection for a pre-existing user, including use of the token given by GCM
    private class Update extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE);
            // Read before the token is replaced in preferences, so getUrl can send both the old
            // and the new value.
            old = prefs.getString("RegID","");

            if(gcm == null){
                gcm = GoogleCloudMessaging.getInstance(act);
            }
            String regId = "";
            try{
                regId = gcm.register(params[0]);
            }catch (IOException e) {
                e.printStackTrace();
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String res) {
            // Without a new token the old one is kept, to be renewed on a later start.
            if(res.equals("")){
                // Nothing is saved and isNew is left unchanged, so the stored token still reads as
                // stale on the next register call.
                lis.setResult("");
                return;
            }
            reg = res;
            SharedPreferences prefs = act.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            try {
                ed.putInt("Version",act.getPackageManager().getPackageInfo(act.getPackageName(),0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ed.putString("RegID", reg);
            ed.putLong("ExpirationTime", System.currentTimeMillis() + 1000*60*60*24*7);
            ed.commit();
            // false makes getUrl build an update_token request that carries old and reg.
            isNew = false;
            new ServerCom().execute(Utils.this);
        }
    }
}
