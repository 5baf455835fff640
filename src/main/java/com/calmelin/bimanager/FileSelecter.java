/*
 * Dialog that lists image folders and hands the tapped one to a callback. The constructor inflates
 * the selector layout and gives the list to an adapter. Each row shows the folder's first image, a
 * shortened name and its image count. A tap calls OnSelectFolder and then closes the dialog.
 */
package com.calmelin.bimanager;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FileSelecter extends Dialog{

    public interface OnSelect {
        void OnSelectFolder(BackGroundManager.ImgFolder folder);
    }
    public Context ctx;

    public FileSelecter(Context context, List<BackGroundManager.ImgFolder> fd, OnSelect sel) {
        super(context);
        ctx = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.selector,null);
        ListView lv_folder=view.findViewById(R.id.lv_folder);
        //将Dialog中的内容布局添加到Dialog控件上
        setContentView(view);
        lv_folder.setAdapter(new ImgFolderAdapter(sel,fd));
    }

    private class ImgFolderAdapter extends BaseAdapter {
        /**
         * Held exactly as passed in; getCount and getView index straight into this list.
         */
        private final List<BackGroundManager.ImgFolder> m_Folders;
        private final OnSelect m_OnSel;

        public ImgFolderAdapter(OnSelect sel, List<BackGroundManager.ImgFolder> fos) {
            m_Folders = fos;
            m_OnSel = sel;
        }

        @Override
        public int getCount() {
            return m_Folders.size();
        }

        @Override
        public Object getItem(int position) {
            return m_Folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
            {
                // Rows are recycled, so everything below is reset on every call, including the
                // click listener. That way a reused row reports the folder it now shows.
                convertView = LayoutInflater.from(ctx).inflate(R.layout.folder_item, null);
            }
            ImageView iv_sel_icon=convertView.findViewById(R.id.iv_sel_icon);
            TextView tv_sel_folder=convertView.findViewById(R.id.tv_sel_folder);
            BackGroundManager.ImgFolder ifo = m_Folders.get(position);
            // Index 0 is read unconditionally, so each folder in the list needs at least one
            // image.
            iv_sel_icon.setImageURI(ifo.ImgFiles.get(0));
            String nm=ifo.Path.getName();
            // Names over 12 characters are cut: "ScreenshotsAlbum" with 42 images shows as
            // "ScreenshotsA(42)".
            if(nm.length()>12)
            {
                nm=nm.substring(0,12);
            }
            nm+="("+ifo.ImgFiles.size()+")";
            tv_sel_folder.setText(nm);

            convertView.setOnClickListener((v) -> {
                // The callback runs before dismiss, on the thread that delivered the click.
                m_OnSel.OnSelectFolder(ifo);
                FileSelecter.this.dismiss();
            });
            return convertView;
        }
    }
}
