/*
 * Turns numeric error codes into readable messages for the BTBP flow. Codes 1–7 cover local
 * camera, storage, display and network failures. Code 400 and codes 1001–1005 cover server
 * replies. The class also holds a constant naming a shared-preferences file.
 */
package com.raldeto.ponds.skinadvisorlive.btbp;

public class BTBPUtils {

    public static String BTBP_SHARED_PREFS = "BTBP_SHARED_PREFS";


    public static String getMessage(int errorCode){
        // Any code not listed, such as 0 or 500, returns this default.
        String msg = "UnKnown";
        switch(errorCode){
            //Custom Errors
            case 1:msg = "Camera not available or busy.";break;
            case 2:msg = "Camera access denied.";break;
            case 3:msg = "Write External Storage permission denied";break;
            case 4:msg = "unable to display image.";break;
            case 5:msg = "Please check your internet connection.";break;
            case 6:msg = "Connection timed out, Please connect to strong internet";break;
            case 7:msg = "Server not responding.."; break;

            //Server Instruction Request Errors
            case 400: msg = "Bad Request to server";break;
            case 1001:msg = "Invalid analysis request..";break;
            case 1002:msg = "Analysis request denied.";break;
            case 1003:msg = "Low Battery.";break;
            case 1004:msg = "Insufficient Storage.";break;
            case 1005:msg = "Internal error occured.";break;
        }
        return msg;
    }

}
