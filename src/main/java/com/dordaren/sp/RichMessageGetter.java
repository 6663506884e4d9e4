package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;

// Builds the URL used to fetch a rich message by its numerical ID
// Doesn't make or require a connection to the internet
class RichMessageGetter {

    /**
     * mid is appended without URL encoding. UUID and RegID are empty until registration stores
     * them.
     */
    static String getURL(Context c, String mid){
        return "https://www.service-host.example/management/includes/sp_api.php?action=get_rich_message"
                +"&app_uuid="+c.getSharedPreferences("SmartPush", Activity.MODE_PRIVATE).getString("UUID","")
                +"&dev_token="+c.getSharedPreferences("SmartPush",Activity.MODE_PRIVATE).getString("RegID","")
                +"&mid="+mid;
    }
}
