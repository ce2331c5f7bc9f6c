/*
 * Sends a text as one plain SMS through the default SmsManager, asking for no sent or delivery
 * reports.
 */
package sms;

import android.content.Context;
import android.telephony.SmsManager;

public final class SmsSender {

    /**
     * Sends the text to the number as one SMS.
     */
    public static void send(Context context, String phone, String text) {
        SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
    }
}
