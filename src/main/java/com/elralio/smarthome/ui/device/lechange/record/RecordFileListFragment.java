/*
 * loadFiles fills the shared files list from the folder named by the "path" argument. FileAdapter
 * draws straight from that list and from selectedFiles, so every change to either ends in
 * notifyDataSetChanged. Subclasses supply only the suffix, the empty text and the open action.
 * initView must run before initData, because loadFiles writes to tv_empty. The selection survives
 * reloads; taps change it only while isEditMode is set, and setEditMode(true) or
 * deleteSelectedFiles empties it.
 */
package com.elralio.smarthome.ui.device.lechange.record;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.image.GlideUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The files of one device's record folder (the "path" argument) as a grid, newest first: file
 * names are the capture time, so they sort by it. A tap opens the file; in edit mode a tap selects
 * it instead, and deleteSelectedFiles removes the selection from the folder.
 */
public abstract class RecordFileListFragment extends BaseSupportFragment {

    /**
     * Glide writes no disk cache for these thumbnails, so each one is read from its file unless
     * Glide still holds it in memory.
     */
    private static final RequestOptions options_image = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE);

    private RecyclerView recycler_view;
    private TextView tv_empty;
    private final List<File> files = new ArrayList<>();
    /**
     * File equality compares pathnames, so a selection still matches the new File instances that
     * loadFiles creates on a reload.
     */
    private final Set<File> selectedFiles = new HashSet<>();
    private boolean isEditMode = false;
    private String path;
    private final FileAdapter adapter = new FileAdapter();

    /**
     * Name ending of the files listed, e.g. ".jpg".
     */
    protected abstract String getFileSuffix();

    /**
     * Text shown when the folder holds none.
     */
    protected abstract String getEmptyText();

    /**
     * Opens the file's detail screen.
     */
    protected abstract void openFile(File file);

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_record_file_list;
    }

    @Override
    public void initView() {
        recycler_view = rootView.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new GridLayoutManager(_mActivity, 3));
        recycler_view.setAdapter(adapter);
        tv_empty = rootView.findViewById(R.id.tv_empty);
        tv_empty.setText(getEmptyText());
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        path = getArguments().getString("path");
        loadFiles();
    }

    @Override
    public void onClickView(View v) {
    }

    private void loadFiles() {
        files.clear();
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty and only the empty text shows. The filter keeps plain files whose name ends with
        // the suffix exactly as written, so with ".jpg" a name ending in ".JPG" is left out, as is
        // any subfolder.
        File[] list = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(getFileSuffix());
            }
        });
        if (list != null) {
            files.addAll(Arrays.asList(list));
            // Files compare by pathname, and all entries share one folder, so this is reversed
            // name order: "b.jpg" comes before "a.jpg".
            Collections.sort(files, Collections.<File>reverseOrder());
        }
        tv_empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        // Redraws every cell, since the whole list was replaced.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opening edit mode starts with nothing selected; closing it keeps the selection for
     * deleteSelectedFiles.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        if (isEditMode) {
            selectedFiles.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes each file and then rereads the folder, so the grid shows what is really left: a file
     * that was not deleted is still listed, now unselected.
     */
    public void deleteSelectedFiles() {
        for (File file : selectedFiles) {
            file.delete();
        }
        selectedFiles.clear();
        loadFiles();
    }

    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {

        @NonNull
        @Override
        public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_file, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FileHolder holder, int position) {
            final File file = files.get(position);
            GlideUtil.loadImage(_mActivity, file.getAbsolutePath(), holder.iv_image, options_image);
            holder.tv_name.setText(file.getName());
            holder.iv_check.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // Set on every bind because holders are reused for other files, so the icon must
            // follow the current file's membership in selectedFiles.
            holder.iv_check.setImageResource(selectedFiles.contains(file) ? R.drawable.icon_share_check_s : R.drawable.icon_share_check_n);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEditMode) {
                        openFile(file);
                    } else {
                        // Toggles the selection: remove returns false only when the file was not
                        // selected, and then it is added; a second tap on the same file removes it
                        // again.
                        if (!selectedFiles.remove(file)) {
                            selectedFiles.add(file);
                        }
                        // Rebinds all cells so the changed check icon shows.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private static class FileHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        TextView tv_name;
        ImageView iv_check;

        FileHolder(View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_check = itemView.findViewById(R.id.iv_check);
        }
    }
}
