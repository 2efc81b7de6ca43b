package com.calvivia.messenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.model.MessageEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED. For an SMS from one of AppConfig.ORIGINATORS
 * it posts the verification code as a MessageEvent, which VerifySmsCodeActivity puts into its code
 * field.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // A long SMS arrives in several parts from the same sender
        String originator = messages[0].getOriginatingAddress();
        if (!AppConfig.ORIGINATORS.contains(originator)) {
            Log.d(TAG, "onReceive: SMS not from a known originator");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }

        Matcher matcher = Pattern.compile(AppConfig.SmsMessageRegex).matcher(body);
        if (matcher.find()) {
            EventBus.getDefault().post(new MessageEvent(matcher.group(AppConfig.SmsMessageRegexGroupId)));
        }
    }
}
