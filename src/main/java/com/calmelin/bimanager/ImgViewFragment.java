/*
 * Image browser screen. When its view is created, it starts collecting image folders in the
 * background. Its floating button can be dragged around the screen and opens a FileSelecter over
 * the collected folders. Picking a folder fills the grid with one full-width image per Uri through
 * ImgAdapter. The volatile imgFolders field hands the result from the background task to the click
 * handler and stays null until collection ends.
 */
package com.calmelin.bimanager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A simple {@link Fragment} subclass.
 */
public class ImgViewFragment extends Fragment {

    private MainActivity ctx;
    private volatile List<BackGroundManager.ImgFolder> imgFolders = null;
    private View rv;

    public ImgViewFragment() {
    }

    public ImgViewFragment(MainActivity m) {
        ctx = m;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A fragment that Android recreates comes through the empty constructor.
        ctx = (MainActivity) context;
    }

    /**
     * These fields hold the screen limits (sw, sh), the last raw touch point (mx, my) and the
     * button's current edges (l, t, r, b). Setup and the touch listener share them.
     */
    int sw,sh,mx,my,l,r,t,b;
    private ScheduledExecutorService service;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rv = inflater.inflate(R.layout.fragment_img_view, container, false);
        // A fresh pool is made for each view, and onDestroyView shuts it down, interrupting the
        // collection if it is still running.
        service = Executors.newScheduledThreadPool(4);
        service.submit(()-> imgFolders = BackGroundManager.ImgFolder.CollectionImages(ctx));
        FloatingActionButton btFloat = rv.findViewById(R.id.fab_add_img);
        //屏幕尺寸,根据情况进行必要的动态变更;
        //动态设置一个按钮在某特定位置；
        DisplayMetrics dm = getResources().getDisplayMetrics();
        sw=dm.widthPixels;
        sh=dm.heightPixels-50;
        // The button starts 75 pixels in from the right and bottom limits; on a 1080-pixel-wide
        // screen, its left edge is at 1005.
        mx=sw-75;
        my=sh-75;
        l=mx;t=my;
        r=l+btFloat.getWidth();
        b=t+btFloat.getHeight();
        btFloat.layout(l,t,r,b);
        btFloat.setOnTouchListener( (v,e)->
        {
            switch (e.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    // The button moves by how far the finger travelled since the last event: a raw
                    // point of (500, 800) after (480, 790) shifts it 20 right and 10 down.
                    int dx= (int) (e.getRawX()-mx);
                    int dy= (int) (e.getRawY()-my);
                    l=v.getLeft()+dx;
                    t=v.getTop()+dy;
                    r=v.getRight()+dx;
                    b=v.getBottom()+dy;
                    // Clamps the button inside 0..sw and 0..sh while keeping its size; for
                    // example, a left edge of -15 becomes 0 and the right edge becomes the width.
                    if(l<0)
                    {
                        l=0;
                        r=v.getWidth();
                    }
                    if(t<0)
                    {
                        t=0;
                        b= v.getHeight();
                    }
                    if(r>sw)
                    {
                        r=sw;
                        l= sw - v.getWidth();
                    }
                    if(b>sh)
                    {
                        b=sh;
                        t=sh-v.getHeight();
                    }
                    v.layout(l,t,r,b);
                    break;
            }
            // Updated on every action, DOWN included, so the first MOVE measures from where the
            // touch began.
            mx=(int)e.getRawX();
            my=(int)e.getRawY();
            // Returning false lets the button handle the touch itself, so a tap still reaches
            // onAppendImg.
            return false;
        });
        btFloat.setOnClickListener(this::onAppendImg);
        return rv;
    }

    public void onAppendImg(View v)
    {
        // Still null means the background collection has not finished yet.
        if(imgFolders==null)
        {
            new AlertDialog.Builder(ctx)
                    .setMessage("相册正在统计中，稍等一会儿相册统计完成后再尝试！")
                    .create()
                    .show();
            return;
        }
        FileSelecter fs = new FileSelecter(ctx, imgFolders, (sfd)->{
            // Each chosen folder gets a new adapter, which replaces the grid's contents.
            ctx.runOnUiThread(()->((GridView)rv.findViewById(R.id.gv_img)).setAdapter(new ImgAdapter(sfd.ImgFiles)));
        });
        fs.show();
    }

    public class ImgAdapter extends BaseAdapter {
        private final ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        private final List<Uri> ImgFiles;

        public ImgAdapter(List<Uri> igs)
        {
            ImgFiles=igs;
        }

        @Override
        public int getCount() {
            return ImgFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return ImgFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused, and every setting below is reapplied so it shows the
            // image at this position.
            ImageView v=(ImageView)convertView;
            if(v==null)
            {
                v=new ImageView(ctx);
            }
            v.setImageURI(ImgFiles.get(position));
            v.setLayoutParams(lp);
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setAdjustViewBounds(true);
            v.setPadding(0,0,0,0);
            return v;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        service.shutdownNow();
        service=null;
    }
}
