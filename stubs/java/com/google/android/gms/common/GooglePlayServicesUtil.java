// A stand-in for Google Play services' GooglePlayServicesUtil, which no public registry serves: the
// stand-in push registration (GoogleCloudMessaging here) is always on the device, so the services
// are available; any other result gets a plain dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The context is ignored and SUCCESS is always returned, while Play services checks the
     * device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Push services unavailable")
                .setMessage("Error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
