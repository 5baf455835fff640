package com.calmelin.bimanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.calmelin.bimanager.stubs.MediaStoreProvider;
import com.calmelin.bimanager.stubs.ShadowDisplayWallpaperManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as Android would: `mvn test -Dtest=BiManagerStart [-Dpictures=<folder>]`. Copies
 * the pictures of that folder into external storage, creates the service that MainActivity starts,
 * hands its binder to bindService, launches MainActivity, prints what the settings screen shows and
 * writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplayWallpaperManager.class)
public class BiManagerStart {

    @Test
    public void start() throws Exception {
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            copy(new File(pictures), new File(Environment.getExternalStorageDirectory(), "Pictures"));
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        ServiceController<BackGroundManager> sc = Robolectric.buildService(BackGroundManager.class).create().startCommand(0, 1);
        BackGroundManager.BackGroundBinder binder = (BackGroundManager.BackGroundBinder) sc.get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackGroundManager.class), binder);
        while (binder.isFinding()) {
            Thread.sleep(10);
        }
        MainActivity ma = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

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
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
        sc.destroy();
    }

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
                to.mkdirs();
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }
}
