// Stand-in for the Crasheye crash-report SDK, which no registry serves. It keeps the two calls
// that MainActivity makes so the app runs; it sends no reports.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {
    public static void setLogging(int lines, String filter) {
    }

    public static void init(Context context, String appKey) {
    }
}
