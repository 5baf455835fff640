/*
 * Runs as a foreground service that sets the device wallpaper from pictures grouped by folder and
 * changes it on a timer. On create, a pool thread scans MediaStore into per-directory ImgFolder
 * lists, then restores the last chosen folder and picture index from a JSON cache file and starts
 * the periodic change. ImgManager holds the chosen folder, a liked list and the mode flags, and
 * keeps them in a second JSON cache file. Notification buttons send broadcasts carrying an action
 * code that onStartCommand dispatches on, and BackGroundBinder lets a bound client read and change
 * settings. CurrentManager and ImageFolders are shared between the pool threads and the main
 * thread.
 */
package com.calmelin.bimanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackGroundManager extends Service {

    /**
     * Created on the first onBind and reused for later binds.
     */
    private IBinder binder;
    /**
     * Four-thread pool created in onCreate and stopped in onDestroy; it runs both the folder scan
     * and the repeating wallpaper change.
     */
    private ScheduledExecutorService service;
    /**
     * Handle of the repeating change; StartBkRunnable cancels it and replaces it each time it is
     * called.
     */
    private ScheduledFuture<?> BkChangeFuture;
    /**
     * Handle of the latest folder scan; isFinding reports on it and StartFindImgRunnable replaces
     * it.
     */
    private Future<?> BkFindFuture;
    /**
     * Null until the first scan finishes, so binder methods that walk it need a finished scan.
     */
    private List<ImgFolder> ImageFolders;
    /**
     * Null until a folder is chosen or restored; most actions return early while it is null.
     */
    private ImgManager CurrentManager;

    /**
     * Registered in onCreate for the app's own action string and unregistered in onDestroy.
     */
    private final NotificationReceiver NotificationR = new NotificationReceiver();

    /**
     * Scan task: rebuilds the folder list, then tries to restore the saved folder from the cache
     * and show it.
     */
    private final Runnable rbListImgFolder = () -> {
      try {
          ImageFolders = ImgFolder.CollectionImages(this);
          // The saved folder can only be matched once the fresh scan result is in ImageFolders. A
          // notification is sent only when a cache file was read and a folder was restored from
          // it; the schedule then starts unless one already runs.
          if (ReadFolderFrom() && CurrentManager != null) {
              SendNotify(CurrentManager.Current.getCurrentImg());
              if (BkChangeFuture == null)
                  StartBkRunnable();
          }
      } catch (Exception err) {
          // A failure, such as a null cursor from the media query, is printed and leaves earlier
          // state as it was.
          err.printStackTrace();
      }
    };

    /**
     * One wallpaper change; StartBkRunnable runs it once at once and then every
     * BackGroundChangeInterval minutes.
     */
    public final Runnable rbChangeBackGround = () -> {
      // Every failure is swallowed here, because an exception escaping a task given to
      // scheduleWithFixedDelay would stop all its later runs.
      try {
        if (CurrentManager == null || CurrentManager.Current.ImgFiles.size() < 1)
            return;

        Uri fi;

        // IsNext only steers this one run; it is set back to true below, so scheduled runs after a
        // "previous" action go forward again.
        if (CurrentManager.IsNext) {
            fi = CurrentManager.SwitchNext();
        } else {
            fi = CurrentManager.SwitchPrev();
        }
        CurrentManager.IsNext = true;

        File fd = new File(Objects.requireNonNull(fi.getPath()));
        // The file was removed after the scan. Dropping it from both lists and returning means
        // this run sets no wallpaper, and the next run moves on.
        if (!fd.exists()) {
            // 文件不存在了，做一次清除
            CurrentManager.ClearImageFile(this, fi);
            return;
        }

        // Saving before decoding keeps the new position in the cache even if the decode or the
        // wallpaper call fails.
        SaveAll();

        FileInputStream fs = new FileInputStream(fd);

        WallpaperManager wp = WallpaperManager.getInstance(this);
        Bitmap bm = BitmapFactory.decodeFileDescriptor(fs.getFD());
        fs.close();
        // The target is sized to the wallpaper size the system asks for, not to the source
        // picture.
        Bitmap bbm = Bitmap.createBitmap(wp.getDesiredMinimumWidth(), wp.getDesiredMinimumHeight(), Bitmap.Config.ARGB_8888);

        Rect src = new Rect(), dst = new Rect();
        // Center crop: with a 1080x1920 target, wh is 0.5625; for a 3000x2000 source, w = 1125 and
        // off = 937, so the slice from x 937 to 2062 at full height is scaled to fill the target.
        float wh = (float) bbm.getWidth() / bbm.getHeight();

        int w = (int) (bm.getHeight() * wh);
        int off = (int) ((bm.getWidth() - w) / 2f);
        src.set(off , 0, w + off, bm.getHeight());
        dst.set(0, 0, bbm.getWidth(), bbm.getHeight());
        new Canvas(bbm).drawBitmap(bm, src, dst, null);
        wp.setBitmap(bbm);
        // Only the decoded source is recycled; the scaled bitmap was handed to setBitmap.
        bm.recycle();
        // The notification is rebuilt so that the like button label matches the new picture.
        SendNotify(fi);
      }catch (Exception ex){
          //ignore
      }
    };

    /**
     * Builds a fresh manager, which reloads settings and the liked list from its own cache, stores
     * the folder choice and restarts the timer. If the constructor throws, the old manager stays.
     */
    public void SwitchFolder(ImgFolder fo){
        try{
            CurrentManager = new ImgManager(this, fo);
            // Steps back one, so the immediate run that StartBkRunnable schedules lands on the
            // first picture.
            CurrentManager.SwitchPrev();
            WriteFolderToFile();
            StartBkRunnable();
        }catch (Exception e){
            //ignore
        }
    }

    /**
     * Cache for the folder choice only; ImgManager keeps its settings in a separate
     * ".Manager.json" file.
     */
    public String getCacheFilePath() {
        return getCacheDir() + "/" + getPackageName() + ".json";
    }

    /**
     * Writes both cache files. Every failure is swallowed, including a null CurrentManager at the
     * second call, so callers never see an error.
     */
    public void SaveAll(){
        try {
            WriteFolderToFile();
            CurrentManager.WriteToFile(this);
        }catch (Exception ignore){
            //ignore
        }
    }

    /**
     * Stores the chosen folder's absolute path and its picture index, or an empty path and 0 when
     * no folder is chosen. The old file is deleted first, and an exception is thrown if it cannot
     * be deleted.
     */
    private void WriteFolderToFile() throws Exception {
        // Before the first scan nothing is written, so the saved choice stays on disk until the
        // scan can restore it.
        if (ImageFolders == null){
            return;
        }

        String fp = getCacheFilePath();
        File f = new File(fp);
        if (!f.exists() || f.delete()) {
            FileOutputStream fs = new FileOutputStream(fp);
            Writer wr = new OutputStreamWriter(fs);

            try {
                JSONObject jo = new JSONObject();
                jo.put("CurrentManager", CurrentManager == null ? "" : CurrentManager.Current.Path.getAbsolutePath());
                jo.put("CurrentImgId", CurrentManager == null ? 0 : CurrentManager.Current.imgId);

                wr.write(jo.toString());
            } catch (Exception ignore) {

            }

            wr.flush();
            wr.close();
            fs.close();
        } else {
            throw new Exception("缓存无法写入");
        }
    }

    /**
     * Returns true whenever the file was read and parsed as JSON, even if the path is empty or
     * matches no scanned folder and CurrentManager is left unchanged; that is why the caller also
     * checks CurrentManager.
     */
    private boolean ReadFolderFrom() {
        String fp = getCacheFilePath();
        File f = new File(fp);
        if (f.exists()) {
            try {
                FileInputStream fs = new FileInputStream(fp);
                Reader rd = new InputStreamReader(fs);
                BufferedReader br = new BufferedReader(rd);
                StringBuilder sb = new StringBuilder();
                String ts;

                while ((ts = br.readLine()) != null) {
                    sb.append(ts);
                }

                br.close();
                rd.close();
                fs.close();

                JSONObject jo = new JSONObject(sb.toString());
                try {
                    String ph = jo.getString("CurrentManager");
                    int id = jo.getInt("CurrentImgId");
                    if (!ph.isEmpty()) {
                        for (ImgFolder fo : ImageFolders) {
                            if (fo.Path.getAbsolutePath().equals(ph)) {
                                CurrentManager = new ImgManager(this, fo);
                                // The saved index goes through setImgId, so a stale one wraps: a
                                // saved index of 3 in a folder that now holds 2 pictures becomes
                                // 0.
                                CurrentManager.Current.setImgId(id);
                                break;
                            }
                        }
                    }
                }catch (Exception ignore){
                    // ignore
                }

                return true;
            }catch (Exception err){
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Dispatches on the "biaction" extra; 0 or a missing extra matches no case.
     * START_REDELIVER_INTENT asks the system to restart the service and deliver the last intent
     * again if it is killed.
     */
    @Override
    public int onStartCommand(Intent it, int fg, int id) {
        switch (it.getIntExtra("biaction", 0)){
            case 1:
                // 收藏动作
                if(CurrentManager != null){
                    Uri ig = CurrentManager.Current.getCurrentImg();
                    // The like toggles the picture in the liked list, and the label is refreshed
                    // only when the change was saved.
                    if (ig != null && CurrentManager.SetLike(this)){
                        SendNotify(ig);
                    }
                }
                break;
            case 2:
                // 前一个
                if (CurrentManager != null){
                    // Restarting the schedule runs the change at once, one step back, and also
                    // starts the interval timer over from now.
                    CurrentManager.IsNext = false;
                    StartBkRunnable();
                }
                break;
            case 3:
                // 后一个
                if (CurrentManager != null){
                    CurrentManager.IsNext = true;
                    StartBkRunnable();
                }
                break;
            case 4:
                // 删除动作
                if(CurrentManager != null && CurrentManager.DeleteCurrent(this)){
                    // DeleteCurrent moved the folder index back one, so the forward step lands on
                    // the picture after the deleted one: in sequential folder mode with 5
                    // pictures, deleting index 2 leaves 4 pictures at index 1, and the step shows
                    // index 2, which was the old index 3.
                    CurrentManager.IsNext = true;
                    StartBkRunnable();
                }
                break;
            case 5:
                // 切换随机模式
                if (CurrentManager != null){
                    // Cycles four modes: sequential, random, liked, random-liked, then sequential
                    // again. The flags are written to disk only by a later save, such as the next
                    // wallpaper change.
                    if (CurrentManager.CanRandom && CurrentManager.FromLiked) {
                        CurrentManager.CanRandom = false;
                        CurrentManager.FromLiked = false;
                    } else if (!CurrentManager.CanRandom && CurrentManager.FromLiked){
                        CurrentManager.CanRandom = true;
                    } else if (CurrentManager.CanRandom){
                        CurrentManager.CanRandom = false;
                        CurrentManager.FromLiked = true;
                    } else {
                        CurrentManager.CanRandom = true;
                    }
                    SendNotify(CurrentManager.Current.getCurrentImg());
                }
                break;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(binder == null){
            binder = new BackGroundBinder(this);
        }
        return binder;
    }

    private void SendNotify(Uri ig){
        // lk decides the like label: true when the shown picture's path is in the liked list.
        boolean lk = ig != null && CurrentManager != null && CurrentManager.LikedFolder.getImg(ig.getPath()) != null;
        boolean rd = CurrentManager != null && CurrentManager.CanRandom;
        boolean fd = CurrentManager != null && CurrentManager.FromLiked;

        RemoteViews views = new RemoteViews(this.getPackageName(),R.layout.notification);

        // 初始化随机跟上一个按钮
        views.setViewVisibility(R.id.b_prov, rd ? View.GONE : View.VISIBLE);

        // Each button gets its own request code 1 to 5; the intents differ only in extras, which
        // PendingIntent matching ignores, so a shared code would make FLAG_UPDATE_CURRENT merge
        // them into one.
        PendingIntent likeIntent = PendingIntent.getBroadcast(this, 1, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 1),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.b_like, likeIntent);

        PendingIntent prevIntent = PendingIntent.getBroadcast(this, 2, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 2),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.b_prov, prevIntent);

        PendingIntent nextIntent = PendingIntent.getBroadcast(this, 3, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 3),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.b_next, nextIntent);

        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 4, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 4),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.b_delete, deleteIntent);

        PendingIntent modeIntent = PendingIntent.getBroadcast(this, 5, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 5),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.b_randem, modeIntent);

        views.setCharSequence(R.id.b_like, "setText", lk ? "取消收藏" : "收藏这张");
        // Each of the four flag pairs from the mode cycle maps to its own label.
        views.setCharSequence(R.id.b_randem, "setText", rd ? (fd ? "心动随机" : "随机模式") : (fd ? "心动模式" : "顺序模式"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is made important only when a picture is being shown; the first call from
        // onCreate passes null.
        NotificationChannel channel = new NotificationChannel("BiManager","背景图片自动切换服务", ig != null ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(this, getPackageName());
        // A tap on the body sends action 0, which matches no case in onStartCommand.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 6, new Intent("com.calmelin.bimanager.NotificationReceiver").putExtra("biaction", 0),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setCustomContentView(views)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("壁纸图片切换器")
                .setContentTitle("背景图片自动切换常驻内存")
                .setContentText("下拉一下就可以自动切换背景");
        Notification notification = builder.build();
        builder.setChannelId("BiManager");
        // Calling startForeground again with the same id 1 replaces the posted notification, so
        // each call updates it in place.
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = Executors.newScheduledThreadPool(4);
        // The scan runs in the background while the service goes foreground at once with a
        // notification that shows no picture.
        StartFindImgRunnable();

        SendNotify(null);

        IntentFilter ifl = new IntentFilter();
        ifl.addAction("com.calmelin.bimanager.NotificationReceiver");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(NotificationR, ifl, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running scan and stops the repeating change.
        service.shutdownNow();
        unregisterReceiver(NotificationR);
    }

    /**
     * Cancels the old schedule without interrupting a change that is running, then schedules a new
     * one whose first run is immediate. The delay is read here, so a new interval set later
     * applies only after the next restart.
     */
    public void StartBkRunnable(){
        if (CurrentManager == null)
            return;

        if (BkChangeFuture != null){
            BkChangeFuture.cancel(false);
        }

        BkChangeFuture = service.scheduleWithFixedDelay(rbChangeBackGround,0, CurrentManager.BackGroundChangeInterval, TimeUnit.MINUTES);
    }

    public void StartFindImgRunnable(){
        if(BkFindFuture != null && !BkFindFuture.isDone()){
            // A running scan is interrupted, and the new one replaces its handle.
            BkFindFuture.cancel(true);
        }
        BkFindFuture = service.submit(rbListImgFolder);
    }

    /**
     * State for one chosen folder: the folder, a liked list kept in its own cache file, the change
     * interval in minutes and the mode flags.
     */
    public static class ImgManager{
        public final ImgFolder Current;
        public final ImgFolder LikedFolder;
        public int BackGroundChangeInterval = 5;
        /**
         * CanRandom picks a random index; FromLiked steps through the liked list instead of the
         * folder; IsNext gives the direction of the next single change.
         */
        public boolean CanRandom, IsNext, FromLiked;

        public String getCacheFilePath(Context ct){
            return ct.getCacheDir() + "/" + ct.getPackageName() + ".Manager.json";
        }

        public String getStorageListFilePath(Context ct){
            return ct.getExternalFilesDir(null) + "/收藏列表.txt";
        }

        /**
         * Toggles the current picture of the active list in the liked list and saves it. In liked
         * mode that removes the shown picture. Any failure, such as no current picture, gives
         * false.
         */
        public boolean SetLike(Context ct){
            try {
                Uri cf = (FromLiked ? LikedFolder : Current).getCurrentImg();
                LikedFolder.AutoLike(cf.getPath());
                WriteToFile(ct);
                return true;
            }catch (Exception ignore){
                return false;
            }
        }

        /**
         * Deletes the current picture through MediaStore, then drops it from both lists and saves.
         * Only the folder index is moved back.
         */
        public boolean DeleteCurrent(Context ct){
            try{
                Uri cf = (FromLiked ? LikedFolder : Current).getCurrentImg();
                if (!DeleteImage(ct, cf))
                    throw new Exception("图片无法删除");

                Current.ImgFiles.remove(cf);
                LikedFolder.ImgFiles.remove(cf);
                // Deleting index 0 gives -1, which setImgId wraps to the last index.
                Current.setImgId(Current.imgId - 1);
                WriteToFile(ct);
                return true;
            }catch (Exception ignore){
                return false;
            }
        }

        private boolean DeleteImage(Context ct, Uri cf){
            // Rows are matched on the DATA column against the file path; success means exactly one
            // row was removed.
            int count = ct.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{cf.getPath()});
            return count == 1;
        }

        /**
         * Drops a vanished file from both lists and saves, ignoring errors.
         */
        public void ClearImageFile(Context ct, Uri cf){
            try{
                Current.ImgFiles.remove(cf);
                LikedFolder.ImgFiles.remove(cf);
                WriteToFile(ct);
            }catch (Exception ignore){
                //ignore
            }
        }

        /**
         * Steps back in the active list; from index 0 it wraps to the last picture.
         */
        public Uri SwitchPrev(){
            ImgFolder fd = FromLiked ? LikedFolder : Current;
            fd.setImgId(fd.imgId - 1);
            return fd.getCurrentImg();
        }

        /**
         * Sequential steps add one and wrap to 0 past the end; random mode picks any index in [0,
         * size), the current one included. An empty list in random mode makes nextInt throw.
         */
        public Uri SwitchNext(){
            ImgFolder fd = FromLiked ? LikedFolder : Current;
            fd.setImgId(fd.getNextId(CanRandom));
            return fd.getCurrentImg();
        }

        /**
         * Returns true when the file could be read, whether or not its keys parsed. Liked paths
         * are appended to LikedFolder.
         */
        public boolean ReadFromFile(Context ct){
            File f = new File(getCacheFilePath(ct));
            if (f.exists()) {
                try {
                    FileInputStream fs = new FileInputStream(f);
                    Reader rd = new InputStreamReader(fs);
                    BufferedReader br = new BufferedReader(rd);
                    StringBuilder sb = new StringBuilder();
                    String mi;

                    while ((mi = br.readLine()) != null) {
                        sb.append(mi);
                    }

                    // Missing or bad keys stop parsing at that point. The fields read so far are
                    // kept, the rest keep their defaults, and the method still returns true.
                    try {
                        JSONObject jo = new JSONObject(sb.toString());
                        CanRandom = jo.getBoolean("CanRandom");
                        FromLiked = jo.getBoolean("FromLiked");
                        BackGroundChangeInterval = jo.getInt("BackGroundChangeInterval");

                        // Liked entries are stored as plain file paths and rebuilt as file Uris,
                        // like the folder entries.
                        JSONArray ja = jo.getJSONArray("LikedImg");
                        for (int i = 0; i < ja.length(); i++) {
                            File fd = new File(ja.getString(i));
                            LikedFolder.ImgFiles.add(Uri.fromFile(fd));
                        }
                    } catch (Exception ignore) {
                        // ignore
                    }

                    br.close();
                    rd.close();
                    fs.close();

                    return true;
                }catch (Exception e){
                    return false;
                }
            }else{
                return false;
            }
        }

        /**
         * Returns the path written to, or null if the write failed.
         */
        public String ExportLikeList(Context ct){
            String fp = getStorageListFilePath(ct);
            try {
                LikedFolder.SaveListToFile(fp);
                return fp;
            }catch (Exception ignore){
                return null;
            }
        }

        /**
         * Saves the flags, the interval and the liked paths as JSON; the old file is deleted
         * first, and an exception is thrown if that fails.
         */
        public void WriteToFile(Context ct) throws Exception {
            String fp = getCacheFilePath(ct);
            File f = new File(fp);
            if (!f.exists() || f.delete()) {
                FileOutputStream fs = new FileOutputStream(f);
                Writer wr = new OutputStreamWriter(fs);

                try {
                    JSONObject jo = new JSONObject();
                    jo.put("CanRandom", CanRandom);
                    jo.put("FromLiked", FromLiked);
                    jo.put("BackGroundChangeInterval", BackGroundChangeInterval);

                    JSONArray ja = new JSONArray();
                    for (Uri i : LikedFolder.ImgFiles) {
                        ja.put(i.getPath());
                    }

                    jo.put("LikedImg", ja);

                    wr.write(jo.toString());
                } catch (Exception ignore) {

                }

                wr.flush();
                wr.close();
                fs.close();
            } else {
                throw new Exception("缓存无法写入");
            }
        }

        /**
         * Throws on a null folder. The liked list starts empty under a cache path and is filled by
         * ReadFromFile; without a readable cache, defaults are written, and a failed write throws
         * out of the constructor.
         */
        public ImgManager(Context ct, ImgFolder fo) throws Exception{
            if (fo == null)
                throw new Exception("必须传递一个可用的folder");

            IsNext = true;

            Current = fo;
            LikedFolder = new ImgFolder(ct.getCacheDir() + "/我的收藏", new ArrayList<>());
            if (!ReadFromFile(ct)){
                // 默认值
                CanRandom = false;
                BackGroundChangeInterval = 5;
                WriteToFile(ct);
            }
        }
    }

    /**
     * Most getters and setters dereference CurrentManager without a check, so a folder must be
     * chosen first.
     */
    public static class BackGroundBinder extends Binder{
        public final BackGroundManager manager;
        public BackGroundBinder(BackGroundManager mg){
            manager = mg;
        }

        public boolean getCanRandom(){
            return manager.CurrentManager.CanRandom;
        }

        public String Export() throws Exception {
            if (manager.CurrentManager == null){
                throw new Exception("先选择一个图片文件夹才能操作！");
            }
            return manager.CurrentManager.ExportLikeList(manager);
        }

        /**
         * The flag is saved through SaveAll right away.
         */
        public void setCanRandom(boolean val){
            manager.CurrentManager.CanRandom = val;
            manager.SaveAll();
        }

        public int getBackGroundChangeInterval(){
            return manager.CurrentManager.BackGroundChangeInterval;
        }

        /**
         * The new interval is saved, but the running schedule keeps its old delay until
         * StartBkRunnable runs again.
         */
        public void setBackGroundChangeInterval(int val){
            manager.CurrentManager.BackGroundChangeInterval = val;
            manager.SaveAll();
        }

        /**
         * Picks the scanned folder whose absolute path matches; no match does nothing. It needs a
         * finished scan, since ImageFolders is walked directly.
         */
        public void setBackSourceFolder(String fo){
            for (ImgFolder tfo : manager.ImageFolders){
                if (tfo.Path.getAbsolutePath().equals(fo)){
                    manager.SwitchFolder(tfo);
                    manager.SaveAll();
                    break;
                }
            }
        }

        public String getBackSourceFolder(){
            return manager.CurrentManager.Current.Path.getAbsolutePath();
        }

        /**
         * Returns the service's own list, not a copy, so the next scan replaces it.
         */
        public List<ImgFolder> getExternalFolder(){
            return manager.ImageFolders;
        }

        /**
         * True only while a scan has started and not yet finished.
         */
        public boolean isFinding(){
            return manager.BkFindFuture != null && !manager.BkFindFuture.isDone();
        }

        public void ReStartFindImg(){
            manager.StartFindImgRunnable();
        }
    }

    /**
     * A directory and its picture Uris in scan order, with a cursor index into them.
     */
    public static class ImgFolder {
        public final File Path;
        public int imgId;
        public final List<Uri> ImgFiles;

        /**
         * Out-of-range values wrap: with 4 pictures, -1 becomes 3, 4 becomes 0 and 2 stays 2. For
         * an empty list, any value ends as -1 or 0, and getCurrentImg gives null for both.
         */
        public void setImgId(int id){
            if (id < 0)
                imgId = ImgFiles.size() - 1;
            else if(id >= ImgFiles.size())
                imgId = 0;
            else
                imgId = id;
        }

        /**
         * Null for any index outside the list, including every index of an empty list.
         */
        public Uri getCurrentImg(){
            return imgId >= 0 && imgId < ImgFiles.size() ? ImgFiles.get(imgId) : null;
        }

        public int getNextId(boolean beRand){
            return beRand ? new Random().nextInt(ImgFiles.size()) : imgId + 1;
        }

        public ImgFolder(String pt, List<Uri> fs){
            Path = new File(pt);
            ImgFiles = fs;
        }

        /**
         * Linear search comparing Uri paths with the given file path; null when nothing matches.
         */
        public Uri getImg(String ph){
            for(Uri f : ImgFiles){
                if (Objects.equals(f.getPath(), ph))
                    return f;
            }
            return null;
        }

        /**
         * Toggle: removes the path if it is present, otherwise appends it as a file Uri.
         */
        public void AutoLike(String img){
            Uri ff = getImg(img);
            if (ff != null){
                ImgFiles.remove(ff);
            }else {
                ImgFiles.add(Uri.fromFile(new File(img)));
            }
        }

        /**
         * One path per line, ending in CRLF; the old file is deleted first, and an exception is
         * thrown if that fails.
         */
        public void SaveListToFile(String fp) throws Exception {
            File f = new File(fp);
            if (!f.exists() || f.delete()) {
                FileOutputStream fs = new FileOutputStream(f);
                Writer wr = new OutputStreamWriter(fs);

                for (Uri ff : ImgFiles) {
                    wr.write(ff.getPath() + "\r\n");
                }

                wr.flush();
                wr.close();
                fs.close();
            }else{
                throw new Exception("缓存无法写入");
            }
        }

        /**
         * Queries all external images sorted by title ascending and groups them by parent
         * directory. Pictures in a folder keep title order, but the folder order follows the
         * HashMap and is not defined.
         */
        public static List<ImgFolder> CollectionImages(Context ctx){
            Map<String, List<Uri>> fds = new HashMap<>();
            List<Uri> fis;
            String ph;
            Uri f;

            Bundle args = new Bundle();
            args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_ASCENDING);
            args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.MediaColumns.TITLE});

            Cursor csr = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, args, null);

            while (Objects.requireNonNull(csr).moveToNext()){
                f = Uri.fromFile(new File(csr.getString(csr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
                // Images are grouped by the directory that holds their file. Each distinct
                // directory becomes one ImgFolder.
                ph = new File(Objects.requireNonNull(f.getPath())).getParent();

                if (fds.containsKey(ph)){
                    Objects.requireNonNull(fds.get(ph)).add(f);
                } else {
                    fis = new ArrayList<>();
                    fis.add(f);
                    fds.put(ph,fis);
                }
            }
            csr.close();

            List<ImgFolder> fos = new ArrayList<>();
            for(Map.Entry<String, List<Uri>> ffs : fds.entrySet()){
                fos.add(new ImgFolder(ffs.getKey(), ffs.getValue()));
            }

            return fos;
        }
    }
}
