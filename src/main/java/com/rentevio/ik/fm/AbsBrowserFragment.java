/*
 * Lists one directory at a time. Subclasses supply the root and the listing, while this class
 * loads the current directory on a background thread, posts the result to the main thread and
 * rebuilds one items list that the inner adapter shows. Clicks enter folders, go up through a
 * synthetic parent row or open files, and long clicks switch to multi-select. Both are first
 * offered to a host found as the parent fragment or the activity. A generation counter discards
 * stale loads, and the selection is kept by URI.
 */
package com.rentevio.ik.fm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件夹浏览：列出当前目录，点文件夹进入、点“上一级”返回，点文件交给宿主打开；
 * 长按进入多选模式。目录在工作线程上读取，结果回到主线程显示。
 * 参数 "root_path"（根目录）与 "only_select_file"（多选时只能选文件）。
 */
public abstract class AbsBrowserFragment extends Fragment {
    public static final String ARG_ROOT_PATH = "root_path";
    public static final String ARG_ONLY_SELECT_FILE = "only_select_file";

    public interface OnInterceptActionListener {
        /**
         * @return true 表示已打开
         */
        boolean onOpenUri(Uri uri);

        /**
         * @return true 表示宿主已处理长按，不再进入多选模式
         */
        boolean onShowContextMenu(View anchor, FileInfo info);
    }

    public interface OnWorkingModeChangedListener {
        void onSelectMode(AbsBrowserFragment fragment);

        void onBrowseMode(AbsBrowserFragment fragment);
    }

    /**
     * Rows of the current directory, with a parent row first unless at the root. onLoaded rebuilds
     * it whole, and the adapter and getSelectedItems read it.
     */
    private final List<FileInfo> items = new ArrayList<>();
    /**
     * Because selection is kept by URI, a row rebound after a reload still shows as checked while
     * its URI is still listed.
     */
    private final Set<Uri> selected = new HashSet<>();
    private Handler handler;
    private XFile root;
    private XFile current;
    private boolean onlySelectFile;
    private boolean selectMode;
    /**
     * Bumped by every load and by onDestroyView, and a result whose captured value no longer
     * matches is thrown away. For example, load A gets 1 and load B gets 2, so A's late result is
     * ignored.
     */
    private int generation;
    private TextView pathView;
    private TextView emptyView;
    private Adapter adapter;

    /**
     * 由参数 root_path 得到根目录。
     */
    protected abstract XFile createRoot(String rootPath);

    /**
     * 在工作线程上列出目录内容。
     */
    protected abstract List<XFile> listFiles(XFile dir) throws Exception;

    /**
     * 宿主不处理打开时，用来启动查看器的地址。
     */
    protected Uri getViewUri(Uri uri) {
        return uri;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Missing arguments fall back to an empty bundle, so the root defaults to "/" and
        // only_select_file to false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        onlySelectFile = args.getBoolean(ARG_ONLY_SELECT_FILE, false);
        // createRoot runs here, before any view exists, so subclasses can prepare state their
        // listing needs.
        root = createRoot(args.getString(ARG_ROOT_PATH, "/"));
        current = root;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_browser, container, false);
        pathView = view.findViewById(R.id.fm_path);
        emptyView = view.findViewById(R.id.fm_empty);
        RecyclerView list = view.findViewById(R.id.fm_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new Adapter();
        list.setAdapter(adapter);
        load();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Together with the null adapter, this makes any load still running return without
        // touching views.
        generation++;
        adapter = null;
        pathView = null;
        emptyView = null;
    }

    protected XFile getCurrent() {
        return current;
    }

    public void reload() {
        load();
    }

    /**
     * 进入或退出多选模式；退出时清空已选项。模式变化时通知宿主。
     */
    public void setMultiSelectMode(boolean enabled) {
        // The selection is cleared even when the mode does not change, so calling this with false
        // in browse mode still drops a stale selection.
        if (!enabled) {
            selected.clear();
        }
        if (selectMode != enabled) {
            selectMode = enabled;
            OnWorkingModeChangedListener listener = host(OnWorkingModeChangedListener.class);
            if (listener != null) {
                if (enabled) {
                    listener.onSelectMode(this);
                } else {
                    listener.onBrowseMode(this);
                }
            }
        }
        refresh();
    }

    /**
     * 当前目录中已选的条目，按列表顺序。
     */
    public List<XFile> getSelectedItems() {
        // Walks items rather than the set, so the result follows display order and leaves out the
        // parent row.
        List<XFile> list = new ArrayList<>();
        for (FileInfo info : items) {
            if (!info.isParent() && selected.contains(info.getUri())) {
                list.add(info.getFile());
            }
        }
        return list;
    }

    private void enter(XFile dir) {
        current = dir;
        // Cleared at once so nothing from the previous folder lingers while the new listing loads.
        selected.clear();
        load();
    }

    private void load() {
        // Pre-increment gives this load its own value, and dir is captured now so a later enter
        // cannot change which directory the result belongs to.
        final int gen = ++generation;
        final XFile dir = current;
        if (emptyView != null) {
            emptyView.setText(R.string.fm_loading);
            emptyView.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<XFile> files = null;
                Exception error = null;
                try {
                    // listFiles runs off the main thread, so implementations may block on disk or
                    // network. Exceptions are carried to the main thread instead of being thrown
                    // here.
                    files = listFiles(dir);
                } catch (Exception e) {
                    error = e;
                }
                final List<XFile> result = files;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(gen, dir, result, failure);
                    }
                });
            }
        }, "fm-list").start();
    }

    private void onLoaded(int gen, XFile dir, List<XFile> files, Exception error) {
        // Stale results, or results arriving with no view, are dropped before items is touched, so
        // an older directory never overwrites a newer one.
        if (gen != generation || adapter == null) {
            return;
        }
        items.clear();
        // The parent row is built from the directory's parent URI and marked as a directory, so
        // clicking it goes through enter like any folder.
        if (!samePath(dir, root)) {
            items.add(new FileInfo(new XFile(FileUtil.parentUri(dir.getUri()), true), true));
        }
        Set<Uri> present = new HashSet<>();
        if (files != null) {
            Collections.sort(files, new XFile.FileComparator());
            for (XFile file : files) {
                items.add(new FileInfo(file, false));
                present.add(file.getUri());
            }
        }
        // retainAll drops selections for entries that have gone, for example a file deleted
        // between reloads.
        selected.retainAll(present);
        pathView.setText(dir.getUri().getPath());
        if (error != null) {
            emptyView.setText(getString(R.string.fm_load_failed, FileManager.describe(error)));
        } else if (present.isEmpty()) {
            emptyView.setText(R.string.fm_empty);
        }
        emptyView.setVisibility(error != null || present.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private static boolean samePath(XFile a, XFile b) {
        return FileUtil.joinPath(a.getUri().getPath(), "").equals(FileUtil.joinPath(b.getUri().getPath(), ""));
    }

    private boolean selectable(FileInfo info) {
        // The parent row is never selectable, and with onlySelectFile folders aren't either, so a
        // folder clicked in select mode is entered rather than toggled.
        return !info.isParent() && !(onlySelectFile && info.isDirectory());
    }

    private void onItemClick(FileInfo info) {
        if (selectMode && selectable(info)) {
            // remove returns false when the URI is absent, so one call toggles: an unchecked row
            // is added and a checked one removed.
            if (!selected.remove(info.getUri())) {
                selected.add(info.getUri());
            }
            // 最后一项取消选择即回到浏览模式
            if (selected.isEmpty()) {
                setMultiSelectMode(false);
            } else {
                refresh();
            }
        } else if (info.isDirectory()) {
            enter(info.getFile());
        } else {
            open(info.getUri());
        }
    }

    private boolean onItemLongClick(View view, FileInfo info) {
        // Returns false in select mode or on a row that cannot be selected, leaving the long click
        // unconsumed.
        if (selectMode || !selectable(info)) {
            return false;
        }
        OnInterceptActionListener listener = host(OnInterceptActionListener.class);
        if (listener != null && listener.onShowContextMenu(view, info)) {
            return true;
        }
        // The pressed row is selected before the mode switch, so the first refresh already shows
        // it checked, and clicking it again empties the selection and leaves select mode.
        selected.add(info.getUri());
        setMultiSelectMode(true);
        return true;
    }

    private void open(Uri uri) {
        OnInterceptActionListener listener = host(OnInterceptActionListener.class);
        if (listener != null && listener.onOpenUri(uri)) {
            return;
        }
        try {
            // Without a host that opens it, an ACTION_VIEW intent goes to getViewUri, which
            // subclasses may rewrite. A missing handler or denied access shows a toast instead of
            // crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, getViewUri(uri)));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(getContext(), R.string.fm_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private <T> T host(Class<T> type) {
        // The parent fragment comes first. If neither it nor the activity implements the type,
        // null is returned and callers fall back to their own behaviour.
        if (type.isInstance(getParentFragment())) {
            return type.cast(getParentFragment());
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView info;
        final CheckBox check;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.fm_icon);
            name = view.findViewById(R.id.fm_name);
            info = view.findViewById(R.id.fm_info);
            check = view.findViewById(R.id.fm_check);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final FileInfo item = items.get(position);
            XFile file = item.getFile();
            if (item.isDirectory()) {
                holder.icon.setImageResource(R.mipmap.core__file_type_folder);
            } else {
                holder.icon.setImageResource(FileUtil.getMIMETypeIcon(FileUtil.getFileSuffix(file.getName())));
            }
            holder.name.setText(item.isParent() ? getString(R.string.fm_parent) : file.getName());
            // A lastModified of zero or less leaves the date blank. Files also get their formatted
            // size, then two spaces, then the date.
            String info = file.lastModified() > 0 ? dateFormat.format(new Date(file.lastModified())) : "";
            if (!item.isDirectory()) {
                info = Formatter.formatFileSize(holder.itemView.getContext(), file.getSize()) + "  " + info;
            }
            holder.info.setText(item.isParent() ? file.getUri().getPath() : info);
            holder.check.setVisibility(selectMode && selectable(item) ? View.VISIBLE : View.GONE);
            holder.check.setChecked(selected.contains(item.getUri()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(v, item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
