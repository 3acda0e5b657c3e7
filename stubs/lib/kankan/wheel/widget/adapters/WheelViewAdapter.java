/*
 * Stand-in for the kankan Android wheel widget library: the adapter that supplies a WheelView's items.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike kankan's interface, this stub lacks getEmptyItem and the data-set observer methods.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /** A view showing the item at index; convertView, when not null, is an earlier one to reuse. */
    View getItem(int index, View convertView, ViewGroup parent);
}
