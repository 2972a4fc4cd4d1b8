/*
 * A Button subclass whose three constructors each end in _init. _init passes the context and the
 * attribute set, which is null for the one-argument constructor, on to setCustomAttributes.
 */
package com.galravo.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        _init(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context, attrs);

    }

    private void _init(Context context, AttributeSet attrs) {
        setCustomAttributes(context, attrs);
    }

    private void setCustomAttributes(Context context, AttributeSet attrs) {

    }


}
