/*
 * Turns a numeric error code into a user-facing message from the app's string resources.
 * getErrorRes asks getErrorResId for a resource id and formats that string with the caller's
 * arguments. When there is no id, it falls back to a general message that includes the code
 * itself.
 */
package com.norvaro.pica.app;

import android.content.res.Resources;

import com.norvaro.pica.R;

public class ErrorResUtils {
    /**
     * objs are used only when the code maps to a known string, where they fill that string's
     * format placeholders.
     */
    public static String getErrorRes (Resources res, int errCode, Object ... objs) {
        String errMsg = null;
        int errResId = 0;
        errResId = getErrorResId(errCode);
        
        // Zero means the code has no mapping. For example, 404 has no case, so general_error is
        // formatted with 404 as its argument.
        if (errResId == 0) {
            errMsg = res.getString(R.string.general_error, errCode);
        } else {
            errMsg = res.getString(errResId, objs);
        }
        
        return errMsg;
    }
    
    /**
     * Negative and positive codes are both plain keys here, and every code not listed yields 0.
     */
    private static int getErrorResId (int errCode) {
        int errResId = 0;
        
        switch (errCode) {
            case -202 :
                errResId = R.string.cant_connect_to_server;
                break;
            case -100:
                errResId = R.string.contact_not_loaded;
                break;
            case 920:
                errResId = R.string.msisdn_error;
                break;
            case -501:
                errResId = R.string.contact_already_exist;
                break;
            case -600:
                errResId = R.string.contact_blocked;
                break;
            case 531 :
                errResId = R.string.unknown_user;
                break;
            case 532 :
                errResId = R.string.recipient_blocked_the_user;
                break;
            case 501 :
                errResId = R.string.not_implemented;
                break;
            case 500 :
                errResId = R.string.internal_server_error;
                break;
            case 503 :
                errResId = R.string.service_unavaiable;
                break;
            case 405 :
                errResId = R.string.service_not_support;
                break;
            case 507 :
                errResId = R.string.message_queue_full;
                break;
            case 505 :
                errResId = R.string.version_not_supported;
                break;
            case 504 :
                errResId = R.string.timeout;
                break;
            case 601 :
                errResId = R.string.forced_logout;
                break;
            case 600 :
                errResId = R.string.session_expired;
                break;
            case 603 :
                errResId = R.string.already_logged_in;
                break;
            // -203 and 409 fall through to the same assignment, so both give the invalid-password
            // message.
            case -203 :
            case 409 :
                errResId = R.string.invalid_password;
                break;
            case 516 :
                errResId = R.string.domain_not_supported;
                break;
            case 301 :
                errResId = R.string.not_signed_in;
                break;
            case -800:
                errResId = R.string.network_error; // Network connection error.
                break;
            case -801:
                errResId = R.string.wifi_not_connected_error;
                break;
            // An unknown code leaves errResId at 0, which getErrorRes treats as the signal to use
            // the general message.
            default :
                break;
        }

        return errResId;
    }
}
