/* Stand-in for the welcome-pager library's WelcomeCoordinatorLayout: a horizontal pager of inflated page layouts. */
package com.redbooth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages sit side by side, each as large as this view. A drag moves them, and on release they
 * settle on the nearest page (or the next one after a fling). The listener hears every scroll as
 * (current page, scroll offset, whole scroll range) and each newly selected page.
 */
public class WelcomeCoordinatorLayout extends ViewGroup {

    public interface OnPageScrollListener {
        void onScrollPage(View currentPage, float offset, float maximum);

        void onPageSelected(View newPage, int newPageIndex);
    }

    private static final int SETTLE_MILLIS = 300;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private OnPageScrollListener listener;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;
    private int currentPage;
    /** The page last told to the listener; -1 before the first. */
    private int selectedPage = -1;

    public WelcomeCoordinatorLayout(Context context) {
        this(context, null);
    }

    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The AttributeSet goes only to ViewGroup here, so the library's layout attributes, such as
     * its page indicator settings, are ignored, and no indicator is drawn.
     */
    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Inflates each layout as a page, in order. */
    public void addPage(int... layoutResIds) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int layoutResId : layoutResIds) {
            addView(inflater.inflate(layoutResId, this, false));
        }
        // The first page counts as selected once it has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                notifyPageSelected();
            }
        });
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.listener = listener;
    }

    public int getNumOfPages() {
        return getChildCount();
    }

    /** Moves to the page, with a short scroll when animated. */
    public void setCurrentPage(int page, boolean animated) {
        if (getChildCount() == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        int targetX = currentPage * getWidth();
        scroller.forceFinished(true);
        if (animated) {
            scroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, SETTLE_MILLIS);
            postOnAnimation(settleStep);
        } else {
            scrollTo(targetX, 0);
        }
        notifyPageSelected();
    }

    private void notifyPageSelected() {
        if (listener != null && currentPage != selectedPage && currentPage < getChildCount()) {
            selectedPage = currentPage;
            listener.onPageSelected(getChildAt(currentPage), currentPage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        if (changed && scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        int range = Math.max(0, getChildCount() - 1) * getWidth();
        if (listener != null && range > 0) {
            int page = Math.min(getChildCount() - 1, Math.round((float) scrollX / getWidth()));
            listener.onScrollPage(getChildAt(page), scrollX, range);
        }
    }

    /** One frame of the settling scroll. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downX = lastX = event.getX();
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int range = Math.max(0, getChildCount() - 1) * getWidth();
                    int x = Math.round(getScrollX() + lastX - event.getX());
                    scrollTo(Math.max(0, Math.min(x, range)), 0);
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                int page = getWidth() == 0 ? currentPage : Math.round((float) getScrollX() / getWidth());
                if (Math.abs(velocity) > minFlingVelocity && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    page = velocity < 0 ? currentPage + 1 : currentPage - 1;
                }
                setCurrentPage(page, true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
