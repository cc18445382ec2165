package com.cytelix.union.common;

import android.widget.Toast;

public class AELog {

    /** Shows text to the player over the game's activity. */
    public static void toast(String text) {
        Toast.makeText(AESDK.activity, text, Toast.LENGTH_SHORT).show();
    }
}
