/*
 * Drives the section chooser screen through Robolectric the way a reader would, then checks the
 * main screen's tabs and the user record the test server holds. Tapping a cell moves its section
 * between the selected grid and the more grid, and a long press followed by a drag reorders the
 * selected grid. The helpers read section ids from a grid's adapter, tap a cell and wait until its
 * id has left one grid and reached the other, and start a long press by sending a down event and
 * idling the main looper for a second. The second test counts window views to see that a drag's
 * floating copy appears on the long press and goes away on cancel.
 */
package com.melmevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.SectionChooserActivity;
import com.melmevel.model.NewsSection;
import com.melmevel.utils.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

public class SectionChooserTest extends AppTestCase {

    /**
     * Reads the ids in adapter order, so the list follows the grid's current model rather than the
     * cells laid out on screen.
     */
    private static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((NewsSection) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Taps the section in the grid as the reader does, and waits for it to fly to the other grid. */
    private static void tap(final GridView from, final GridView to, final String id) throws Exception {
        int position = ids(from).indexOf(id);
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position; the position doubles as the row id.
        from.performItemClick(from.getChildAt(position - from.getFirstVisiblePosition()), position, position);
        // Waiting on both conditions means the move has finished on both adapters, not merely
        // started on one.
        waitUntil(() -> ids(to).contains(id) && !ids(from).contains(id));
    }

    /** Presses the cell's middle until the long press starts its drag; returns the press's time. */
    private static long longPress(GridView grid, android.view.View cell) {
        long now = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
        // Idling a full second of looper time lets the long-press timeout pass with the finger
        // still down, so the drag has begun before any move arrives.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return now;
    }

    @Test
    public void movingSectionsChangesTheTabsAndTellsTheServer() throws Exception {
        // A signed-in user lets the chooser's changes reach the server, where the final wait finds
        // the user's record by this e-mail.
        UserAccount.getInstance().updateUserEmail("aisha@example.com");
        UserAccount.getInstance().saveUserInfo("u1", "Aisha", null);
        SectionChooserActivity chooser = Robolectric.buildActivity(SectionChooserActivity.class).setup().get();
        final GridView selected = (GridView) chooser.findViewById(R.id.drag_section_grid);
        GridView more = (GridView) chooser.findViewById(R.id.more_section_grid);
        // Tapping the first id of the more grid moves it in, and tapping the second id of the
        // selected grid moves it out.
        String added = ids(more).get(0);
        String removed = ids(selected).get(1);
        tap(more, selected, added);
        tap(selected, more, removed);
        // a long press and a drag moves the last section to the second place
        final String last = ids(selected).get(ids(selected).size() - 1);
        android.view.View from = selected.getChildAt(selected.getChildCount() - 1);
        android.view.View onto = selected.getChildAt(1);
        long now = longPress(selected, from);
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float tx = onto.getLeft() + onto.getWidth() / 2f;
        float ty = onto.getTop() + onto.getHeight() / 2f;
        // Five moves each cover a fifth of the way, so step 3 puts the finger at x + (tx - x) * 3
        // / 5; idling 400 ms after each move lets the grid animate the cells it shifts.
        for (int step = 1; step <= 5; step++) {
            // Event times start 1100 ms after the down, later than the long press that was already
            // idled through.
            selected.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1000 + step * 100, android.view.MotionEvent.ACTION_MOVE,
                    x + (tx - x) * step / 5, y + (ty - y) * step / 5, 0));
            org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // The up lands on the centre of the second cell, which drops the dragged section there.
        selected.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 2000, android.view.MotionEvent.ACTION_UP, tx, ty, 0));
        waitUntil(() -> ids(selected).indexOf(last) == 1);

        // Going back from the chooser is expected to bring up the main screen with the new tabs.
        chooser.onBackPressed();
        CategoryActivity main = follow(CategoryActivity.class);
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < main.getMainPagerAdapter().getCount(); i++) {
            tabs.add(main.getMainPagerAdapter().getSectionId(i));
        }
        // The tabs must match the selected grid exactly, order included, so the drag and both taps
        // are all checked at once.
        List<String> expected = new ArrayList<String>(ids(selected));
        assertEquals(expected, tabs);
        assertTrue(tabs.contains(added));
        assertTrue(!tabs.contains(removed));
        // the server keeps the sections after the first one
        waitUntil(() -> {
            // Users are searched through their string forms; the matching entry must hold the
            // selected ids after the first, joined by commas, so [a, b, c] must show up as "b,c".
            for (Object user : ((Map<?, ?>) AppServer.state().get("users")).values()) {
                if (user.toString().contains("aisha@example.com")) {
                    return user.toString().contains(String.join(",", expected.subList(1, expected.size())));
                }
            }
            // Returning false until the user appears lets waitUntil keep polling while the upload
            // is in flight.
            return false;
        });
    }

    @Test
    public void aCancelledDragTakesItsFloatingCopyAway() throws Exception {
        SectionChooserActivity chooser = Robolectric.buildActivity(SectionChooserActivity.class).setup().get();
        GridView selected = (GridView) chooser.findViewById(R.id.drag_section_grid);
        // The window manager's shadow records every view added as a window, which is how the
        // floating copy of a dragged cell becomes visible to the test.
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                chooser.getSystemService(android.content.Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();
        android.view.View cell = selected.getChildAt(1);
        long now = longPress(selected, cell);
        // The long press on its own adds exactly one window view, the floating copy.
        assertEquals(shown + 1, windows.getViews().size());
        // A cancel in place of an up must remove the copy and bring the count back to its value
        // from before the press.
        selected.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1500, android.view.MotionEvent.ACTION_CANCEL,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
        assertEquals(shown, windows.getViews().size());
    }
}
