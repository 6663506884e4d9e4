/*
 * Shows a login dialog, checks the email and password locally, sends them to the server through
 * ServerCom, and on success keeps the credentials both in the static PasswordHolder fields and in
 * a private preferences file. ensureLogin is the entry point: when PasswordHolder already holds an
 * email and a password it calls onLogin at once, otherwise it builds and shows a single dialog,
 * guarded by the static isLoggingIn flag that only the dismiss listener clears. However the dialog
 * closes, the dismiss listener reports onLogin or onCancel depending on whether PasswordHolder is
 * filled at that moment. After a successful login, the profile image is downloaded in the
 * background into the app's files directory and onImageLoaded is called. loadCredentials restores
 * an earlier session from preferences, and logout wipes both copies.
 */
package com.brilaria.nav.ges.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    
    private static final String TAG = "Login";
    
    /**
     * The Base64 text of the JSON command is appended directly after args=, so every request is a
     * plain GET built from this prefix.
     */
    private static final String URL_BASE = "https://www.app-server.example/scripts/api.php?args=";
    
    /**
     * The hint color marks a field left empty, since only its hint is visible then; the text color
     * below marks content that was rejected. LoginTextWatcher restores both on the next edit.
     */
    private static final int ERROR_HINT_COLOR = 0xffbb0000;
    private static final int ERROR_TEXT_COLOR = 0xffff3333;
    
    /**
     * onLogin fires on the immediate path in ensureLogin and on dismissal with credentials,
     * onCancel fires on dismissal without them, and onImageLoaded comes from
     * LoadImage.onPostExecute, which runs on the UI thread.
     */
    public static interface OnLoginListener {
        /**
         * Call from the UI thread!
         */
        void onLogin();
        /**
         * Call from the ui thread!
         */
        void onImageLoaded();
        /**
         * Call from the ui thread!
         */
        void onCancel();
    }
    
    /**
     * Shared by all instances: ensureLogin sets it and only onDismiss clears it, so a second
     * ensureLogin while a dialog is open only logs, and that second listener is never called.
     */
    private static boolean isLoggingIn = false;
    
    private final Context context;
    private final OnLoginListener listener;
    private final AlertDialog dialog;
    private final View root;
    private final EditText email;
    private final EditText pass;
    
    private Login(Context context, OnLoginListener listener) {
        this.context = context;
        this.listener = listener;
        ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
        builder.setTitle("Log In");
        // Inflated through the dialog theme wrapper so the fields are styled like the dialog
        // around them.
        root = View.inflate(ThemedDialogBuilder.getDialogThemeWrapper(context), R.layout.login, null); {
            builder.setView(root);
            email = (EditText)root.findViewById(R.id.email);
            pass = (EditText)root.findViewById(R.id.pass);
            // One watcher serves both fields, so editing either one resets the error colors of
            // both.
            LoginTextWatcher watcher = new LoginTextWatcher(email, pass);
            email.addTextChangedListener(watcher);
            pass.addTextChangedListener(watcher);
        }
        // The null listeners are replaced in show() after dialog.show(), because getButton returns
        // null before the dialog is shown. Setting a View.OnClickListener on a button also
        // replaces AlertDialog's close-on-click, so a rejected login keeps the dialog open.
        builder.setPositiveButton("Log In", null);
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Register", null);
        dialog = builder.create();
    }
    
    private void show() {
        dialog.show();
        // Log In returns false and leaves the dialog open while the request runs, because
        // LoginHandler.setResult dismisses it on success. Register starts the Register activity
        // and then falls through to the same true result as Cancel.
        View.OnClickListener l = new ThemedDialogBuilder.OnClickListener(dialog) {
            @Override
            public boolean onClick(AlertDialog dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    logIn();
                    return false;
                case DialogInterface.BUTTON_NEUTRAL:
                    register();
                    // fallthrough
                case DialogInterface.BUTTON_NEGATIVE:
                    return true;
                default:
                    return false;
                }
            }
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(l);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(l);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(l);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared before the listener is called, so a listener that calls ensureLogin
                // again can open a new dialog.
                isLoggingIn = false;
                // A successful login fills PasswordHolder before dialog.dismiss() is called, so
                // that path reports onLogin, while Cancel or Register leaves it empty and reports
                // onCancel.
                if (isLoggedIn()) {
                    if (listener != null) listener.onLogin();
                } else {
                    if (listener != null) listener.onCancel();
                }
            }
        });
    }
    
    private void logIn() {
        final String emailString = email.getText().toString().trim();
        final String passwordString = pass.getText().toString().trim();
        if (emailString.isEmpty()) {
            Toast.makeText(context, "Missing email", Toast.LENGTH_LONG).show();
            email.setHintTextColor(ERROR_HINT_COLOR);
            return;
        }
        if (!emailString.matches(".+@.+\\..+")) {
            Toast.makeText(context, "Invalid email", Toast.LENGTH_LONG).show();
            email.setTextColor(ERROR_TEXT_COLOR);
            return;
        }
        if (passwordString.isEmpty()) {
            Toast.makeText(context, "Missing password", Toast.LENGTH_LONG).show();
            pass.setHintTextColor(ERROR_HINT_COLOR);
            return;
        }
        JSONObject command = new JSONObject();
        try {
            command.put("action", "get_user");
            command.put("email", emailString);
            command.put("password", passwordString);
        } catch (JSONException e) {
            return;
        }
        // The JSON text is turned into bytes with the platform default charset and then
        // Base64-encoded, so the email and password reach the server inside the URL itself.
        String args = new String(Base64.encodeBase64(command.toString().getBytes()));
        String url = URL_BASE + args;
        // The handler keeps the exact trimmed values that were sent, so the answer is stored with
        // those values even if the fields are edited while the request is running.
        new ServerCom(new LoginHandler(url, emailString, passwordString)).execute();
    }
    
    private void register() {
        context.startActivity(new Intent(context, Register.class));
    }
    
    /**
     * Serves as both the result handler and the error handler for ServerCom, and reaches the outer
     * instance's dialog, fields, context and listener.
     */
    private class LoginHandler implements ServerCom.Handler, ServerCom.ErrorHandler {
        
        private final String url;
        // The credentials that were sent, which the server's answer is about
        private final String sentEmail;
        private final String sentPassword;
        
        public LoginHandler(String url, String sentEmail, String sentPassword) {
            this.url = url;
            this.sentEmail = sentEmail;
            this.sentPassword = sentPassword;
        }
        
        @Override
        public void onError(String msg) {
            // Only a toast: the dialog stays open and the fields keep their colors.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void setResult(JSONObject result) {
            Log.i("debuginfo", result.toString());
            // Either key means failure, and "error" wins when both are present. If the value can't
            // be read, the generic message is shown instead, and both fields turn red until the
            // next edit.
            if (result.has("error") || result.has("errors")) {
                String err;
                try {
                    if (result.has("error")) err = result.getString("error");
                    else if (result.has("errors")) err = result.getString("errors");
                    else err = "Invalid credentials";
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    err = "Invalid credentials";
                }
                Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                email.setTextColor(ERROR_TEXT_COLOR);
                pass.setTextColor(ERROR_TEXT_COLOR);
            } else {
                PasswordHolder.email = sentEmail;
                PasswordHolder.password = sentPassword;
                
                // If userdata.user_name is missing, the method returns before persisting and
                // dismissing, so the dialog stays open with an error toast.
                try {
                    PasswordHolder.user = result.getJSONObject("userdata").getString("user_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error retrieving username", Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Must follow the PasswordHolder assignments, because persistCredentials and
                // displayWelcomeToast both read those fields.
                persistCredentials(context);
                
                displayWelcomeToast(context);
                // Dismissing runs onDismiss, which reports onLogin before the image download
                // starts, so the image always arrives later through onImageLoaded.
                dialog.dismiss();

                try {
                    // primary_image "x" becomes .../images/x_small.jpg. If the key is missing, the
                    // error is only logged and the login still counts as complete.
                    String imageName = result.getJSONObject("userdata").getString("primary_image");
                    String url = "https://www.app-server.example/images/" + imageName + "_small.jpg";
                    new LoadImage(context, listener).execute(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Calls back synchronously when already logged in; otherwise the callback comes later from the
     * dialog's dismiss listener.
     */
    public static void ensureLogin(Context context, OnLoginListener listener) {
        if (isLoggedIn()) {
            if (listener != null) listener.onLogin();
        } else {
            if (!isLoggingIn) {
                isLoggingIn = true;
                new Login(context, listener).show();
            } else {
                Log.e(TAG, "Already logging in.");
            }
        }
    }
    
    /**
     * Returns whether a session exists after the call: true when one was already in memory or
     * could be restored from preferences. The welcome toast appears only in the restored case.
     */
    public static boolean loadCredentials(Context context) {
        boolean wasAlreadyLoggedIn;
        if (!isLoggedIn()) {
            getPersistedCredentials(context);
            wasAlreadyLoggedIn = isLoggedIn();
            if (wasAlreadyLoggedIn) {
                displayWelcomeToast(context);
            }
        } else {
            wasAlreadyLoggedIn = true;
        }
        return wasAlreadyLoggedIn;
    }
    
    public static void logout(Context context) {
        PasswordHolder.password = null;
        PasswordHolder.user = null;
        PasswordHolder.email = null;
        // Memory is cleared first. clearPersistedCredentials uses commit, which writes
        // synchronously, so the file is empty by the time logout returns.
        clearPersistedCredentials(context);
    }
    
    public static boolean isLoggedIn() {
        // The username isn't required, so a session counts as logged in as soon as email and
        // password are set.
        return PasswordHolder.email != null && PasswordHolder.password != null;
    }
    
    public static String getUsername() {
        return PasswordHolder.user;
    }
    
    public static String getUserImagePath(Context context) {
        // A fixed name in the app's private files directory, overwritten by every successful
        // LoadImage.
        return context.getFilesDir().getAbsolutePath() + "/myProfilePic.jpg";
    }
    
    public static Uri getUserImageUri(Context context) {
        return Uri.fromFile(new File(getUserImagePath(context)));
    }
    
    public static void displayWelcomeToast(Context context) {
        Toast.makeText(context, "Welcome, " + PasswordHolder.user, Toast.LENGTH_LONG).show();
    }
    
    public static void persistCredentials(Context context) {
        // This preferences name and these three keys must match clearPersistedCredentials and
        // getPersistedCredentials exactly. apply writes asynchronously, unlike the commit used
        // when clearing.
        SharedPreferences.Editor editor = context.getSharedPreferences("vb_13-10-08_16-46-45.438_00", Context.MODE_PRIVATE).edit();
        editor.putString("asdfkj", encrypt(context, PasswordHolder.email));
        editor.putString("oijw&^(", encrypt(context, PasswordHolder.password));
        editor.putString("ljka12", encrypt(context, PasswordHolder.user));
        editor.apply();
    }
    
    private static void clearPersistedCredentials(Context context) {
        context.getSharedPreferences("vb_13-10-08_16-46-45.438_00", Context.MODE_PRIVATE).edit().clear().commit();
    }
    
    private static void getPersistedCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vb_13-10-08_16-46-45.438_00", Context.MODE_PRIVATE);
        // A missing key yields null, which decrypt passes through, so isLoggedIn stays false when
        // nothing was saved.
        PasswordHolder.email = decrypt(context, prefs.getString("asdfkj", null));
        PasswordHolder.password = decrypt(context, prefs.getString("oijw&^(", null));
        PasswordHolder.user = decrypt(context, prefs.getString("ljka12", null));
        PasswordHolder.ensureContentIsComplete(context);
    }
    
    // Shifts every character by the matching character of the device id, extended by its own
    // reverse until it is as long as the text
    private static String encrypt(Context context, String str) {
        StringBuilder sb = new StringBuilder(str);
        // The salt is the device's ANDROID_ID, so the stored text depends on that id, and the same
        // input gives different output on another device.
        String salt = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With an id "abc" and 7 characters of text, the salt grows to "abccba" and then to
        // "abccbaabccba", and only the first 7 characters are used.
        while (salt.length() < sb.length()) {
            salt += new StringBuilder(salt).reverse().toString();
        }
        // The sum is computed as an int, so it can exceed maxC (65535). It then wraps by
        // subtracting maxC: 0xFFF0 + 'a' (0x61) = 0x10051, stored as 0x52.
        final char maxC = (char)((1 << 16) - 1);
        for (int i = 0; i < sb.length(); i++) {
            if (maxC >= sb.charAt(i) + salt.charAt(i)) {
                sb.setCharAt(i, (char)(sb.charAt(i) + salt.charAt(i)));
            } else {
                sb.setCharAt(i, (char)(salt.charAt(i) + 0 + sb.charAt(i) - maxC));
            }
        }
        return sb.toString();
    }
    
    private static String decrypt(Context context, String str) {
        // Allows missing preference values to pass through as null.
        if (str == null) return null;
        StringBuilder sb = new StringBuilder(str);
        String salt = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each stored character stands for exactly one plain character, so the salt built here has
        // the same length as the one used in encrypt.
        while (salt.length() < sb.length()) {
            salt += new StringBuilder(salt).reverse().toString();
        }
        final char maxC = (char)((1 << 16) - 1);
        for (int i = 0; i < sb.length(); i++) {
            // A negative difference wraps the other way: 0x52 - 0x61 is negative, so the result is
            // 0xFFFF - 0x61 + 0x52 = 0xFFF0, the value from the encrypt example.
            if (0 <= sb.charAt(i) - salt.charAt(i)) {
                sb.setCharAt(i, (char)(sb.charAt(i) - salt.charAt(i)));
            } else {
                sb.setCharAt(i, (char)(maxC - salt.charAt(i) + sb.charAt(i) + 0));
            }
        }
        return sb.toString();
    }
    
    /**
     * The download runs on the AsyncTask worker thread; onPostExecute runs on the UI thread, which
     * meets the listener's contract.
     */
    private static class LoadImage extends AsyncTask<String, Integer, Boolean> {

        private final Context context;
        private final OnLoginListener listener;
        
        LoadImage(Context context, OnLoginListener listener) {
            this.context = context;
            this.listener = listener;
        }
        
        @Override
        protected Boolean doInBackground(String... url) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // Only the first URL argument is used.
                input = new URL(url[0]).openConnection().getInputStream();
                Bitmap image = BitmapFactory.decodeStream(input);
                // Content that can't be decoded yields false, so no file is written and no
                // callback is made.
                if (image == null) return false; // not an image
                output = new FileOutputStream(getUserImagePath(context));
                // The image is encoded again as a JPEG at quality 100, replacing any earlier
                // profile picture at the same path.
                image.compress(Bitmap.CompressFormat.JPEG, 100, output);
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // A failed download is silent, and the listener hears nothing.
            if (result) {
                if (listener != null) listener.onImageLoaded();
            }
        }
        
    }
    
    private static class LoginTextWatcher implements TextWatcher {

        private EditText[] views;
        
        public LoginTextWatcher(EditText...views) {
            this.views = views;
            for (EditText v : views) {
                // The default colors are captured at construction, before any error color is
                // applied, and stored as view tags under resource ids so that afterTextChanged can
                // restore them.
                v.setTag(R.id.tag_text_color, v.getTextColors().getDefaultColor());
                v.setTag(R.id.tag_hint_color, v.getHintTextColors().getDefaultColor());
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to either field restores both fields, clearing the error marks set by
            // logIn and LoginHandler.setResult.
            for (EditText v : views) {
                v.setTextColor((Integer)v.getTag(R.id.tag_text_color));
                v.setHintTextColor((Integer)v.getTag(R.id.tag_hint_color));
            }
        }
        
    }
    
}
