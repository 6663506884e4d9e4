package com.dordaren.sp;

// Interface for classes such as Utils that send the device's registration information to the server
interface SPConnection {

    // Returns the URL which ServerCom connects to
    String getUrl();

    // Receives the result of that connection
    void setResult(String result);
}
