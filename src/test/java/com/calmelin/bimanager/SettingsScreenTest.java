/*
 * Tests the settings screen of MainActivity against a real service instance. Values set through
 * the binder appear when the screen binds, and the folder picker lists scanned folders and
 * switches the service. Alerts cover a service that is unbound, empty or still scanning; saving
 * updates both the service and Manager.json; exporting writes the liked list once its conditions
 * are met. bind registers the binder that bindService hands over when launch idles the looper,
 * which is why each test binds before it launches.
 */
package com.calmelin.bimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calmelin.bimanager.stubs.ShadowDisplayWallpaperManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDisplayWallpaperManager.class)
public class SettingsScreenTest extends Device {

    private static String text(MainActivity ma, int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    @Test
    public void boundScreenShowsIntervalRandomAndFolder() throws Exception {
        picture("DCIM/Camera", "a", Color.RED);
        BackGroundManager service = startService();
        BackGroundManager.ImgFolder fo = choose(service, "DCIM/Camera");
        // The values are set through the binder before launch, so the screen has to read them from
        // the service when it binds.
        bind(service).setBackGroundChangeInterval(9);
        bind(service).setCanRandom(true);

        MainActivity ma = launch();

        assertEquals("9", text(ma, R.id.et_bm_inv));
        assertTrue(((Switch) ma.findViewById(R.id.sw_rand)).isChecked());
        assertEquals(fo.Path.getAbsolutePath(), text(ma, R.id.et_bm_folder));
    }

    @Test
    public void pickerListsFoldersAndPickingOneSwitchesTheService() throws Exception {
        // The folder name is longer than twelve characters; the picker is expected to show its
        // first twelve, CameraRollBa, followed by the count.
        picture("DCIM/CameraRollBackup", "a", Color.RED);
        picture("DCIM/CameraRollBackup", "b", Color.RED);
        picture("Pictures/Saved", "c", Color.BLUE);
        bind(startService());
        MainActivity ma = launch();

        ma.findViewById(R.id.btn_sel_folder).performClick();
        FileSelecter fs = (FileSelecter) ShadowDialog.getLatestDialog();
        ListView lv = fs.findViewById(R.id.lv_folder);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Every row is expected to carry an icon.
            assertNotNull(((ImageView) row.findViewById(R.id.iv_sel_icon)).getDrawable());
            rows.put(((TextView) row.findViewById(R.id.tv_sel_folder)).getText().toString(), row);
        }
        // Only the two folders that hold pictures are listed, each labelled with its shortened
        // name and picture count.
        assertEquals(Set.of("CameraRollBa(2)", "Saved(1)"), rows.keySet());

        rows.get("Saved(1)").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a row closes the picker, fills the folder field and switches the service to that
        // folder, so its blue picture becomes the wallpaper.
        assertFalse(fs.isShowing());
        assertTrue(text(ma, R.id.et_bm_folder).endsWith("/Pictures/Saved"));
        await(() -> wallpaper() != null && wallpaper()[1] == Color.BLUE);
    }

    @Test
    public void pickerAlertsWhenUnboundScanningOrWithoutPictures() {
        // No binder has been set for bindService yet, so the picker reports the service as
        // unavailable.
        launch().findViewById(R.id.btn_sel_folder).performClick();
        assertEquals("后台服务出现异常，不能正常使用了...", alert());

        // The service is bound, but storage holds no pictures, so the scan finds no folder.
        bind(startService());
        launch().findViewById(R.id.btn_sel_folder).performClick();
        assertEquals("没找到可用相册...", alert());

        // The index is gated and createService does not wait for the scan, so the bound service is
        // still scanning when the button is pressed.
        holdScans();
        bind(createService());
        launch().findViewById(R.id.btn_sel_folder).performClick();
        assertEquals("任然在统计中...", alert());
    }

    @Test
    public void saveSendsRandomAndIntervalToServiceAndManagerJson() throws Exception {
        picture("DCIM/Camera", "a", Color.RED);
        BackGroundManager service = startService();
        choose(service, "DCIM/Camera");
        MainActivity ma = launch();
        EditText inv = ma.findViewById(R.id.et_bm_inv);

        inv.setText("12");
        ((Switch) ma.findViewById(R.id.sw_rand)).setChecked(true);
        // Saving sends the interval and the random switch to the service and writes both to
        // Manager.json.
        ma.findViewById(R.id.btn_save).performClick();
        assertEquals(12, bind(service).getBackGroundChangeInterval());
        assertTrue(bind(service).getCanRandom());
        JSONObject saved = new JSONObject(managerJson());
        assertEquals(12, saved.getInt("BackGroundChangeInterval"));
        assertTrue(saved.getBoolean("CanRandom"));

        // Text that is not a number is expected to be saved as an interval of 1.
        inv.setText("abc");
        ma.findViewById(R.id.btn_save).performClick();
        assertEquals(1, new JSONObject(managerJson()).getInt("BackGroundChangeInterval"));
    }

    @Test
    public void exportWritesLikedListOnceAFolderIsChosenAndWritingAllowed() throws Exception {
        File a = picture("DCIM/Camera", "a", Color.RED);
        BackGroundManager service = startService();
        MainActivity ma = launch();
        // Writing is allowed at this point, so the first alert can come only from having no chosen
        // folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ma.findViewById(R.id.btn_export).performClick();
        assertEquals("先选择一个图片文件夹才能操作！", alert());

        choose(service, "DCIM/Camera");
        // Action 1, sent straight to the service, likes the shown picture a.png, which gives the
        // export one path to write.
        service.onStartCommand(new Intent().putExtra("biaction", 1), 0, 1);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ma.findViewById(R.id.btn_export).performClick();
        // With writing denied, export asks for the write permission instead of writing the file.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(ma).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ma.findViewById(R.id.btn_export).performClick();
        File list = new File(app.getExternalFilesDir(null), "收藏列表.txt");
        // The file holds each liked path followed by CRLF; here that is the single path of a.png.
        assertEquals(a.getPath() + "\r\n", new String(Files.readAllBytes(list.toPath())));
        assertEquals("已将列表导出到文件：" + list, alert());
    }
}
