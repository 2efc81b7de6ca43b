package com.calvivia.messenger.util;

import android.util.Log;

public class StringUtils {

    private static final String TAG = "StringUtils";


    /**
     * To get first letter of a names
     *
     * @param name name split on spaces
     * @return up to three initials, or "#" if a word is empty
     */
    public String getFirstLettersOfWords(String name) {
        // Splitting on single spaces makes a leading, trailing or doubled space produce an empty
        // word, which returns "#". An empty name also returns "#". Example: "Ann Lee Kay Bo" gives
        // "ALK".
        String[] myName = name.split(" ");
        String initials = "";
        for (int i = 0; i < myName.length; i++) {
            Log.e(TAG, "getFirstLettersOfWords: " + myName[i]);
            if (myName[i].length() == 0)
                return "#";
            initials += myName[i].charAt(0);
        }
        if (initials.length() > 3) {
            initials = initials.substring(0, 3);
        }
        return initials;
    }

    /**
     * Lexicographic order puts the lower msisdn first. Non-direct targets return Omsisdn
     * unchanged.
     */
    public static String getConversationId(String target, String msisdn, String Omsisdn) {
        String conversation_id = Omsisdn;
        if (target.equals("direct")) {
            if (msisdn.compareTo(Omsisdn) < 0) { //return me first
                conversation_id = msisdn + "_" + Omsisdn;
            } else { //return partner user msisdn first
                conversation_id = Omsisdn + "_" + msisdn;
            }
        }
        return conversation_id;
    }

}
