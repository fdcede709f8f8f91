/*
 * Two-column grid whose items can be reordered by long-press and drag. A touch-down records its
 * coordinates and arms a long-click listener bound to that event. The long click copies the
 * pressed item into a floating window, hides the real item and claims the touch stream. Each move
 * repositions the floating image; when no shift animation is running, it animates the items
 * between the dragged slot and the slot under the finger one slot over, and the end of the
 * animation on the target-slot item commits the swap through the adapter. Release or cancel
 * removes the floating window and tells the adapter to redraw.
 */
package com.melmevel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevel.R;
import com.melmevel.adapters.DragSectionAdapter;
import com.melmevel.utils.SizeUtils;

public class DragSectionGridView extends GridView {

	private Context context;
	
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowParams = null;
    /**
     * Adapter position being dragged; onTouchEvent does drag work only while it is valid, and
     * onMove resets it to startPosition before each shift.
     */
    public int dragPosition;
    private int dropPosition;
    /**
     * Slot the dragged item currently occupies in the adapter; it moves to dropPosition only when
     * an exchange is committed.
     */
    private int startPosition;
    /**
     * Item being shifted in the current iteration of onMove's loop.
     */
    private int holdPosition;

    private int itemHeight;
    private int itemWidth;
    private int itemTotalCount;
    private int numRows;
    private int numRemainder;
    /**
     * Fixed at 2, independent of the grid's own column setting. The row count and the wrap rules
     * in onMove all use this value.
     */
    private int numColumns = 2;

    /**
     * Holds dp until init converts it to pixels; used only to size the slot-to-slot animation
     * step.
     */
    private int mHorizontalSpacing = 10;
    private int mVerticalSpacing = 10;

    public int windowX;
    public int windowY;
    /**
     * Offset of the touch point inside the pressed item, subtracted from raw coordinates so the
     * finger stays at the same spot on the floating image.
     */
    public int windowViewX;
    public int windowViewY;

    int dragOffsetX;			// x offset between the screen and the view coordinates of the touch
    int dragOffsetY;			// y offset between the screen and the view coordinates of the touch
    public int downX;
    public int downY;
    
    private double dragScale = 1.0;


    private View dragImageView = null;
    /**
     * True while a shift animation runs; onTouchEvent skips onMove meanwhile, so shifts never
     * overlap.
     */
    private boolean isSectionMoving = false;
    
    private ViewGroup dragItemView = null;
    /**
     * toString of the animation on the item at the target slot; only that animation's end commits
     * the exchange.
     */
    private String lastAnimationId;

    public DragSectionGridView(Context context) {
        super(context);
        init(context);
    }

    public DragSectionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragSectionGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public void init(Context context) {
    	this.context = context;
    	// init runs once per constructor, so each spacing value is converted to pixels exactly
    	// once.
    	mHorizontalSpacing = SizeUtils.convertDipToPixels(context, mHorizontalSpacing);
    	mVerticalSpacing = SizeUtils.convertDipToPixels(context, mVerticalSpacing);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int)ev.getX();
            downY = (int)ev.getY();
            windowX = (int)ev.getX();
            windowY = (int)ev.getY();
            // a copy: the framework recycles the event before the long press reads it
            setOnItemLongClickListener(MotionEvent.obtain(ev));
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a floating image and a drag position, every event goes straight to the normal
        // GridView handling.
        if (dragImageView != null && dragPosition != INVALID_POSITION) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int)ev.getX();
                    windowX = (int)ev.getX();
                    downY = (int)ev.getY();
                    windowY = (int)ev.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The floating window is removed before the drop is handled, so it never
                    // lingers after release or a cancelled touch.
                    stopDrag();
                    onDrop(x, y);
                    // Hands interception back to parent views, undoing the request made when the
                    // drag began.
                    requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:	 // 拖动item
                    onDrag(x, y, (int)ev.getRawX(), (int)ev.getRawY());
    	            if (isSectionMoving == false) {
    	            	onMove(x,y);
    	            }
                    if (pointToPosition(x, y) != INVALID_POSITION) {

                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

	/**
	 * Events at <b style="color:red;">long click</b> : calculate some parameters, 
	 * change the icon to blank, create the mirror
	 */
	public void setOnItemLongClickListener(final MotionEvent ev) {
		// Replaces any previous listener, so each press has one listener tied to its own down
		// event.
		this.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		        int x = (int)ev.getX();
		        int y = (int)ev.getY();
		        startPosition = position;
		        dragPosition = position;
		        // the first item can't be dragged
				boolean enabled = dragPosition != 0;
		        
				if (enabled) {
			        // Children exist only for laid-out items, so the child index is the position
			        // minus the first visible position.
			        ViewGroup dragViewGroup = (ViewGroup)getChildAt(dragPosition - getFirstVisiblePosition());
			        
			        LinearLayout dragLayout = (LinearLayout) dragViewGroup.findViewById(R.id.section_item_layout);
			        dragLayout.setSelected(true);
			        dragLayout.setEnabled(false);
			        itemHeight = dragViewGroup.getHeight();
			        itemWidth = dragViewGroup.getWidth();
			        itemTotalCount = getCount();
			        // Rows round up: 5 items give 5 / 2 = 2 with remainder 1, so 3 rows.
			        numRows = itemTotalCount / numColumns;
			        numRemainder = itemTotalCount % numColumns;
			        if(numRemainder != 0) {
			        	numRows = numRows + 1;
			        }
			        	
			        
			        if (dragPosition != AdapterView.INVALID_POSITION) {
			            windowViewX = windowX - dragViewGroup.getLeft();	 // 记下按下的点与在窗口中的item的左上角的差
			            windowViewY = windowY - dragViewGroup.getTop();
			            dragOffsetX = (int) (ev.getRawX() - x);
			            dragOffsetY = (int) (ev.getRawY() - y);
			            dragItemView = dragViewGroup;
			            
			            // Dropping the old cache first makes the snapshot show the item's current
			            // selected state.
			            dragItemView.destroyDrawingCache();
			            dragItemView.setDrawingCacheEnabled(true);
			            Bitmap dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
			            startDrag(dragBitmap, (int)ev.getRawX(), (int)ev.getRawY());
			            hideDropItem();
			            // The real item is hidden so that only the floating copy is seen moving.
			            dragItemView.setVisibility(View.INVISIBLE);
			            isSectionMoving = false;
			            // Stops parent views, such as a scrolling container, from taking the moves
			            // that follow.
			            requestDisallowInterceptTouchEvent(true);
			            return true;
			        }
				}
		        // Position 0 ends here, so the long click is not consumed and no drag starts.
		        return false;
			}
		});
	}


    private void onDrag(int x, int y, int rawx, int rawy) {
        if (dragImageView != null) {
            windowParams.alpha = 0.6f;
            // Same offset as at drag start, so the image follows the finger; the 0.6 alpha takes
            // effect from the first move onward.
            windowParams.x = rawx - windowViewX;
            windowParams.y = rawy - windowViewY;
            windowManager.updateViewLayout(dragImageView, windowParams); 
        }
    }

    /**
     * Only records the drop and reverses the setBehindItem(false) made at drag start. The reorder
     * itself was already committed in onMove's animation end.
     */
    private void onDrop(int x, int y) {
        dropPosition = pointToPosition(x, y);

        DragSectionAdapter mDragAdapter = (DragSectionAdapter) getAdapter();
        mDragAdapter.setBehindItem(true);
    	mDragAdapter.notifyDataSetChanged();
        
    }

    public void startDrag(Bitmap dragBitmap, int x, int y) {
        // Removes any floating window left from an earlier drag, so at most one is attached at a
        // time.
        stopDrag();

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = x - windowViewX;
        windowParams.y = y - windowViewY;

        windowParams.width = (int) (dragScale * dragBitmap.getWidth());
        windowParams.height = (int) (dragScale * dragBitmap.getHeight());

        // Not focusable and not touchable, so the overlay never receives touches and the events
        // keep reaching the grid underneath.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(dragBitmap);
        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(iv, windowParams);
        dragImageView = iv;

    }

    private void stopDrag() {
        // The null check makes repeated calls harmless, as happens when startDrag calls this
        // first.
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST height lets the grid measure tall enough for every row, so it lays out
        // all items. The >> 2 keeps the size within MeasureSpec's 30 size bits. onMove's
        // getChildAt(position) indexing relies on this full layout.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

	private void hideDropItem() {
		((DragSectionAdapter) this.getAdapter()).setBehindItem(false);
	}

    public Animation getMoveAnimation(float toXValue, float toYValue) {
        // RELATIVE_TO_SELF makes the values multiples of the item's own size, so 1.0 shifts the
        // item by exactly one item width.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                toXValue, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, toYValue);
        // Fill-after keeps each shifted item at its new place after the 300 ms run.
        mTranslateAnimation.setFillAfter(true);
        mTranslateAnimation.setDuration(300);
        return mTranslateAnimation;
    }

    public void onMove(int x, int y) {
        int dPosition = this.pointToPosition(x, y);
        // Position 0 is fixed, so hovering over it or over no item does nothing.
        if (dPosition <= 0|| dPosition == INVALID_POSITION) {
            return;
        }
        if (dPosition == dragPosition) {
        	return;
        }
        
        
        dropPosition = dPosition;
        // Offsets are always counted from startPosition, the slot the dragged item now occupies.
        dragPosition = startPosition;
    	int movecount = 0;
        if (dragPosition != dropPosition) {
        	movecount = dropPosition - dragPosition;
        }
        if (movecount == 0) {
            return;
        }  
        int movecount_abs = Math.abs(movecount);
        
        if ( dPosition != dragPosition) {
            // The child index is treated as the adapter position here; the dragged slot is kept
            // hidden.
            ViewGroup moveViewGroup = (ViewGroup) getChildAt(dragPosition);
            moveViewGroup.setVisibility(View.INVISIBLE);
            
            /* count animation value */
            float x_value = (float)mHorizontalSpacing/itemWidth + 1f;
            float y_value = (float)mVerticalSpacing/itemHeight + 1f;
            Log.d("On Move", "x_value = " + x_value + " y_value="+ y_value);
            /* move item */
            for (int i = 0; i < movecount_abs; i++) {
                Animation moveAnimation = null;
                float to_x = 0f;
                float to_y = 0f;
                // Moving forward, each item between start and target steps back one slot. A
                // left-column (even) item wraps to the right column of the row above. With start 1
                // and target 4, item 2 wraps, item 3 moves left and item 4 wraps.
                if (movecount > 0) {	// from left to right
                	holdPosition = dragPosition + i + 1;
                    if ( holdPosition % numColumns == 0) {
                        to_x = x_value * (numColumns-1);
                        to_y = 0f - y_value;
                    }
                    else {
                        to_x = 0f - x_value;
                        to_y = 0f;
                    }
                } else {
               		// Moving backward, each item steps forward one slot. A right-column (odd) item
               		// wraps to the left column of the row below. With start 4 and target 1, item 3
               		// wraps, item 2 moves right and item 1 wraps.
               		holdPosition = dragPosition - i - 1;
                	
                	if ((holdPosition+1) % numColumns == 0) {
                		to_x = 0f - x_value * (numColumns-1);
                		to_y = y_value;
                	} else {
                		to_x = x_value;
                		to_y = 0f;
                	}
                }
                moveViewGroup = (ViewGroup) getChildAt(holdPosition );
                moveAnimation = getMoveAnimation(to_x, to_y);
                moveViewGroup.startAnimation(moveAnimation);
                if (holdPosition  == dropPosition) {
                	lastAnimationId = moveAnimation.toString();
                }
                
                // The animation starts on the next frame, so a listener attached after
                // startAnimation still receives onAnimationStart.
                moveAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						isSectionMoving = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// All animations run the same 300 ms, so committing on the target-slot
						// item's end means the others have finished too.
						if (animation.toString().equalsIgnoreCase(lastAnimationId) ) {
                            DragSectionAdapter mDragSectionAdapter = (DragSectionAdapter) getAdapter();
                            mDragSectionAdapter.exchange(startPosition, dropPosition);
                            // Later moves then count their offsets from the new slot.
                            startPosition = dropPosition;
                            dragPosition = dropPosition;
            	            isSectionMoving = false;
						}
					}
                		
                });

            }

            
        }
    }
	

}
