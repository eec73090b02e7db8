// Replaces com.flipboard.bottomsheet.BottomSheetLayout (library not served here): a FrameLayout
// that shows a given view as a sheet at its bottom, over its content and a dimmed backdrop, and
// tells its listeners when the sheet is dismissed. Written from the app's calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void showWithSheetView(View sheet) {
        if (sheetView != null) dismissSheet();
        if (sheet.getParent() instanceof ViewGroup) ((ViewGroup) sheet.getParent()).removeView(sheet);

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        // A tap on the backdrop above the sheet dismisses it; no touch reaches the content below.
        dimView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && sheetView != null
                    && event.getY() < sheetView.getTop()) {
                dismissSheet();
            }
            return true;
        });
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        int width = lp != null ? lp.width : LayoutParams.MATCH_PARENT;
        int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
        sheetView = sheet;
        addView(sheet, new LayoutParams(width, height, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView == null) return;
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }
}
