/*
 * Stand-in for the kankan Android wheel widget library's WheelView: a small picker view that draws the
 * adapter's item texts around the current item (the current one highlighted), moves one item per item
 * height of vertical drag, and calls the changing listeners on each change and the scrolling listeners
 * when a drag starts and ends. No fling physics, no animation, not cyclic.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private static final float TEXT_SIZE_SP = 18f;
    private static final float ITEM_PADDING_DP = 8f;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private WheelViewAdapter adapter;
    private int currentItem;
    private View convertView;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private int itemHeight;

    private float lastY;
    private float pendingDrag;
    private boolean scrolling;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float textSize = TEXT_SIZE_SP * metrics.scaledDensity;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF888888);
        currentPaint.setTextSize(textSize);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(0xFF111111);
        currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        bandPaint.setColor(0x2233B5E5);
        int padding = Math.round(ITEM_PADDING_DP * metrics.density);
        itemHeight = Math.max(1, Math.round(textSize) + 2 * padding);
        setClickable(true);
    }

    // ---- adapter ----

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        convertView = null;
        invalidateWheel(true);
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    /**
     * Re-reads the adapter after its data changed: the current item is kept, or moved into range
     * (without calling the changing listeners) if the item count shrank below it.
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            convertView = null;
        }
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    // ---- current item ----

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to index, clamped into [0, count - 1]; calls the changing listeners if the item changed.
     * "animated" is accepted for the callers' sake: the stand-in always moves at once.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // An index out of range is clamped here, while the kankan library, when the wheel is not
        // cyclic, leaves the current item unchanged.
        if (index < 0) {
            index = 0;
        } else if (index >= count) {
            index = count - 1;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidate();
            notifyChanged(old, index);
        }
    }

    // ---- listeners ----

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    private void notifyChanged(int oldValue, int newValue) {
        for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            l.onChanged(this, oldValue, newValue);
        }
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            l.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            l.onScrollingFinished(this);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                pendingDrag = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                float dy = lastY - y; // dragging up brings later items to the centre
                lastY = y;
                if (dy == 0) {
                    return true;
                }
                if (!scrolling) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                pendingDrag += dy;
                while (pendingDrag >= itemHeight) {
                    pendingDrag -= itemHeight;
                    if (currentItem < getItemsCount() - 1) {
                        setCurrentItem(currentItem + 1);
                    } else {
                        pendingDrag = 0;
                    }
                }
                while (pendingDrag <= -itemHeight) {
                    pendingDrag += itemHeight;
                    if (currentItem > 0) {
                        setCurrentItem(currentItem - 1);
                    } else {
                        pendingDrag = 0;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pendingDrag = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    // ---- measuring and drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widest = 0;
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            widest = Math.max(widest, (int) Math.ceil(currentPaint.measureText(itemText(i))));
        }
        int width = widest + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(width, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(height, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        float centreX = (left + right) / 2f;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawRect(left, centreY - itemHeight / 2f, right, centreY + itemHeight / 2f, bandPaint);

        int half = VISIBLE_ITEMS / 2 + 1;
        for (int offset = -half; offset <= half; offset++) {
            int index = currentItem + offset;
            if (index < 0 || index >= count) {
                continue;
            }
            Paint paint = offset == 0 ? currentPaint : textPaint;
            float rowCentre = centreY + offset * itemHeight;
            float baseline = rowCentre - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(itemText(index), centreX, baseline, paint);
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** The text of the item at index, read off the adapter's item view. */
    private String itemText(int index) {
        View view = adapter.getItem(index, convertView, null);
        if (view == null) {
            return "";
        }
        convertView = view;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null ? "" : text.toString();
        }
        return String.valueOf(view.getContentDescription() == null ? "" : view.getContentDescription());
    }
}
