/*
 * Shows the given text as a short-duration Toast in the given Context.
 */
package com.norvora.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
