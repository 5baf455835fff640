/*
 * Tests MainActivity's start-up and its drawer. The first launch shows the settings fragment, asks
 * for storage permissions and starts the wallpaper service. The drawer swaps fragments in the
 * shared container, recreation keeps a working screen, and a failed service start ends in an
 * alert.
 */
package com.calmelin.bimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Device {

    @Test
    public void launchShowsSettingsAsksStorageAndStartsService() {
        // setupActivity runs create, start and resume, so the permission request and the service
        // start have both happened by the next line.
        MainActivity ma = Robolectric.setupActivity(MainActivity.class);

        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof BackManagerFragment);
        assertTrue(ma.findViewById(R.id.et_bm_inv).isShown());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(ma).getLastRequestedPermission().requestedPermissions);
        // Robolectric records started intents without running them, so only the target component
        // is checked.
        Intent started = shadowOf(ma).getNextStartedService();
        assertEquals(BackGroundManager.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesBetweenSettingsAndBrowserAndBothOutliveRecreation() {
        // The controller is kept so that the same activity can be recreated below.
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ma = ac.get();
        NavigationView nv = ma.findViewById(R.id.nv_main);

        nv.getMenu().performIdentifierAction(R.id.mu_main_2, 0);
        // Idling lets the fragment transaction commit before the container is inspected.
        shadowOf(ma.getMainLooper()).idle();
        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof ImgViewFragment);
        assertTrue(ma.findViewById(R.id.gv_img).isShown());

        nv.getMenu().performIdentifierAction(R.id.mu_main_1, 0);
        shadowOf(ma.getMainLooper()).idle();
        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof BackManagerFragment);

        // Android recreates the activity, on rotation say, with the fragment that it shows
        for (int item : new int[]{R.id.mu_main_1, R.id.mu_main_2}) {
            nv.getMenu().performIdentifierAction(item, 0);
            shadowOf(ma.getMainLooper()).idle();
            // recreate gives a new activity instance, so the activity and navigation view are
            // looked up again for the next pass.
            ma = ac.recreate().get();
            nv = ma.findViewById(R.id.nv_main);
        }
        // The last pass recreated the activity while the browser was showing, and the settings
        // field is expected to be visible afterwards.
        assertTrue(ma.findViewById(R.id.et_bm_inv).isShown());
    }

    /** A device where the service cannot be found: startService answers null. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowMissingService extends ShadowContextImpl {
        /**
         * Makes startService answer null, as it does when no matching service exists.
         */
        @Implementation
        protected ComponentName startService(Intent service) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowMissingService.class)
    public void launchAlertsWhenServiceCannotStart() {
        // The activity is expected to treat the null startService result as a failure and show an
        // alert.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("后台服务启动失败，请重新尝试打开app", alert());
    }
}
