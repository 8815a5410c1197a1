package com.drarivik.browser.content.widget.kutilities;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.chromium.content.common.CommandLine;

/**
 * Utility class for accessing resources in Android.
 */
public class ResourceUtilities {
    private static final String TAG = "ResourceUtilities";

    /**
     * Provides the integer value associated with an Android resource.
     * @param context The context to read the resources from.
     * @param resource An resource identifier containing integer data.
     * @param flagName The command line switch whose value, if set, overrides the resource value.
     * @return The integer specified by the resource identifier.
     */
    public static int getIntegerResourceWithOverride(Context context, int resource,
            String flagName) {
        Resources resources = context.getResources();
        int retValue = resources.getInteger(resource);
        // A set switch replaces the resource value. A non-numeric value makes parseInt throw
        // NumberFormatException instead of falling back to the resource.
        String paramValue = CommandLine.getInstance().getSwitchValue(flagName);
        if (paramValue != null) {
            int commandLineValue = Integer.parseInt(paramValue);
            Log.w(TAG, "Overriding resource " + retValue + " --> " + commandLineValue);
            retValue = commandLineValue;
        }
        return retValue;
    }
}
