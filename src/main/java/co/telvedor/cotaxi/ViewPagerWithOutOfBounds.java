package co.telvedor.cotaxi;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Manages a listener to see if the ViewPager has been swiped out of bounds
 * (e.g.: scroll right when at the end of the list of pages)
 */
public class ViewPagerWithOutOfBounds extends ViewPager {
    /**
     * Start X of a drag.
     */
    float mStartDragX;
    OnSwipeOutListener mListener;

    public ViewPagerWithOutOfBounds(Context context, AttributeSet attrs) {
        super(context, attrs);

        final GestureDetector gesture = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {

                        Log.d("fling", "onFling has been called!");
                        final int SWIPE_MIN_DISTANCE = 12;
                        try {
                            // A fling longer than 12 px in X, e.g. from x=300 to x=250, fires
                            // onSwipeOutAtEnd right-to-left on the last page and
                            // onSwipeOutAtStart left-to-right on the first page.
                            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                                Log.d("fling", "Right to Left");
                                if (getCurrentItem() == getAdapter().getCount() - 1)
                                    mListener.onSwipeOutAtEnd();
                            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                                Log.d("fling", "Left to Right");
                                if (getCurrentItem() == 0)
                                    mListener.onSwipeOutAtStart();
                            }
                        } catch (Exception e) {
                            // ignored, e.g. when no listener has been set
                        }

                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gesture.onTouchEvent(event);
                // Returning false lets the ViewPager still receive and handle every touch for
                // normal paging.
                return false;
            }
        });
    }


    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
        void onSwipeOutAtStart();
    }

}
