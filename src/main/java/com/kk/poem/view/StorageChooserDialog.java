/*
 * A dialog listing the given volumes through an inner adapter that reads the same list the click
 * handler indexes, so a row position equals a list index. Each row shows the volume path and its
 * free and total bytes formatted by FileSizeFormat. A tap passes the download root stored in
 * preferences and the chosen path to the listener, then closes the dialog. setListener must be
 * called before any row is tapped, as the listener is used without a check.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.common.FontApplier;
import com.kk.poem.common.StorageVolumes;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.wyw.R;
import com.lorvalin.ads.core.FileSizeFormat;

import java.util.List;

/**
 * Lists the storage volumes, one row each with its path and free/total space; choosing a row
 * asks the listener to move the packages from the current download root to that volume.
 */
public class StorageChooserDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Kept for inflating rows, formatting strings and reading the download root.
     */
    private Context context;
    private List<StorageVolumes.StorageVolume> volumes;
    private StorageChooserListener listener;
    private TextView titleText;
    private ListView listView;

    public StorageChooserDialog(Context context, List<StorageVolumes.StorageVolume> volumes) {
        super(context);
        this.context = context;
        this.volumes = volumes;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_storage_chooser);

        titleText = (TextView) findViewById(R.id.storage_title);
        listView = (ListView) findViewById(R.id.storage_list);
        FontApplier.applyFont(context, titleText);

        listView.setAdapter(new VolumeAdapter());
        listView.setOnItemClickListener(this);
    }

    public void setListener(StorageChooserListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorageVolumes.StorageVolume volume = volumes.get(position);
        // The listener is called before dismiss, and the old path is read from preferences at tap
        // time.
        listener.movePackage(PrefsHelper.getDownloadRoot(context), volume.path);
        dismiss();
    }

    private class VolumeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return volumes.size();
        }

        @Override
        public Object getItem(int position) {
            return volumes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in its tag, so views are looked up and given the
            // font only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_storage_item, parent, false);
                holder = new ViewHolder();
                holder.path = (TextView) convertView.findViewById(R.id.storage_path);
                holder.size = (TextView) convertView.findViewById(R.id.storage_size);
                FontApplier.applyFont(context, holder.path, holder.size);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            StorageVolumes.StorageVolume volume = volumes.get(position);
            holder.path.setText(volume.path);
            // The format takes free space first and total second; for example, free 1073741824 and
            // total 4294967296 bytes are each formatted and filled in that order.
            holder.size.setText(String.format(context.getString(R.string.view_storage_size_format),
                    FileSizeFormat.formatSize(volume.freeBytes), FileSizeFormat.formatSize(volume.totalBytes)));
            return convertView;
        }

        class ViewHolder {
            TextView path;
            TextView size;
        }
    }

    public interface StorageChooserListener {
        void movePackage(String oldPath, String newPath);
    }
}
