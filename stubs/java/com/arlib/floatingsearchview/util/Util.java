// Replaces com.arlib.floatingsearchview.util.Util (the app's changed copy of the library can't be
// had): keyboard helper the app calls.
package com.arlib.floatingsearchview.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Util {

    /** Hides the soft keyboard of the activity's window; does nothing without an activity. */
    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
