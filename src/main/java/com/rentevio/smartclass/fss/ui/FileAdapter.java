/*
 * Backs the file grid's RecyclerView with two lists: data holds every entry of the current
 * directory, and result holds the entries whose names contain the filter keyword. Positions and
 * counts always refer to result. setData copies the new list and reapplies the last keyword, so an
 * active filter survives a directory change. Each item view carries its position as a tag, and the
 * shared click listeners read it back and check it against result before passing the entry to the
 * owning FileView, which also picks the icons.
 */
package com.rentevio.smartclass.fss.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.smartclass.fss.FileInfo;
import com.jqkjnet.meeting.councillor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表
 */
final class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Held weakly so the adapter does not keep the view alive; every callback checks for null and
     * does nothing once the view is gone.
     */
    private WeakReference<FileView> wFileView;
    /**
     * Filtered entries actually shown; getItemCount, binding and clicks all index into this list.
     */
    private final List<FileInfo> result;
    private final List<FileInfo> data;
    /**
     * Pixel width and height forced on each item icon; zero or less keeps the size from the
     * layout.
     */
    private final int iconSize;
    /**
     * Last keyword, kept so setData can reapply it; null or empty means no filter.
     */
    private String keyword;

    private FileView getFileView() {
        return wFileView != null ? wFileView.get() : null;
    }

    FileAdapter(@NonNull FileView fileView, int iconSize) {
        this.wFileView = new WeakReference<>(fileView);
        this.result = new ArrayList<>();
        this.data = new ArrayList<>();
        this.iconSize = iconSize;
    }

    //模糊匹配
    void setFilter(String keyword) {
        this.keyword = keyword;
        // Case-sensitive substring match: keyword "doc" keeps "mydoc.pdf" but drops "Doc.txt".
        if(keyword != null && keyword.length() > 0) {
            result.clear();
            for (FileInfo item : data) {
                if (item.getName().contains(keyword))
                    result.add(item);
            }
        } else {
            result.clear();
            result.addAll(data);
        }
        // A full refresh is used because filtering can shift any position.
        notifyDataSetChanged();
    }

    void setData(@NonNull List<FileInfo> data) {
        this.data.clear();
        // Entries are copied into the adapter's own list, so later changes to the caller's list do
        // not reach it.
        this.data.addAll(data);
        setFilter(keyword);
    }

    void clearData() {
        this.data.clear();
        this.result.clear();
        notifyDataSetChanged();
    }

    void removeItem(FileInfo item) {
        data.remove(item);
        // The list is refreshed only when the removed entry was visible; a filtered-out entry
        // changes no positions.
        if (result.remove(item)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Integer) {
            int position = (int) v.getTag();
            // The tag may be stale if result shrank before the view was rebound, so out-of-range
            // positions are ignored.
            if (position < 0 || position >= result.size()) return;
            FileView fileView = getFileView();
            if (fileView != null) {
                fileView.onItemClick(v, result.get(position));
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() instanceof Integer) {
            int position = (int) v.getTag();
            if (position < 0 || position >= result.size()) return false;
            FileView fileView = getFileView();
            if (fileView != null)
                fileView.onItemLongClick(v, result.get(position));
            // The long click is consumed for any valid position, even if the view is already gone.
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.result.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = View.inflate(parent.getContext(), R.layout.core__file_view_grid_item, null);
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
        ViewHolder holder = new ViewHolder(convertView);
        // A non-positive iconSize leaves the icon size from the layout unchanged.
        if (this.iconSize > 0) {
            ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
            lp.width = this.iconSize;
            lp.height = this.iconSize;
            holder.icon.setLayoutParams(lp);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileInfo item = this.result.get(position);
        // This tag is the position that onClick and onLongClick read back.
        holder.itemView.setTag(position);
        holder.name.setText(item.getName());
        FileView fileView = getFileView();
        // If the view is gone, a recycled holder keeps its previous icon.
        if (fileView != null)
            fileView.onBindFileIcon(holder.icon, item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
        }
    }

}
