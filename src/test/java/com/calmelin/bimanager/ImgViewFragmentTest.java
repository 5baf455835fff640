/*
 * Tests the picture browser screen. Its add button refuses while the scan is blocked and opens the
 * folder picker once the scan ends, and the picked folder fills the grid. The button can be
 * dragged but stays within the screen.
 */
package com.calmelin.bimanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgViewFragmentTest extends Device {

    private static MainActivity browser() {
        MainActivity ma = launch();
        ((NavigationView) ma.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.mu_main_2, 0);
        // Idling after the drawer switch commits the browser fragment before its views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return ma;
    }

    @Test
    public void browserWaitsForItsScanThenShowsThePickedFolder() throws Exception {
        picture("DCIM/Camera", "a", Color.RED);
        picture("DCIM/Camera", "b", Color.GREEN);
        picture("Pictures/Saved", "c", Color.BLUE);
        // The media index is gated before launch, so any scan the launch starts stays blocked
        // through the first click.
        holdScans();
        MainActivity ma = browser();
        View fab = ma.findViewById(R.id.fab_add_img);

        fab.performClick();
        assertEquals("相册正在统计中，稍等一会儿相册统计完成后再尝试！", alert());

        endScans();
        // The scan finishes on another thread, so the button is clicked again until the latest
        // dialog is the folder picker rather than an alert.
        await(() -> {
            fab.performClick();
            return ShadowDialog.getLatestDialog() instanceof FileSelecter;
        });
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_folder);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Each row reads as the folder name followed by its picture count.
            if (((TextView) row.findViewById(R.id.tv_sel_folder)).getText().toString().equals("Camera(2)")) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridView) ma.findViewById(R.id.gv_img)).getAdapter().getCount());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void draggedButtonMovesAndStaysInsideTheScreen() {
        View fab = browser().findViewById(R.id.fab_add_img);
        int left = fab.getLeft();
        int top = fab.getTop();

        touch(fab, MotionEvent.ACTION_DOWN, 100, 100);
        touch(fab, MotionEvent.ACTION_MOVE, 70, 60);
        // A move of (-30, -40) from the press point is expected to shift the button by the same
        // amount.
        assertEquals(left - 30, fab.getLeft());
        assertEquals(top - 40, fab.getTop());

        touch(fab, MotionEvent.ACTION_MOVE, -5000, -5000);
        // A move far past the top-left corner clamps the button at 0, 0.
        assertEquals(0, fab.getLeft());
        assertEquals(0, fab.getTop());

        DisplayMetrics dm = fab.getResources().getDisplayMetrics();
        touch(fab, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(dm.widthPixels, fab.getRight());
        // The right edge reaches the full display width, while the bottom limit is expected 50
        // pixels above the display height.
        assertEquals(dm.heightPixels - 50, fab.getBottom());
    }
}
