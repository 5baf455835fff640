/*
 * Tests small rules with no service running: folder index wrapping, the like toggle, which
 * notification actions the receiver passes on, and how a Manager.json with a missing key is read.
 */
package com.calmelin.bimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imgFolderIndexWrapsAndEmptyFolderHasNoCurrentPicture() {
        List<Uri> three = new ArrayList<>(List.of(Uri.parse("file:///a"), Uri.parse("file:///b"), Uri.parse("file:///c")));
        BackGroundManager.ImgFolder fo = new BackGroundManager.ImgFolder("/x", three);
        // An index of -1 wraps to the last index, which is 2 for three pictures.
        fo.setImgId(-1);
        assertEquals(2, fo.imgId);
        // From index 2, the next index wraps back to 0.
        fo.setImgId(fo.getNextId(false));
        assertEquals(0, fo.imgId);
        assertEquals(Uri.parse("file:///a"), fo.getCurrentImg());

        BackGroundManager.ImgFolder empty = new BackGroundManager.ImgFolder("/y", new ArrayList<>());
        // On an empty folder, moving to the next index still leaves no current picture.
        empty.setImgId(empty.getNextId(false));
        assertNull(empty.getCurrentImg());
    }

    @Test
    public void autoLikeTogglesAPath() {
        BackGroundManager.ImgFolder liked = new BackGroundManager.ImgFolder("/liked", new ArrayList<>());
        // The first call adds the path as a file Uri; a second call with the same path removes it.
        liked.AutoLike("/p/a.png");
        assertEquals(Uri.fromFile(new File("/p/a.png")), liked.getImg("/p/a.png"));
        liked.AutoLike("/p/a.png");
        assertTrue(liked.ImgFiles.isEmpty());
    }

    @Test
    public void receiverPassesOnOnlyActionsOneToFive() {
        for (int act : new int[]{0, 1, 5, 6}) {
            // Actions 0 and 6 fall outside 1 to 5, so only 1 and 5 should reach startService, in
            // that order.
            new NotificationReceiver().onReceive(app, new Intent().putExtra("biaction", act));
        }
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("biaction", 0));
        Intent five = shadowOf(app).getNextStartedService();
        assertEquals(BackGroundManager.class.getName(), five.getComponent().getClassName());
        assertEquals(5, five.getIntExtra("biaction", 0));
        // Nothing further was started, so actions 0 and 6 were dropped.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void managerJsonWithMissingKeyKeepsFieldsReadBeforeItAndDefaultsAfter() throws Exception {
        File json = new File(app.getCacheDir(), app.getPackageName() + ".Manager.json");
        try (FileWriter w = new FileWriter(json)) {
            // BackGroundChangeInterval is missing. The test expects the fields read before it to
            // be set and the later ones to keep their defaults: interval 5 and an empty LikedImg,
            // even though LikedImg is present.
            w.write("{\"CanRandom\":true,\"FromLiked\":true,\"LikedImg\":[\"/p/a.png\"]}");
        }
        BackGroundManager.ImgManager mg = new BackGroundManager.ImgManager(app, new BackGroundManager.ImgFolder("/p", new ArrayList<>()));
        assertTrue(mg.CanRandom);
        assertTrue(mg.FromLiked);
        assertEquals(5, mg.BackGroundChangeInterval);
        assertTrue(mg.LikedFolder.ImgFiles.isEmpty());
    }
}
