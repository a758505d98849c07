/*
 * Custom FrameLayout that shows the shared files from the remote control's file-share service as a
 * grid and lets the user browse, open, download, delete and inspect them. When attached it sets a
 * listener on the data source and asks for the listing asynchronously. The returned tree's root is
 * stored, and the view goes back to the directory it showed before if that directory is still
 * found, or else to the root. Changing directory passes the children to FileAdapter, which calls
 * back here for clicks, long clicks and icons. Downloads and deletes run as FileTask subclasses
 * whose results come back through the view's Handler. An optional OnFileActionListener can take
 * over opening URLs and files, and it is told of each directory change.
 */
package com.rentevio.smartclass.fss.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.fss.OnFileShareListener;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.jqkjnet.meeting.councillor.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 文件列表
 */

public class FileView extends FrameLayout {

    /**
     * Target cell width in pixels; the column count is the view width divided by this.
     */
    private int gridItemWidth;
    private OnFileActionListener fileActionListener;
    /**
     * Set only while App.getRemoteControl() returns non-null; downloads and deletes do nothing
     * while it is null.
     */
    private FileShareEventHander dataSource;
    private FileAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Root of the latest listing; canBack compares against it by reference.
     */
    private FileInfo rootDir;
    /**
     * Compared by reference in onChangeDirectory, so selecting the same object again does not
     * reload.
     */
    private FileInfo currentDirectory;

    public FileView(Context context) {
        this(context, null);
    }

    public FileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The dimension resources are defaults; XML attributes override them when present.
        int fileIconSize = context.getResources().getDimensionPixelSize(R.dimen.default_file_icon_size);
        this.gridItemWidth = context.getResources().getDimensionPixelSize(R.dimen.default_grid_item_width);

        if (attrs != null) {
            TypedArray typedArray = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.FileView, 0, 0);
            this.gridItemWidth = typedArray.getDimensionPixelSize(R.styleable.FileView_gridItemWidth, this.gridItemWidth);
            fileIconSize = typedArray.getDimensionPixelSize(R.styleable.FileView_fileIconSize, fileIconSize);
            // The TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }

        inflate(context, R.layout.core__file_view, this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Starts with one column; onLayout sets the real count once the width is known.
        this.layoutManager = new GridLayoutManager(getContext(), 1);
        this.layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new FileAdapter(this, fileIconSize);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && getWidth() > 0 && getHeight() > 0) {
            // 至少一列
            int n = Math.max(1, getWidth() / this.gridItemWidth);
            this.layoutManager.setSpanCount(n);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach sets the listener again and reloads the listing.
        onListFiles();
    }

    /**
     * 返回上一级目录
     * @return true 已处理完成
     */
    public boolean onBackPressed() {
        FileInfo current = this.currentDirectory;
        if (current != null) {
            // At the root the parent is null, so false tells the caller to handle back itself.
            FileInfo parent = current.getParent();
            if (parent != null) {
                onChangeDirectory(parent);
                return true; //事件已处理完成
            }
        }
        return false; //事件未处理完成
    }

    /**
     * 列表项点击回调
     *
     * @param itemView    列表项视图
     * @param info 列表项
     */
    protected void onItemClick(@NonNull View itemView, @NonNull final FileInfo info) {
        if (info.isDirectory()) { //目录
            onChangeDirectory(info);
        } else {  //文件
            // A file with a URL goes to the listener first; if it does not handle it, the file is
            // downloaded and opened.
            if (info.getUrl() != null && fileActionListener != null) {
                if (fileActionListener.onOpenUrl(itemView.getContext(), info.getUrl(), info.getType())) {
                    return; //已由回调处理
                }
            }
            downloadFile(info, true);
        }
    }

    /**
     * 列表项长按回调
     *
     * @param itemView 列表项视图
     * @param info     列表项
     */
    protected void onItemLongClick(@NonNull View itemView, @NonNull FileInfo info) {
        onShowMenu(itemView, info);
    }

    /**
     * 列出文件
     */
    protected void onListFiles() {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            // A new listener is set on every call, so a refresh goes through the same path as the
            // first load.
            this.dataSource = remoteControl.getFss();
            this.dataSource.setOnFileShareListener(new OnFileShareListener() {
                @Override
                public void onSharedFilesList(FileInfo root) {
                    FileView.this.rootDir = root;
                    //切换到上次的文件夹
                    FileInfo[] files = root.getChildren();
                    // To keep the user's place after a reload, the new tree is searched with
                    // equals for the old directory. The node found becomes current, so later
                    // reference checks use the latest tree. The root itself is not among the
                    // searched children, so a current root falls through to
                    // onChangeDirectory(root).
                    if (files != null && currentDirectory != null) {
                        FileInfo current = findFile(files, currentDirectory);
                        if (current != null) {
                            onChangeDirectory(current);
                            return;
                        }
                    }
                    onChangeDirectory(root);
                }
            });
        }

        if (this.dataSource != null) {
            // The request is sent even when the remote control is now missing but an earlier call
            // already set dataSource.
            this.dataSource.listFilesAsync();
        }
    }

    /**
     * 刷新当前目录
     */
    protected void onRefreshDirectory() {
        onListFiles();
    }

    public FileInfo getCurrentDirectory() {
        return this.currentDirectory;
    }

    /**
     * 是否能返回上一级目录
     *
     * @return true 不是根目录，可以返回
     */
    public boolean canBack() {
        // Both checks are needed, because the root is compared by reference and its parent may
        // also be null.
        return this.currentDirectory != null && this.currentDirectory != this.rootDir
                && this.currentDirectory.getParent() != null;
    }

    /**
     * 切换目录
     *
     * @param info 当前目录
     */
    protected void onChangeDirectory(@NonNull FileInfo info) {
        // If the object is the same as before, the grid is not reloaded and the listener is not
        // called.
        if (this.currentDirectory != info) {
            this.currentDirectory = info;
            FileInfo[] data = info.getChildren();
            // A directory with null children shows an empty grid instead of stale items.
            if (data != null)
                setData(Arrays.asList(data));
            else
                clearData();
            if (this.fileActionListener != null) {
                this.fileActionListener.onCurrentDirectoryChanged(info);
            }
        }
    }

    /**
     * 打开本地文件
     *
     * @param file 文件
     */
    private void openFile(@NonNull File file) {
        if (fileActionListener != null) {
            // The listener decides how to open the file; if it declines, the file is only logged.
            if (fileActionListener.onOpenFile(getContext(), file)) {
                return;
            }
        }
        Log.w(FileView.class.getSimpleName(), "未处理打开文件：" + file.getAbsolutePath());
    }

    private void onShowMenu(@NonNull View anchor, @NonNull final FileInfo info) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenuInflater().inflate(R.menu.core__menu_file_view, menu.getMenu());
        if (info.isDirectory()) {
            // Download is hidden for directories; delete is hidden unless this device owns the
            // file.
            menu.getMenu().findItem(R.id.download).setVisible(false);
        }
        if (!isMyFile(info)) {
            menu.getMenu().findItem(R.id.delete).setVisible(false);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (R.id.delete == id) {
                    deleteFile(info);
                    return true;
                }
                if (R.id.download == id) {
                    downloadFile(info, false);
                    return true;
                }
                if (R.id.detail == id) {
                    showDetail(info);
                    return true;
                }
                // Other ids are left unhandled by returning false.
                return false;
            }
        });
        menu.show();
    }

    /**
     * 绑定文件图标
     */
    protected void onBindFileIcon(@NonNull ImageView imageView, @NonNull FileInfo info) {
        // Directories get the folder icon whatever their type.
        if (info.isDirectory()) {
            imageView.setImageResource(R.mipmap.core__file_type_folder);
            return;
        }
        FileInfo.Type type = info.getType();
        if (type == FileInfo.Type.Image) {
            imageView.setImageResource(R.mipmap.core__file_type_image);
        } else if (type == FileInfo.Type.Video) {
            imageView.setImageResource(R.mipmap.core__file_type_video);
        } else if (type == FileInfo.Type.Audio) {
            imageView.setImageResource(R.mipmap.core__file_type_audio);
        } else if (type == FileInfo.Type.Document) {
            imageView.setImageResource(R.mipmap.core__file_type_document);
        } else
            imageView.setImageResource(R.mipmap.core__file_type_default);
    }

    /**
     * 过滤文件
     */
    public final void setFilterKeywords(String keyword){
        this.adapter.setFilter(keyword);
    }

    /**
     * 设置列表项
     *
     * @param data 列表项
     */
    public final void setData(@NonNull List<FileInfo> data) {
        this.adapter.setData(data);
    }

    /**
     * 清空列表项
     */
    public final void clearData() {
        this.adapter.clearData();
    }

    /**
     * 移除列表项
     *
     * @param item 列表项
     */
    public final void removeItem(FileInfo item) {
        this.adapter.removeItem(item);
    }

    /**
     * 刷新当前目录
     */
    public final void refresh() {
        onRefreshDirectory();
    }

    /**
     * 设置文件操作事件回调
     *
     * @param l 文件操作事件回调
     */
    public void setOnFileActionListener(OnFileActionListener l) {
        this.fileActionListener = l;
    }

    /**
     * 显示文件详情
     * @param info 列表项
     */
    private void showDetail(@NonNull FileInfo info) {
        String server = null;
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            server = remoteControl.getServerIp();
        }
        String format = getResources().getString(R.string.core__file_detail_info);
        // The format takes three arguments: the server address or empty text, the absolute path,
        // and the length as a string.
        String message = String.format(format, server != null ? server : "", info.getAbsolutePath(), String.valueOf(info.length()));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.core__file_action_detail)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 删除文件列表项
     * @param info 列表项
     */
    private void deleteFile(@NonNull final FileInfo info) {
        // getHandler returns null while the view is detached; then no task is started.
        Handler handler = getHandler();
        if (this.dataSource != null && handler != null) {
            // The handler-only constructor runs the delete with no progress dialog.
            FileTask task = new FileTask(handler) {
                @Override
                void start() {
                    // The task itself is passed as the state object that receives the operation's
                    // callbacks.
                    FileView.this.dataSource.removeFile(info, this);
                }

                @Override
                void cancel() {
                    // ignore
                }

                @Override
                public void onSuccess(FileShareEventHander handler, String result) {
                    super.onSuccess(handler, result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The entry leaves the grid only after success, on the handler's
                            // thread.
                            removeItem(info);
                        }
                    });
                }
            };
            task.start();
        }
    }

    /**
     * 下载文件列表项
     * @param info 列表项
     */
    private void downloadFile(@NonNull final FileInfo info, final boolean open) {
        Handler handler = getHandler();
        if (this.dataSource != null && handler != null) {
            // With a context, the download shows a progress dialog titled with the download
            // action.
            FileTask task = new FileTask(getContext(), handler, R.string.core__file_action_download) {
                @Override
                void start() {
                    FileView.this.dataSource.getFile(info, this);
                }

                @Override
                void cancel() {
                    // Cancelling the dialog cancels this task's session in the data source.
                    FileView.this.dataSource.cancel(getSession());
                }

                @Override
                public void onFail(FileShareEventHander handler, int errorCode) {
                    super.onFail(handler, errorCode);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Failure shows a toast, unless the context is already gone.
                            Context context = getContext();
                            if (context == null) return;
                            Toast.makeText(context, R.string.core__toast_download_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(FileShareEventHander handler, final String result) {
                    super.onSuccess(handler, result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = getContext();
                            if (context == null) return;
                            // A null result becomes the path "null", which is not a file, so it
                            // ends in the failure toast.
                            File file = new File(String.valueOf(result));
                            // When open is true a downloaded file is opened without a success
                            // toast; a menu download only shows the toast.
                            if (file.isFile() && open) {
                                openFile(file);
                            } else if (file.isFile()){
                                Toast.makeText(context, R.string.core__toast_download_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.core__toast_download_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            task.start();
        }
    }

    /**
     * 查找指定列表项是否在数组中
     *
     * @param files 目标列表项
     * @param info  列表项
     * @return 待查列表项
     */
    private static FileInfo findFile(@NonNull FileInfo[] files, @NonNull FileInfo info) {
        // Depth-first search in order; the first match is returned, even when it is a parent
        // directory and not a deeper node.
        for (FileInfo file : files) {
            if (file.equals(info)) {
                return file;
            }
            if (file.isDirectory() && file.getChildren() != null) {
                FileInfo found = findFile(file.getChildren(), info);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 是否本机文件
     * @return 是或否
     */
    static boolean isMyFile(@NonNull FileInfo info) {
        IRemoteControl rc = App.getRemoteControl();
        // Ownership means the owner id equals this device's client id; a null owner or missing
        // remote control counts as not owned.
        return rc != null && info.getOwnerId() != null && (info.getOwnerId().equals(rc.getClientDeviceId()));
    }

}
