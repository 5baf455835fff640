/*
 * Settings screen for the background service. While the screen is visible, from onStart to onStop,
 * it binds to BackGroundManager. Once the binder arrives, it copies the service's change interval,
 * random flag and source folder into the form. The buttons then work through the shared binder
 * field: one picks a folder from the service's scanned list, one saves the form back, and one
 * exports the list to a file once write permission is granted. Each action checks the binder first
 * and reports any failure in a dialog.
 */
package com.calmelin.bimanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;

public class BackManagerFragment extends Fragment {
    /**
     * Set by the constructor or by onAttach, and used as the context for dialogs, binding and
     * UI-thread posts.
     */
    private MainActivity ctx;
    private EditText etInv;
    private Switch sw_rand;
    private EditText etFolder;

    public BackManagerFragment() {
    }

    public BackManagerFragment(MainActivity ma) {
        ctx = ma;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment that Android recreates comes through the empty constructor.
        ctx = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Non-null only between onServiceConnected and a disconnect or failed bind; every button
     * handler treats null as a broken service and shows an error dialog.
     */
    private BackGroundManager.BackGroundBinder binder;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // If the service hands back another binder type, the cast fails and binder is left
                // null, so later clicks show the service-error dialog.
                binder = (BackGroundManager.BackGroundBinder) iBinder;
            } catch (Exception ex) {
                ex.printStackTrace();
                binder = null;
                return;//出现异常退出；
            }
            //拿到界面的相关控制；
            ctx.runOnUiThread(() -> {
                // Any failure while reading from the binder is only logged, which leaves the form
                // with whatever it showed before.
                try {
                    etInv.setText(String.valueOf(binder.getBackGroundChangeInterval()));
                    sw_rand.setChecked(binder.getCanRandom());
                    etFolder.setText(binder.getBackSourceFolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }
    };

    // 获得写权限后重新导出
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), (b) -> {
                // The launcher is registered in a field initializer because registration must
                // happen before the fragment is started. A denial does nothing further, so the
                // user has to tap export again.
                if (b) {
                    OnExport(null);
                }
            });

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. A false result means no
        // connection will ever arrive, so binder is cleared and the handlers will report the
        // failure.
        if (!ctx.bindService(new Intent(ctx, BackGroundManager.class), connection, Context.BIND_AUTO_CREATE)) {
            new AlertDialog.Builder(ctx)
                    .setMessage("服务绑定失败，请重新尝试打开app")
                    .create()
                    .show();
            binder = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds every bind made in onStart, also one still pending or lost to a disconnect.
        ctx.unbindService(connection);
    }

    /**
     * Opens the folder picker over the folders the service found; no list yet or an empty one means
     * either the scan is still running or no folder qualified.
     */
    public void OnFolderClick(View v) {
        try {
            if (binder == null) {
                throw new Exception("后台服务出现异常，不能正常使用了...");
            }
            List<BackGroundManager.ImgFolder> ExternFolder = this.binder.getExternalFolder();
            if (ExternFolder == null || ExternFolder.size() < 1) {
                // isFinding picks the message: the scan is still running, or it finished and found
                // nothing.
                throw new Exception(binder.isFinding() ? "任然在统计中..." : "没找到可用相册...");
            }
            final FileSelecter fs = new FileSelecter(ctx, ExternFolder, (r) -> {
                try {
                    // A failed set is swallowed, and the field is then refilled from the binder.
                    // The field therefore shows the folder the service actually holds, whether the
                    // old one or the new one.
                    binder.setBackSourceFolder(r.Path.getAbsolutePath());
                } catch (Exception ex) {
                }
                ctx.runOnUiThread(() -> etFolder.setText(binder.getBackSourceFolder()));
            });
            fs.show();
        } catch (Exception ex) {
            new AlertDialog.Builder(ctx)
                    .setMessage(ex.getMessage())
                    .create()
                    .show();
        }
    }

    public void OnSaveClick(View v) {
        // Fallback interval: text that does not parse, such as an empty field or "abc", keeps 1,
        // while "30" gives 30.
        int bi = 1;
        try {
            bi = Integer.parseInt(String.valueOf(etInv.getText()));
        } catch (Exception ex) {
        }
        try {
            // When the folder field carries a String tag, it is sent as the source folder; with no
            // tag, the service's folder is left as it is.
            String ig = (String) (etFolder.getTag());
            if (binder == null) {
                throw new Exception("后台服务出现异常，不能正常使用了...");
            }
            // Settings are sent in the order random, interval, folder. If one setter throws, the
            // later ones are skipped and its message is shown.
            binder.setCanRandom(sw_rand.isChecked());
            binder.setBackGroundChangeInterval(bi);
            if (ig != null) {
                binder.setBackSourceFolder(ig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(ctx)
                    .setMessage(e.getMessage())
                    .create()
                    .show();
        }
    }

    public void OnExport(View v) {
        try {
            if (binder == null) {
                throw new Exception("后台服务出现异常，不能正常使用了...");
            }
            // Without write permission, the request is launched and this call ends. Once
            // permission is granted, the launcher callback calls back in here with a null view.
            if (ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
            // Export returns the path it wrote to, and that path is shown to the user.
            String fl = binder.Export();
            new AlertDialog.Builder(ctx)
                    .setMessage("已将列表导出到文件：" + fl)
                    .create().show();
        } catch (Exception e) {
            new AlertDialog.Builder(ctx)
                    .setMessage(e.getMessage())
                    .create()
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_back_manager, container, false);
        // These views are kept in fields because the connection callback and the click handlers
        // read them. onCreateView runs before onStart, so the views exist before the bind is made.
        etInv = v.findViewById(R.id.et_bm_inv);
        sw_rand = v.findViewById(R.id.sw_rand);
        etFolder = v.findViewById(R.id.et_bm_folder);
        Button bt = v.findViewById(R.id.btn_sel_folder);
        bt.setOnClickListener(this::OnFolderClick);
        bt = v.findViewById(R.id.btn_save);
        bt.setOnClickListener(this::OnSaveClick);
        bt = v.findViewById(R.id.btn_export);
        bt.setOnClickListener(this::OnExport);
        return v;
    }
}
