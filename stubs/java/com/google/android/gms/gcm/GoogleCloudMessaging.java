// A stand-in for Google Play services' GoogleCloudMessaging, which no public registry serves: it
// plays the device's push registration, giving a new random registration token for the sender ids
// on each register() call, as a refreshed registration does, and failing with SERVICE_NOT_AVAILABLE
// while the device has no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final SecureRandom random = new SecureRandom();
    private Context context;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network.getActiveNetworkInfo() == null)
            throw new IOException("SERVICE_NOT_AVAILABLE");
        // The token is random bytes made on the device, not issued by Google's servers as in Play
        // services.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return TextUtils.join(",", senderIds) + ":"
                + Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
