package com.dordaren.sp;

// Interface for classes that process the results of server requests
interface SPListener {

    // The result is the server's response, or an empty string
    void setResult(String result);
}
