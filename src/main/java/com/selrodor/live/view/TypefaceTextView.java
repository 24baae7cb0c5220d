/*
 * Text view that applies a typeface chosen by its XML attributes through TypefaceUtils once the
 * superclass constructor has run.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        super(context);
        init(null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Views built in code without an attribute set keep their default typeface, since the typeface
     * type is only read from the attribute set.
     */
    private void init(AttributeSet set) {
        if (set != null) {
            TypefaceUtils.apply(this, set);
        }
    }
}
