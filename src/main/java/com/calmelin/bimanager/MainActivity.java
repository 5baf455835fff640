/*
 * Host activity for the app. It asks for storage read and write permission, builds one instance of
 * each fragment, and swaps them into the fc_manager container from the navigation drawer. It
 * starts the background service without binding to it, leaving binding to the settings fragment,
 * which is shown first.
 */
package com.calmelin.bimanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity {
    private BackManagerFragment backManagerFragment;
    private ImgViewFragment imgViewFragment;
    private FragmentManager fgManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both permissions are requested together if either one is missing. The request does not
        // block, so the setup below carries on at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE} , 1);
        }
        // Each fragment is created once and reused, so switching screens swaps the same two
        // instances in and out.
        backManagerFragment=new BackManagerFragment(this);
        imgViewFragment=new ImgViewFragment(this);
        fgManager=getSupportFragmentManager();
        NavigationView nv = findViewById(R.id.nv_main);
        nv.setItemIconTintList(null);
        nv.setNavigationItemSelectedListener( item ->
        {
            int id=item.getItemId();
            if(id==R.id.mu_main_1)
            {
                onSetBack();
            }
            else if(id==R.id.mu_main_2)
            {
                onImgView();
            }
            // Returning true marks the tapped item as selected; ids other than the two menu
            // entries change nothing.
            return true;
        });
        //默认显示Background 进行设置！
        onSetBack();
        //启动后台服务，此处只启动不绑定；
        Intent intent = new Intent(this, BackGroundManager.class);
        // startService returns null when no matching service can be found, and that case is
        // reported in a dialog.
        ComponentName cm = startService(intent);
        if(cm == null)
        {
            new AlertDialog.Builder(this)
                    .setMessage("后台服务启动失败，请重新尝试打开app")
                    .create()
                    .show();
        }
    }

    public void onSetBack()
    {
        FragmentTransaction ft=fgManager.beginTransaction();
        // replace removes whichever fragment is showing, so leaving the settings screen stops it
        // and it unbinds in onStop.
        ft.replace(R.id.fc_manager,backManagerFragment);
        ft.commit();
    }
    public void onImgView()
    {
        FragmentTransaction ft=fgManager.beginTransaction();
        ft.replace(R.id.fc_manager,imgViewFragment);
        ft.commit();
    }
}
