/*
 * Stand-in for the kankan Android wheel widget library: a WheelViewAdapter whose items are texts; a
 * subclass gives the count and each item's text, this class makes a TextView showing it.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    /**
     * kankan defaults to 24 sp and 0xFF101010 text; this stub uses 18 sp and 0xFF333333.
     */
    private static final int TEXT_SIZE_SP = 18;
    private static final int TEXT_COLOR = 0xFF333333;

    protected final Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** The text of the item at index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view;
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            view.setTextColor(TEXT_COLOR);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setLines(1);
        }
        CharSequence text = getItemText(index);
        view.setText(text != null ? text : "");
        return view;
    }
}
