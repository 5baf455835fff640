package com.calmelin.bimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSettingsAsksStorageAndStartsService() {
        MainActivity ma = Robolectric.setupActivity(MainActivity.class);

        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof BackManagerFragment);
        assertTrue(ma.findViewById(R.id.et_bm_inv).isShown());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(ma).getLastRequestedPermission().requestedPermissions);
        Intent started = shadowOf(ma).getNextStartedService();
        assertEquals(BackGroundManager.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesBetweenSettingsAndBrowser() {
        MainActivity ma = Robolectric.setupActivity(MainActivity.class);
        NavigationView nv = ma.findViewById(R.id.nv_main);

        nv.getMenu().performIdentifierAction(R.id.mu_main_2, 0);
        shadowOf(ma.getMainLooper()).idle();
        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof ImgViewFragment);
        assertTrue(ma.findViewById(R.id.gv_img).isShown());

        nv.getMenu().performIdentifierAction(R.id.mu_main_1, 0);
        shadowOf(ma.getMainLooper()).idle();
        assertTrue(ma.getSupportFragmentManager().findFragmentById(R.id.fc_manager) instanceof BackManagerFragment);
    }
}
