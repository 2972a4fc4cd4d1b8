/*
 * TextView subclass that corrects its horizontal gravity once, during construction, when the
 * application's platform config requests RTL adjustment. Every constructor calls _init after the
 * superclass has applied the XML attributes, so the correction sees the gravity from the layout.
 * Gravity set later through setGravity is not corrected.
 */
package com.galravo.UI.CustomComponents;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.galravo.CommonApp;

/**
 * TextView extension that flips horizontal text alignment when the platform config asks for RTL adjustment
 */
public class CustomTextView extends TextView {

    /**
     * A flag, denoting that text alignment had been already corrected.
     */
    private boolean isTextAlignmentHadBeenCorrected = false;

    public CustomTextView(Context context) {
        super(context);
        _init(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init(context, attrs);

    }

    /**
     * Set text alignment according to the platform RTL configuration.
     */
    private boolean correctTextAlignment() {
        int gravity = this.getGravity();

        if (!isTextAlignmentHadBeenCorrected) {

            int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                return false; //centered text needs no correction
            }

            // Only this branch marks the view as corrected. When the config declines, nothing
            // changes and the flag stays false.
            if (CommonApp.getInstance().getPlatformConfig().isToPerformRtlTextAdjustment()) {
                // HONEYCOMB_MR2 is API level 13, so this branch covers level 14 and up. It clears
                // the LEFT and RIGHT bits and adds the RELATIVE_LAYOUT_DIRECTION flag.
                if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    this.setGravity((gravity & ~Gravity.RIGHT & ~Gravity.LEFT) | Gravity.RELATIVE_LAYOUT_DIRECTION);
                } else { // For API Level < 14
                    // Only the horizontal bits are swapped; vertical bits stay. Example:
                    // LEFT|CENTER_VERTICAL (3|16 = 19) becomes 16 after clearing LEFT, then 21 =
                    // RIGHT|CENTER_VERTICAL.
                    if (horizontalGravity == Gravity.LEFT) { // Left
                        gravity &= ~Gravity.LEFT;
                        gravity |= Gravity.RIGHT;
                    } else { // Right
                        // Reached for RIGHT and for any other non-centered horizontal value,
                        // including none at all; each of these ends up as LEFT.
                        gravity &= ~Gravity.RIGHT;
                        gravity |= Gravity.LEFT;
                    }
                    this.setGravity(gravity);
                }

                isTextAlignmentHadBeenCorrected = true;
                return true;
            }
        }
        return false;
    }

    private void _init(Context context, AttributeSet attrs) {
        // The alignment correction runs before setCustomAttributes.
        correctTextAlignment();
        setCustomAttributes(context, attrs);
    }

    private void setCustomAttributes(Context context, AttributeSet attrs) {

    }

}
