/*
 * Small shared helpers: a readable byte size, the asset font applied down a whole view tree, and a
 * boolean written to the default shared preferences.
 */
package com.fenbelor.wfbdownloader;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class Utility {

    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * A byte count for people to read, e.g. 1536 gives "1.5 KB".
     */
    public static String getStringByteSize(int size) {
        double value = size;
        int unit = 0;
        // Each pass divides by 1024 until the value is under 1024 or GB is reached. For example,
        // 5,000,000 goes to 4882.8 and then 4.77, giving "4.8 MB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Sizes under 1024, negatives included, keep the plain whole count, such as "512 B".
        if (unit == 0) {
            return size + " " + SIZE_UNITS[0];
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Sets the app font on the view if it shows text, or on every text view inside it.
     */
    public static void setFont(Context context, View view) {
        // The typeface is loaded from the assets again on each call.
        setFont(Typeface.createFromAsset(context.getAssets(), FONT_PATH), view);
    }

    private static void setFont(Typeface font, View view) {
        // TextView subclasses such as buttons and edit fields also match here, and other views are
        // left alone.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(font, group.getChildAt(i));
            }
        }
    }

    public static void addToPref(Context context, String key, boolean value) {
        // apply() writes in the background without waiting for the disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
