// Replaces com.flipboard.bottomsheet.OnSheetDismissedListener (library not served here).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
