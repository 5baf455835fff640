/*
 * Starts the whole app by hand rather than checking it: nothing is asserted. What the settings
 * screen and the service's scan show is printed to standard output, and a PNG of the window is
 * left for inspection.
 */
package com.calmelin.bimanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.calmelin.bimanager.stubs.ShadowDisplayWallpaperManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as Android would: `mvn test -Dtest=BiManagerStart [-Dpictures=<folder>]`. Copies
 * the pictures of that folder into external storage, registers the media index, creates the service
 * that MainActivity starts, hands its binder to bindService, launches MainActivity, prints what the
 * settings screen shows and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplayWallpaperManager.class)
public class BiManagerStart extends Device {

    @Test
    public void start() throws Exception {
        String pictures = System.getProperty("pictures");
        // Without the property, the scan sees only what external storage already holds.
        if (pictures != null) {
            copy(new File(pictures), new File(Environment.getExternalStorageDirectory(), "Pictures"));
        }
        // The service is started and its scan is awaited before launch, so the screen binds to a
        // service whose folder list is complete.
        BackGroundManager.BackGroundBinder binder = bind(startService());
        MainActivity ma = launch();

        System.out.println("== " + ma.getTitle());
        Menu menu = ((NavigationView) ma.findViewById(R.id.nv_main)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        for (int id : new int[]{R.id.et_bm_inv, R.id.et_bm_folder}) {
            EditText et = ma.findViewById(id);
            System.out.println(et.getHint() + ": " + et.getText());
        }
        Switch sw = ma.findViewById(R.id.sw_rand);
        System.out.println(sw.getText() + ": " + (sw.isChecked() ? "on" : "off"));
        for (int id : new int[]{R.id.btn_sel_folder, R.id.btn_save, R.id.btn_export}) {
            System.out.println("[" + ((Button) ma.findViewById(id)).getText() + "]");
        }
        System.out.println("folders found by the service:");
        for (BackGroundManager.ImgFolder fo : binder.getExternalFolder()) {
            System.out.println("  " + fo.Path.getName() + "(" + fo.ImgFiles.size() + ")");
        }

        View root = ma.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setupActivity's layout pass; a width or
        // height of zero would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path is resolved against the working directory, so this needs to run where
        // Maven's target folder exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /**
     * Copies a directory tree recursively. listFiles gives null for a path that is not a readable
     * directory, so a wrong property value copies nothing instead of failing.
     */
    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                copy(f, t);
            } else {
                // Directories are made only when a file lands in them, so empty source folders are
                // not recreated.
                to.mkdirs();
                // Files.copy throws if the target file already exists.
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }
}
