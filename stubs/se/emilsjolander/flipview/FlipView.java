/*
 * Stand-in for android-flipview's FlipView (se.emilsjolander.flipview), which is not served. It
 * shows one page of its adapter at a time and flips to the next or previous page on a vertical
 * swipe; a swipe before the first or past the last page is reported as an over-flip. The empty
 * view shows while the adapter has no pages.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious,
                float overFlipDistance, float flipDistancePerPage);
    }

    private final int touchSlop;
    private ListAdapter adapter;
    private OnFlipListener onFlipListener;
    private OnOverFlipListener onOverFlipListener;
    private View emptyView;
    private View currentPageView;
    private int currentPage = -1;
    private float downY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(currentPage < 0 ? 0 : currentPage, false);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentPage = -1;
        showPage(0, false);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        onFlipListener = listener;
    }

    public void setOnOverFlipListener(OnOverFlipListener listener) {
        onOverFlipListener = listener;
    }

    public void setEmptyView(View view) {
        if (emptyView != null && emptyView.getParent() == this) {
            removeView(emptyView);
        }
        emptyView = view;
        if (emptyView != null && emptyView.getParent() == null) {
            addView(emptyView);
        }
        updateEmptyView();
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void flipTo(int page) {
        showPage(page, true);
    }

    public void smoothFlipTo(int page) {
        showPage(page, true);
    }

    /**
     * Shows the page, clamped to the pages there are; the flip listener hears of a new page.
     */
    private void showPage(int page, boolean notify) {
        int count = getPageCount();
        if (currentPageView != null) {
            removeView(currentPageView);
            currentPageView = null;
        }
        if (count == 0) {
            currentPage = -1;
            updateEmptyView();
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        boolean changed = page != currentPage;
        currentPage = page;
        currentPageView = adapter.getView(page, null, this);
        addView(currentPageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateEmptyView();
        if (notify && changed && onFlipListener != null) {
            onFlipListener.onFlippedToPage(this, page, adapter.getItemId(page));
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(getPageCount() == 0 ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        // a vertical drag is a flip: take the rest of the gesture from the page
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            return true;
        case MotionEvent.ACTION_UP:
            float distance = downY - ev.getY();
            if (Math.abs(distance) > touchSlop) {
                flipBy(distance);
            }
            return true;
        default:
            return true;
        }
    }

    /**
     * A positive distance (an upward swipe) goes to the next page, a negative one to the previous.
     */
    private void flipBy(float distance) {
        int target = currentPage + (distance > 0 ? 1 : -1);
        if (target >= 0 && target < getPageCount()) {
            showPage(target, true);
        } else if (onOverFlipListener != null) {
            onOverFlipListener.onOverFlip(this, OverFlipMode.RUBBER_BAND, distance < 0, Math.abs(distance),
                    getHeight());
        }
    }
}
