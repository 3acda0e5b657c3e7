/*
 * An EditText whose constructors all apply one shared typeface, stored statically by setLanting.
 */
package cn.edu.cymezo.zsdx.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontyEditText extends EditText {
    private static Typeface lanting;

    /**
     * Only views built afterwards get the new typeface, so call this before any layout using this
     * class is inflated.
     */
    public static void setLanting(Typeface lanting) {
        FontyEditText.lanting = lanting;
    }

    public FontyEditText(Context context) {
        super(context);
        setTypeface(lanting);
    }

    public FontyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(lanting);
    }

    public FontyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(lanting);
    }
}
