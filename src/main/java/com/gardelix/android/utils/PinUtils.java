/*
 * Builds and checks chat PINs: createJidFromPin lowercases a nonempty PIN and appends a fixed
 * domain, and isPin accepts exactly eight characters in one of two forms.
 */
package com.gardelix.android.utils;

import android.text.TextUtils;

public class PinUtils {
    public static String createJidFromPin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            return null;
        }

        return (new StringBuilder()).append(pin.toLowerCase()).append("@")
                .append("messenger.example").toString();
    }
    
    public static boolean isPin(String pin) {
        if (pin == null) {
            return false;
        }
        char[] chars = pin.toCharArray();
        if (chars.length != 8) {
            return false;
        }
        // A PIN not starting with L or l must use only digits and the letters A to R in either
        // case, minus E and H; 2A3B4C5D passes, and 2A3B4C5S fails on S.
        if (chars[0] != 'L' && chars[0] != 'l') {
            for(int i = 0; i < 8; i++) {
                if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'A' || chars[i] > 'R')
                        && (chars[i] < 'a' || chars[i] > 'r')) {
                    return false;
                }

                // 'e' and 'h' are not valid pin characters
                if (chars[i] == 'e' || chars[i] == 'h') {
                    return false;
                }

                if (chars[i] == 'E' || chars[i] == 'H') {
                    return false;
                }
            }
            return true;
        } else {
            // An L prefix needs P or p next, then any six letters or digits, so LP12ab34 passes.
            if ((chars[1] != 'P' && chars[1] != 'p')) {
                return false;
            }
            
            for(int i = 2; i < 8; i++) {
                if (!Character.isLetterOrDigit(chars[i])) {
                    return false;
                }
            }
            return true;
        }
    }

}
