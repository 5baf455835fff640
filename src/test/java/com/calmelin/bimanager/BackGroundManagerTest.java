/*
 * Runs the wallpaper service end to end under Robolectric. Each test writes pictures that are
 * white except for a coloured middle third, starts the service, waits for its scan and chooses a
 * folder through the binder. It then presses notification buttons and checks the wallpaper's
 * pixels and the liked list in Manager.json. The service changes the wallpaper on its own threads,
 * so each result is awaited by polling, and expected colours are counted from the reported imgId,
 * modulo three.
 */
package com.calmelin.bimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmelin.bimanager.stubs.ShadowDisplayWallpaperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplayWallpaperManager.class)
public class BackGroundManagerTest extends Device {
    /**
     * Picture k has colour COLOURS[k], and positions wrap with % 3, so the picture after position
     * 2 is p0, which is red.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Filled by threePictures and indexed by title number, so a folder position names the file
     * shown at that position.
     */
    private final File[] files = new File[3];

    /** Three pictures in DCIM/Camera, p0 to p2 in title order, each with its own colour. */
    private void threePictures() throws Exception {
        // The pictures are written from p2 down to p0, so creation order is the reverse of title
        // order and cannot account for the folder's order.
        for (int i = 2; i >= 0; i--) {
            files[i] = picture("DCIM/Camera", "p" + i, COLOURS[i]);
        }
    }

    private View notificationView(BackGroundManager service) {
        // Inflates the last foreground notification's RemoteViews again on each call, so labels
        // and visibilities match what the service posted most recently.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String text(BackGroundManager service, int button) {
        return String.valueOf(((TextView) notificationView(service).findViewById(button)).getText());
    }

    /** Clicks a button of the notification and hands the service what NotificationReceiver starts. */
    private void click(BackGroundManager service, int button) {
        // The click fires the button's broadcast, and idling the main looper delivers it to the
        // receiver. Robolectric only records the intent that the receiver starts, so that intent
        // is passed to the running service by hand.
        notificationView(service).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        service.onStartCommand(started, 0, 1);
    }

    /**
     * Waits until the wallpaper's middle pixel has the colour of that position: with imgId 2,
     * awaitWallpaper(3) waits for red, which is p0.
     */
    private void awaitWallpaper(int picture) {
        await(() -> wallpaper()[1] == COLOURS[picture % 3]);
    }

    @Test
    public void startScansPicturesIntoFoldersAndShowsNotification() throws Exception {
        picture("DCIM/Camera", "b", Color.RED);
        picture("DCIM/Camera", "a", Color.GREEN);
        picture("Pictures/Saved", "c", Color.BLUE);

        BackGroundManager service = startService();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View v = notificationView(service);
        for (int id : new int[]{R.id.b_like, R.id.b_prov, R.id.b_next, R.id.b_delete, R.id.b_randem}) {
            assertNotNull(v.findViewById(id));
        }
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.calmelin.bimanager.NotificationReceiver")));
        Map<String, List<String>> folders = new HashMap<>();
        for (BackGroundManager.ImgFolder fo : bind(service).getExternalFolder()) {
            List<String> names = new ArrayList<>();
            fo.ImgFiles.forEach(u -> names.add(u.getLastPathSegment()));
            // Each key joins the parent and folder names, so folders with the same name under
            // different parents stay apart.
            folders.put(fo.Path.getParentFile().getName() + "/" + fo.Path.getName(), names);
        }
        Map<String, List<String>> expected = new HashMap<>();
        // a.png comes first although b.png was written first, so pictures within a folder are
        // expected in name order.
        expected.put("DCIM/Camera", List.of("a.png", "b.png"));
        expected.put("Pictures/Saved", List.of("c.png"));
        assertEquals(expected, folders);
    }

    @Test
    public void wallpaperIsCentreSliceOfNextPictureAndMissingFileIsDropped() throws Exception {
        threePictures();
        BackGroundManager service = startService();
        BackGroundManager.ImgFolder fo = choose(service, "DCIM/Camera");
        int i = fo.imgId;
        int c = COLOURS[i];
        // All three sampled pixels match, so the wallpaper is expected to come from the coloured
        // middle third of the 1200-pixel-wide picture rather than show its white sides.
        assertArrayEquals(new int[]{c, c, c}, wallpaper());

        // Action 3, sent straight to onStartCommand, is expected to advance one picture, as the
        // next button does.
        service.onStartCommand(new Intent().putExtra("biaction", 3), 0, 1);
        awaitWallpaper(i + 1);
        c = COLOURS[(i + 1) % 3];
        assertArrayEquals(new int[]{c, c, c}, wallpaper());

        // the picture after it is liked, then its file goes
        click(service, R.id.b_next);
        awaitWallpaper(i + 2);
        click(service, R.id.b_like);
        click(service, R.id.b_prov);
        awaitWallpaper(i + 1);
        // From position i + 1, the following picture is (i + 2) % 3, the one liked two clicks
        // earlier.
        File gone = files[(i + 2) % 3];
        assertEquals(List.of(gone.getPath()), liked());
        assertTrue(gone.delete());
        // Stepping on from i + 1 reaches the removed file. The service is expected to drop it from
        // both the folder and the liked list and to keep showing colour c.
        click(service, R.id.b_next);
        // emptyList().equals(liked()) is false rather than throwing while liked() returns null
        // during a write.
        await(() -> fo.ImgFiles.size() == 2 && Collections.emptyList().equals(liked()));
        assertArrayEquals(new int[]{c, c, c}, wallpaper());
    }

    @Test
    public void notificationLikesAndDeletesCurrentPicture() throws Exception {
        threePictures();
        BackGroundManager service = startService();
        BackGroundManager.ImgFolder fo = choose(service, "DCIM/Camera");
        int i = fo.imgId;

        click(service, R.id.b_like);
        assertEquals("取消收藏", text(service, R.id.b_like));
        assertEquals(List.of(files[i].getPath()), liked());
        click(service, R.id.b_like);
        assertEquals("收藏这张", text(service, R.id.b_like));
        assertEquals(Collections.emptyList(), liked());

        click(service, R.id.b_like);
        // Liking before deleting shows that the delete also clears the picture from the liked
        // list.
        click(service, R.id.b_delete);
        assertFalse(files[i].exists());
        assertEquals(2, fo.ImgFiles.size());
        assertEquals(Collections.emptyList(), liked());
        awaitWallpaper(i + 1);
    }

    @Test
    public void notificationStepsAndCyclesModes() throws Exception {
        threePictures();
        BackGroundManager service = startService();
        int i = choose(service, "DCIM/Camera").imgId;
        // Liking picture i leaves the liked list non-empty for the liked-list modes tested below.
        click(service, R.id.b_like);

        click(service, R.id.b_next);
        awaitWallpaper(i + 1);
        click(service, R.id.b_prov);
        awaitWallpaper(i);
        click(service, R.id.b_next);
        awaitWallpaper(i + 1);

        // The four mode labels in the order that successive presses reach them; the fourth press
        // brings back the sequential label.
        String[] modes = {"随机模式", "心动模式", "心动随机", "顺序模式"};
        // Visibility of the previous button after each press: hidden after the first and third
        // presses.
        int[] prev = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int k = 0; k < modes.length; k++) {
            click(service, R.id.b_randem);
            assertEquals(modes[k], text(service, R.id.b_randem));
            assertEquals(prev[k], notificationView(service).findViewById(R.id.b_prov).getVisibility());
            if (k == 1) {
                // 心动模式 plays the liked list, which holds only picture i
                click(service, R.id.b_next);
                awaitWallpaper(i);
            }
        }
    }

    @Test
    public void deleteThatMediaStoreRefusesKeepsBothLists() throws Exception {
        threePictures();
        BackGroundManager service = startService();
        BackGroundManager.ImgFolder fo = choose(service, "DCIM/Camera");
        click(service, R.id.b_like);
        File shown = new File(fo.getCurrentImg().getPath());
        // The file is already gone before delete is pressed. The test expects the folder to keep
        // all three entries and the like to remain.
        assertTrue(shown.delete());

        click(service, R.id.b_delete);
        assertEquals(3, fo.ImgFiles.size());
        assertEquals(List.of(shown.getPath()), liked());
    }

    @Test
    public void newServiceRestoresFolderPositionIntervalModeAndLikes() throws Exception {
        threePictures();
        // A second folder means the restarted service has to find the chosen folder by its path.
        picture("Pictures/Other", "x", Color.BLACK);
        BackGroundManager first = startService();
        BackGroundManager.ImgFolder fo = choose(first, "DCIM/Camera");
        click(first, R.id.b_like);
        // Two presses of the mode button reach the second mode in the cycle, which plays the liked
        // list.
        click(first, R.id.b_randem);
        click(first, R.id.b_randem);
        bind(first).setBackGroundChangeInterval(7);
        int position = fo.imgId;
        stopService(first);
        // A blank 8x8 bitmap, whose pixels are zero, replaces the wallpaper. The wait below can
        // then succeed only after the new service sets the wallpaper again.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        BackGroundManager again = startService();
        // the schedule runs again, in 心动模式 on the liked picture
        awaitWallpaper(position);
        BackGroundManager.BackGroundBinder binder = bind(again);
        assertEquals(fo.Path.getAbsolutePath(), binder.getBackSourceFolder());
        assertEquals(7, binder.getBackGroundChangeInterval());
        assertEquals("心动模式", text(again, R.id.b_randem));
        assertEquals("取消收藏", text(again, R.id.b_like));
        for (BackGroundManager.ImgFolder restored : binder.getExternalFolder()) {
            if (restored.Path.equals(fo.Path)) {
                assertEquals(position, restored.imgId);
            }
        }
    }
}
