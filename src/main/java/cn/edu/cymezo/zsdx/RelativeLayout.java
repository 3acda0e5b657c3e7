/*
 * Watches touches on their way to the children and calls a listener on a rightward, mostly
 * horizontal drag. It never intercepts, so children still receive every event. The down position
 * and the tracked pointer id persist between calls. When the tracked finger lifts while another
 * stays, both move to the remaining pointer.
 */
package cn.edu.cymezo.zsdx;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RelativeLayout extends android.widget.RelativeLayout {
    private OnHorizontalDragListener horizontalDragListener;
    private float touchDownPositionX,touchDownPositionY;
    /**
     * Compared directly with raw pixel deltas, with no density scaling.
     */
    private static final int MIN_DELTA_X=15;
    /**
     * Stays INVALID until the first ACTION_DOWN.
     */
    private int activePointerID=MotionEvent.INVALID_POINTER_ID;

    public RelativeLayout(Context context){
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        final int action=MotionEventCompat.getActionMasked(ev);
        int pointerIndex;
        switch (action){
            case MotionEvent.ACTION_DOWN:
                pointerIndex=MotionEventCompat.getActionIndex(ev);
                final float x=MotionEventCompat.getX(ev,pointerIndex);
                final float y=MotionEventCompat.getY(ev,pointerIndex);
                touchDownPositionX=x;
                touchDownPositionY=y;
                // On ACTION_DOWN the only pointer is at index 0, so this is the same pointer as
                // pointerIndex.
                activePointerID= MotionEventCompat.getPointerId(ev,0);
                break;

            case MotionEvent.ACTION_MOVE:
                pointerIndex=MotionEventCompat.findPointerIndex(ev,activePointerID);
                float currentX=MotionEventCompat.getX(ev,pointerIndex);
                float currentY=MotionEventCompat.getY(ev,pointerIndex);
                // Deltas are measured from the down position rather than from the previous move,
                // so small steps add up until they pass the threshold.
                float deltaX=currentX-touchDownPositionX;
                float deltaY=currentY-touchDownPositionY;
                // Fires when the drag exceeds 15 px right and is at least twice as horizontal as
                // vertical, upward or downward: dx 30, dy 10 or -10 gives 3, which fires; dy 20
                // gives 1.5, which does not. The listener must be set, and it can fire on every
                // move event of one drag.
                if(deltaX>MIN_DELTA_X&&(deltaY==0||deltaX/Math.abs(deltaY)>=2)) {
                    horizontalDragListener.onHorizontalDraggedRight();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cleared when the gesture ends so a stale id is not looked up on the next
                // gesture.
                activePointerID=MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex=MotionEventCompat.getActionIndex(ev);
                int pointerID=MotionEventCompat.getPointerId(ev,pointerIndex);
                if(pointerID==activePointerID) {
                    // With two pointers, the other index takes over. If index 0 lifts, index 1
                    // becomes tracked, and vice versa. The down position is reset to that finger's
                    // current spot, so its drag starts again from zero.
                    final int newPointerIndex=(pointerIndex==0)?1:0;
                    touchDownPositionX =MotionEventCompat.getX(ev,newPointerIndex);
                    touchDownPositionY =MotionEventCompat.getY(ev,newPointerIndex);
                    activePointerID= MotionEventCompat.getPointerId(ev,newPointerIndex);
                }
                break;
            default:
                break;
        }
        // Always false: drags are only reported, never taken away from the children.
        return false;
    }

    public void setOnHorizontalDraggedListener(OnHorizontalDragListener listener){
        horizontalDragListener=listener;
    }

    public interface OnHorizontalDragListener{
        public void onHorizontalDraggedRight();
    }
}
