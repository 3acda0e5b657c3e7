/*
 * Feeds a list of strings to a wheel widget: the item count is the list size, and item i shows
 * element i.
 */
package cn.edu.cymezo.zsdx.utils;

import android.content.Context;

import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelTextAdapter extends AbstractWheelTextAdapter {
    /**
     * The caller's list itself is kept, so later changes to it show up in the wheel.
     */
    private List<String> terms;

    public WheelTextAdapter(List<String> terms, Context context) {
        super(context);
        this.terms = terms;
    }

    @Override
    protected CharSequence getItemText(int i) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        return terms.get(i);
    }

    @Override
    public int getItemsCount() {
        return terms.size();
    }
}
