/*
 * Lets the signed-in user view and change their account details through a remote API. On creation
 * it sends a get_user request, and UserInfoHandler fills the form from the reply. register then
 * builds an acct_edit request from the form and the stored credentials, with the activity itself
 * acting as the ServerCom handler. Both requests are a JSON object, Base64-encoded and appended to
 * URL_BASE. The new user name, e-mail and password wait in pending fields until setResult sees a
 * reply with no error key; only then are they copied into PasswordHolder and persisted, and the
 * activity closes.
 */
package com.brilaria.nav.ges.net;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.net.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class AcctEdit extends Activity
        implements ServerCom.Handler {

    /**
     * Date picker that reads and writes the birthday state of its AcctEdit directly; it keeps no
     * date of its own.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Set by changeBDate before show; null when the system recreates the fragment, which
         * onCreateDialog handles.
         */
        private AcctEdit caller = null;

        public void setCaller(AcctEdit caller) {
            this.caller = caller;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (caller == null) caller = (AcctEdit) getActivity(); // recreated by the system
            // Start from the stored birthday, or from 20 years ago if none is known
            Calendar calendar = caller.birthdayDate;
            int year = calendar.get(Calendar.YEAR);
            // A year of 1900 or earlier is the unknown sentinel set in onCreate, so the picker
            // opens twenty years before today instead; a fresh Calendar is used so the stored
            // birthdayDate is not altered.
            if (year <= 1900) { // default value
                calendar = GregorianCalendar.getInstance();
                calendar.add(Calendar.YEAR, -20);
                year = calendar.get(Calendar.YEAR);
            }
            // Calendar months are zero-based, which is also what DatePickerDialog expects, so no
            // adjustment is made.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // A new instance rather than an edit of birthdayDate, so the comparison below is
            // against the old value; only the date fields are set, and the time of day stays the
            // current one.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.set(year, month, day);

            // On a change, the new Calendar replaces birthdayDate and birthdayHasChanged makes
            // register send it; the label shows it in the locale's short date format.
            if (!calendar.equals(caller.birthdayDate)) {
                caller.birthdayDate = calendar;
                caller.birthdayHasChanged = true;
                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                caller.birthday.setText(df.format(caller.birthdayDate.getTime()));
            }
        }
    }

    /**
     * Both requests append a Base64-encoded JSON argument to this address.
     */
    private static final String URL_BASE = "https://www.service.example/scripts/api.php?args=";
    /**
     * Reset to 1 January 1900 in onCreate; a year of 1900 or less means no birthday is known, and
     * such a date is shown as unknown.
     */
    private Calendar birthdayDate = GregorianCalendar.getInstance();
    /**
     * Becomes true only after the user picks a different date in the picker; loading from the
     * server sets it back to false, so register sends a birthday only when the user changed it.
     */
    private boolean birthdayHasChanged = false;

    /**
     * Address of the acct_edit request, built by register and handed to ServerCom through getUrl.
     */
    private String url;

    private EditText newEmail;
    private EditText username;
    private EditText newPassword;
    private EditText repeatPassword;
    private EditText password; // current password
    private EditText email; // current email
    private EditText firstName;
    private EditText lastName;
    private EditText phone;
    private EditText website;
    private EditText bio;
    private TextView birthday;
    private EditText gender;

    // the following are set when the attempt to submit the new
    // data to the server is made. These values represent the new values
    // and are stored once the server reports success.
    private String pendingUsername; // new user name
    private String pendingPassword; // new password
    private String pendingEmail; // new e-mail address

    // Context used by the user info handler to show toasts
    private Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for UserInfoHandler, whose toasts need a Context; it is set before retrieveUserInfo
        // starts the request.
        context = this;
        setContentView(R.layout.acct_edit2);

        newEmail = (EditText) findViewById(R.id.txt_newemail);
        newPassword = (EditText) findViewById(R.id.txt_newpassword1);
        repeatPassword = (EditText) findViewById(R.id.txt_newpassword2);
        firstName = (EditText) findViewById(R.id.txt_fname);
        lastName = (EditText) findViewById(R.id.txt_lname);
        username = (EditText) findViewById(R.id.txt_username);
        phone = (EditText) findViewById(R.id.txt_phone);
        website = (EditText) findViewById(R.id.txt_web);
        bio = (EditText) findViewById(R.id.txt_biography);
        gender = (EditText) findViewById(R.id.txt_gender);
        birthday = (TextView) findViewById(R.id.txt_birthdate);

        // The new e-mail box starts with the stored address, and register sends whatever that box
        // holds as the email value.
        newEmail.setText(PasswordHolder.email);

        // Give focus to something other than newEmail so that it is not
        // automatically selected.
        username.requestFocus();

        // create a baseline value for birthday
        birthdayDate.set(1900, Calendar.JANUARY, 1);
        // Must follow the baseline date: that date is not a user choice and must not be sent by
        // register.
        birthdayHasChanged = false;

        // Paired with the end call in onPause.
        MWSmartPushUtil.start(this);

        // Runs last, after every field is bound, because the reply writes into those fields.
        retrieveUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MWSmartPushUtil.end(this);
    }

    /**
     * ServerCom reads from here the address of the acct_edit request built by register.
     */
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setResult(final JSONObject data) {
        // A reply with either an errors or an error key counts as failure; its text is shown and
        // the activity stays open so the user can try again.
        if (data.has("errors")) {
            // update has failed; reset the pending values
            pendingUsername = null;
            Toast.makeText(this, data.optString("errors"), Toast.LENGTH_LONG).show();
        } else if (data.has("error")) {
            // update has failed; reset the pending values
            pendingUsername = null;
            Toast.makeText(this, data.optString("error"), Toast.LENGTH_LONG).show();
        } else {
            // Set when at least one non-empty pending value was copied into PasswordHolder, so
            // credentials are written out once, and only when something changed. An empty pending
            // value means that field was not sent, so the stored value is kept.
            boolean persistInfo = false;

            if (pendingEmail != null && !pendingEmail.isEmpty()) {
                // The PW file has saved the old e-mail address; it needs to be updated
                PasswordHolder.email = pendingEmail;
                persistInfo = true;
            }
            if (pendingPassword != null && !pendingPassword.isEmpty()) {
                // The PW file has saved the old password; it needs to be updated
                PasswordHolder.password = pendingPassword;
                persistInfo = true;
            }
            if (pendingUsername != null && !pendingUsername.isEmpty()) {
                // The PW file has saved the old user name; it needs to be updated
                PasswordHolder.user = pendingUsername;
                persistInfo = true;
            }

            if (persistInfo) {
                Login.persistCredentials(this);
            }

            Toast.makeText(this, "Success!", Toast.LENGTH_LONG).show();

            // The screen closes only on success; nothing else is reported back to the caller.
            finish();
        }
    }

    /**
     * Validates the form, builds the acct_edit request and sends it; the View argument is not
     * used. The checks run in order (passwords match, gender letter, stored credentials), and the
     * first failure shows a toast and returns without sending.
     */
    public void register(View v) {
        // Kept as pending before validation and applied to PasswordHolder only after a successful
        // reply. Two empty boxes match, and an empty password is then left out of the request.
        pendingPassword = newPassword.getText().toString();
        String strRepeat = repeatPassword.getText().toString();
        // The current credentials come from PasswordHolder, not from the form, and are sent as
        // current_email and current_password.
        String strEmail = PasswordHolder.email;
        String strCurrentPass = PasswordHolder.password;
        String genderString = gender.getText().toString();

        if (!pendingPassword.equals(strRepeat)) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_LONG).show();
            return;
        } else if (!genderString.isEmpty()) {
            // Only the first letter counts. It is upper-cased with the US locale, so the test does
            // not depend on the device language. M, F, B, G and W pass: 'woman' and 'Boy' are
            // accepted, 'x' is rejected.
            char gender = genderString.toUpperCase(Locale.US).charAt(0);
            if (gender != 'M' && gender != 'F' && gender != 'B' && gender != 'G' && gender != 'W') {
                Toast.makeText(this, "Improper Gender: enter Male or Female", Toast.LENGTH_LONG).show();
                return; // wrong value
            }
        }

        // Both stored credentials must be non-empty before any request is built.
        if (strEmail.isEmpty() || strCurrentPass.isEmpty()) {
            // the original e-mail address and the original password must be entered to validate the change
            password.setHintTextColor(Color.RED);
            email.setHintTextColor(Color.RED);

            Toast.makeText(this, "Required fields were left unfilled", Toast.LENGTH_LONG).show();

            return;
        }

        // Add user credentials to the JSON object
        JSONObject js = new JSONObject();
        try {
            js.put("action", "acct_edit");
            js.put("current_email", strEmail);
            js.put("current_password", strCurrentPass);

            putTextInJson(firstName, js, "first_name");
            putTextInJson(lastName, js, "last_name");

            // Each pending value is taken from its box as the request is built and applied only in
            // setResult.
            pendingUsername = username.getText().toString();
            putStringInJson(pendingUsername, js,  "user_name");

            pendingEmail = newEmail.getText().toString();
            putStringInJson(pendingEmail, js, "email");

            putStringInJson(pendingPassword, js, "password");

            putTextInJson(phone, js, "phone");
            putTextInJson(website, js, "website");
            putTextInJson(bio, js, "bio");

            if (!genderString.isEmpty()) {
                char gender = genderString.toUpperCase(Locale.US).charAt(0);
                // Reduced to a code: F, W or G gives 1, M or B gives 0. For example, 'girl' sends
                // sex 1 and 'male' sends 0; an empty box sends no sex key.
                genderString = "0";
                if (gender == 'F' || gender == 'W' || gender == 'G') {
                    genderString = "1";
                }
                putStringInJson(genderString, js, "sex");
            }

            if (birthdayHasChanged) {
                // The time part is a fixed literal, so a date picked as 17 May 1990 is sent as
                // 1990-05-17 00:00:00, the same shape that the user_birthday parsing below
                // expects.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
                putStringInJson(df.format(birthdayDate.getTime()), js, "birthday");
            }

            // Create the URL based on the user credentials
            url = URL_BASE + new String(
                    Base64.encodeBase64(js.toString().getBytes()));

            // asynchronously "launch" the server request
            new ServerCom(this).execute();
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Convenience function that puts a non-empty string from a TextView object
     * into a JSON object using the specified key.
     *
     * @param text the text view to read from
     * @param json the JSON object to write to
     * @param key  the key to use in the JSON object
     * @throws JSONException if there is a problem
     */
    private static void putTextInJson(TextView text, JSONObject json, String key) throws JSONException {
        // Whatever the view shows is read; emptiness is checked by putStringInJson.
        String value = text.getText().toString();
        putStringInJson(value, json, key);
    }

    /**
     * Convenience function that puts a non-empty string in a JSON object using the
     * specified key.
     *
     * @param value the string to copy in to the JSON object
     * @param json  the JSON object to write to
     * @param key   the key to use in the JSON object
     * @throws JSONException if there is a problem
     */
    private static void putStringInJson(String value, JSONObject json, String key) throws JSONException {
        // An empty string adds no key; every caller passes text read from a view, so the value is
        // never null here.
        if (!value.isEmpty()) {
            json.put(key, value);
        }
    }

    /**
     * Opens the birthday picker; setCaller links it to this activity so that onDateSet can write
     * back the chosen date.
     */
    public void changeBDate(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setCaller(this);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Uses the stored credentials because the form is still empty at this point. The reply goes to
     * a separate UserInfoHandler rather than to this activity, so it fills the form instead of
     * reaching setResult, which would show success and close the screen; a local url also leaves
     * the url field for register untouched.
     */
    private void retrieveUserInfo() {
        // Get the current user credentials
        String emailString = PasswordHolder.email;
        String passwordString = PasswordHolder.password;

        // Send a get user request to the server
        JSONObject js = new JSONObject();
        try {
            js.put("action", "get_user");
            js.put("email", emailString);
            js.put("password", passwordString);
        } catch (JSONException e) {
            // Without the JSON no request is sent, and the form keeps its initial contents.
            return;
        }

        // Create the URL based on the get request data
        String url = URL_BASE + new String(
                Base64.encodeBase64(js.toString().getBytes()));

        // asynchronously "launch" the server request
        new ServerCom(new UserInfoHandler(url)).execute();
    }

    /**
     * Convenience function that loads the content of a text box from JSON
     * object by looking up a key in the JSON object.
     *
     * @param text the text box to update
     * @param json the JSON object to read from
     * @param key  the key in the JSON object to lookup
     * @throws JSONException if there is a problem
     */
    private void setItem(EditText text, JSONObject json, String key) throws JSONException {
        // A missing key leaves the box as it is, so partial user data fills only what it carries.
        if (json.has(key)) {
            text.setText(json.getString(key));
        }
    }

    /**
     * Records and processes the server response for a user info request
     */
    private class UserInfoHandler
            implements ServerCom.Handler, ServerCom.ErrorHandler {

        /**
         * Fixed at construction, so this handler always returns the get_user address.
         */
        private final String url;

        public UserInfoHandler(String url) {
            this.url = url;
        }

        /*
         * @see com.brilaria.nav.ges.net.ServerCom.ErrorHandler#onError(java.lang.String)
         */
        @Override public void onError(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        /*
         * @see com.brilaria.nav.ges.net.ServerCom.Handler#getUrl()
         */
        @Override
        public String getUrl() {
            return url;
        }

        /*
         * @see com.brilaria.nav.ges.net.ServerCom.Handler#setResult(org.json.JSONObject)
         */
        @Override
        public void setResult(JSONObject data) {
            // Either error key means no field is touched.
            if (data.has("error") || data.has("errors")) {
                Toast.makeText(context, "Cannot retrieve user information", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The fields sit under userdata; data is rebound so the lookups below read the
                    // inner object, and a reply without it changes nothing.
                    if (data.has("userdata")) {
                        data = data.getJSONObject("userdata");
                        setItem(AcctEdit.this.firstName, data, "first_name");
                        setItem(AcctEdit.this.lastName, data, "last_name");
                        setItem(AcctEdit.this.phone, data, "phone");
                        setItem(AcctEdit.this.website, data, "user_website");
                        setItem(AcctEdit.this.bio, data, "user_bio");
                        setItem(AcctEdit.this.website, data, "user_website");

                        setItem(AcctEdit.this.username, data, "user_name");

                        if (data.has("user_sex")) {
                            String genderString = "male";
                            String g = data.getString("user_sex");
                            // Only the first character matters: a value starting with 1 shows
                            // female and anything else shows male, matching the 1/0 codes register
                            // sends.
                            if (g.charAt(0) == '1') {
                                genderString = "female";
                            }
                            AcctEdit.this.gender.setText(genderString);
                        }


                        // The birthday arrives as "yyyy-MM-dd hh:mm:ss"
                        if (data.has("user_birthday")) {
                            String birthdayString = data.getString("user_birthday");

                            // Expects a date and a time separated by one space, and a date of
                            // three dash-separated parts; any other shape leaves birthdayDate as
                            // it was. For example, '1985-11-03 00:00:00' gives year 1985, month 11
                            // stored as Calendar month 10, and day 3.
                            String[] majorFields = birthdayString.split(" ");
                            if (majorFields.length == 2) {
                                String[] dateFields = majorFields[0].split("-");
                                if (dateFields.length == 3) {
                                    try {
                                        int year = Integer.parseInt(dateFields[0]);
                                        int month = Integer.parseInt(dateFields[1]);
                                        int day = Integer.parseInt(dateFields[2]);

                                        birthdayDate.set(year, month - 1, day);
                                        // A date loaded from the server is not a user change, so
                                        // register will not resend it.
                                        birthdayHasChanged = false;
                                    } catch (NumberFormatException e) {
                                        Log.e("AcctEdit", "Error parsing date: " + birthdayString);
                                        Log.e("AcctEdit", "   Error message: " + e.getMessage());
                                    }
                                }
                            }

                            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                            // This runs even when parsing failed, so the label then reflects the
                            // earlier birthdayDate, which is the 1900 baseline and shows as
                            // unknown unless a date was set before.
                            if (birthdayDate.get(Calendar.YEAR) > 1900) {
                                birthday.setText(df.format(birthdayDate.getTime()));
                            } else {
                                birthday.setText("unknown");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; fields filled before the failure keep
                    // their new text.
                    Log.e("AcctEdit", e.getMessage());
                }
            }
        }
    }
}
