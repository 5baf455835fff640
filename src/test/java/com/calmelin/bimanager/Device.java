package com.calmelin.bimanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.calmelin.bimanager.stubs.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the tests: the media index, pictures in external storage, the service created
 * and bound as MainActivity asks for it, and waiting for the service's threads.
 */
public abstract class Device {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller created here is destroyed after the test, unless stopService has already
     * destroyed it.
     */
    private final List<ServiceController<BackGroundManager>> services = new ArrayList<>();

    /** While this gate is closed the media index answers no query, so a scan keeps running. */
    private static CountDownLatch indexGate;

    /**
     * Blocks every query until indexGate opens. This is why a scan stays running while the test
     * looks at the screens.
     */
    public static class GatedMediaStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                indexGate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Before
    public void registerMediaIndex() {
        // The plain index is registered under "media" before each test, replacing a gated one from
        // an earlier test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void stopServices() {
        // The gate opens first, so a query still blocked in it can return before the services are
        // destroyed.
        endScans();
        for (ServiceController<BackGroundManager> sc : services) {
            sc.destroy();
        }
    }

    /** Holds every scan from now until endScans. */
    protected static void holdScans() {
        // Static and replaced on every hold, because the provider instance that Robolectric
        // creates reaches it only through the class.
        indexGate = new CountDownLatch(1);
        Robolectric.setupContentProvider(GatedMediaStore.class, "media");
    }

    protected static void endScans() {
        // Null when no test has held scans.
        if (indexGate != null) {
            indexGate.countDown();
        }
    }

    /** A 1200x300 picture, white but for the given colour in its middle third. */
    protected static File picture(String dir, String name, int middle) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name + ".png");
        f.getParentFile().mkdirs();
        // Colour covers x 400 to 799, the middle third. A centre slice of the picture shows only
        // that colour.
        Bitmap bm = Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        Canvas c = new Canvas(bm);
        c.clipRect(400, 0, 800, 300);
        c.drawColor(middle);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Creates the service as startService does, without waiting for its scan. */
    protected BackGroundManager createService() {
        // Started with flags 0 and start id 1, as the tests also pass to onStartCommand.
        ServiceController<BackGroundManager> sc = Robolectric.buildService(BackGroundManager.class).create().startCommand(0, 1);
        services.add(sc);
        return sc.get();
    }

    /** Creates the service and waits for its first scan. */
    protected BackGroundManager startService() {
        BackGroundManager service = createService();
        BackGroundManager.BackGroundBinder binder = bind(service);
        // isFinding stays true while the scan runs.
        await(() -> !binder.isFinding());
        return service;
    }

    /** Destroys the service as Android does when it stops. */
    protected void stopService(BackGroundManager service) {
        // Destroys and drops only that controller, so stopServices does not destroy it a second
        // time.
        services.removeIf(sc -> {
            if (sc.get() == service) {
                sc.destroy();
            }
            return sc.get() == service;
        });
    }

    /** The binder that bindService hands to MainActivity's settings screen from now on. */
    protected BackGroundManager.BackGroundBinder bind(BackGroundManager service) {
        BackGroundManager.BackGroundBinder binder = (BackGroundManager.BackGroundBinder) service.onBind(new Intent(app, BackGroundManager.class));
        // From here on, a bindService from MainActivity receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackGroundManager.class), binder);
        return binder;
    }

    /** Chooses the folder of that directory through the binder, and waits for its wallpaper. */
    protected BackGroundManager.ImgFolder choose(BackGroundManager service, String dir) {
        BackGroundManager.BackGroundBinder binder = bind(service);
        String path = new File(Environment.getExternalStorageDirectory(), dir).getAbsolutePath();
        binder.setBackSourceFolder(path);
        // The wallpaper is null until the service sets one.
        await(() -> wallpaper() != null);
        for (BackGroundManager.ImgFolder fo : binder.getExternalFolder()) {
            if (fo.Path.getAbsolutePath().equals(path)) {
                return fo;
            }
        }
        // No scanned folder has that path. The error names the directory.
        throw new AssertionError(dir);
    }

    /** Runs the main looper until done holds, while the service's threads work. */
    protected static void await(BooleanSupplier done) {
        // Fails after 10 seconds. Each round idles the main looper so posted work runs, then
        // sleeps to let the service's threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The wallpaper's left, middle and right pixels, or null while none is set. */
    protected int[] wallpaper() {
        Bitmap bm = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (bm == null) {
            return null;
        }
        // Samples the middle row at x = 0, the centre column and the last column.
        int y = bm.getHeight() / 2;
        return new int[]{bm.getPixel(0, y), bm.getPixel(bm.getWidth() / 2, y), bm.getPixel(bm.getWidth() - 1, y)};
    }

    /** The message of the alert shown last. */
    protected static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView tv = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return String.valueOf(tv.getText());
    }

    /** Manager.json, where the service keeps its settings and liked list. */
    protected String managerJson() throws Exception {
        // Kept in the cache directory under the package name followed by ".Manager.json".
        return new String(Files.readAllBytes(new File(app.getCacheDir(), app.getPackageName() + ".Manager.json").toPath()));
    }

    /** The liked list as Manager.json holds it, or null while the file is being written. */
    protected List<String> liked() {
        try {
            JSONArray ja = new JSONObject(managerJson()).getJSONArray("LikedImg");
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                paths.add(ja.getString(i));
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    /** Launches MainActivity and lets bindService hand over the service's binder. */
    protected static MainActivity launch() {
        MainActivity ma = Robolectric.setupActivity(MainActivity.class);
        // The idle delivers the service connection that bindService queued.
        shadowOf(Looper.getMainLooper()).idle();
        return ma;
    }
}
