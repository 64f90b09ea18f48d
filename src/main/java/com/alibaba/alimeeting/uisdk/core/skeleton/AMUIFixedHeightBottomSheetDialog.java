/*
 * Bottom-sheet dialog that, when given a positive height, fixes both its peek height and its
 * window height to that value and pins the window to the bottom of the screen.
 * getBottomSheetBehavior finds the sheet's behavior lazily and caches it in mBottomSheetBehavior.
 * onCreate relies on that cache being filled by the call just before it reads the field.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class AMUIFixedHeightBottomSheetDialog extends BottomSheetDialog {

    private BottomSheetBehavior<View> mBottomSheetBehavior;
    /**
     * Height in pixels for both the peek and the window. -1, or any value that is not positive,
     * leaves the default bottom-sheet layout in place.
     */
    private int mPickHeight = -1;

    public AMUIFixedHeightBottomSheetDialog(@NonNull Context context) {
       // Theme 0 leaves the theme choice to BottomSheetDialog, and height -1 means no fixed height
       // is applied.
       this(context, 0, -1);
    }

    public AMUIFixedHeightBottomSheetDialog(@NonNull Context context, int theme, int height) {
        super(context, theme);
        this.mPickHeight = height;
    }

    protected AMUIFixedHeightBottomSheetDialog(@NonNull Context context, int height,
                                    boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mPickHeight = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBottomSheetBehavior is called here both to test for the sheet and to fill the field
        // read on the next line. For example, with height 300 the sheet peeks 300 px, and the
        // window becomes full width, 300 px tall, with bottom gravity.
        if (getBottomSheetBehavior() != null && mPickHeight > 0) {
            mBottomSheetBehavior.setPeekHeight(mPickHeight);
            Window window = getWindow();
            // Without a window, the peek height stays set but the window size and gravity are left
            // unchanged.
            if (window == null) {
                return;
            }
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, mPickHeight);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Returns the cached behavior if there is one. Otherwise it looks up the Material
     * design_bottom_sheet container in the window. When that view is absent it returns null and
     * caches nothing, so a later call tries again.
     */
    public BottomSheetBehavior getBottomSheetBehavior() {
        if (mBottomSheetBehavior != null) {
            return mBottomSheetBehavior;
        }
        View view = getWindow().findViewById(R.id.design_bottom_sheet);
        if (view == null) {
            return null;
        }
        mBottomSheetBehavior = BottomSheetBehavior.from(view);
        return mBottomSheetBehavior;
    }

}
