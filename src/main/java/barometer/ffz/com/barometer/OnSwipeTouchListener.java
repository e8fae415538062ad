/*
 * Turns touches on a view into left or right swipe calls. onTouch passes every event to a
 * GestureDetector, and its listener judges each fling. Subclasses override onSwipeRight and
 * onSwipeLeft; the base versions do nothing.
 */
package barometer.ffz.com.barometer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// Riconosce lo scorrimento orizzontale del dito su una view (usato dai passi del Tutorial).
public class OnSwipeTouchListener implements View.OnTouchListener
{
    /**
     * Distance is in pixels and velocity in pixels per second. A fling of 150 px right and 40 px
     * down at 500 px/s calls onSwipeRight; one of 80 px is ignored.
     */
    private static final int SOGLIA_DISTANZA = 100;
    private static final int SOGLIA_VELOCITA = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context contesto)
    {
        gestureDetector = new GestureDetector(contesto, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight()
    {
    }

    public void onSwipeLeft()
    {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Reporting the down event as handled lets onTouch return true, so the view keeps
         * receiving the gesture and onFling can fire.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Without both the start and end events no distance can be measured, so the fling is
            // left unhandled.
            if (e1 == null || e2 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Solo scorrimenti piu' orizzontali che verticali, abbastanza lunghi e veloci
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SOGLIA_DISTANZA && Math.abs(velocityX) > SOGLIA_VELOCITA)
            {
                if (diffX > 0) onSwipeRight();
                else onSwipeLeft();
                return true;
            }
            return false;
        }
    }
}
