/*
 * Hosts one of three file browsers in a single container, switched by tabs: a local snapshot
 * folder, a local download folder and a remote device's FTP tree. Dialog buttons, the floating
 * button and menu items find the current browser again by its fragment tag and act on it. The
 * floating button appears only in selection mode. Its tag, set when an item's context menu is
 * requested, decides whether a click deletes local files or downloads remote ones. Deletions first
 * pass a confirmation dialog, whose request code tells onPositiveButtonClicked what to remove.
 */
package com.rentevio.smartclass.student;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.Config;
import com.rentevio.ik.fm.AbsBrowserFragment;
import com.rentevio.ik.fm.FileInfo;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.ik.fm.FtpBrowserFragment;
import com.rentevio.ik.fm.Task;
import com.rentevio.ik.fm.TaskDialogFragment;
import com.rentevio.ik.fm.XFile;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends BaseActivity implements AbsBrowserFragment.OnInterceptActionListener, AbsBrowserFragment.OnWorkingModeChangedListener, TaskDialogFragment.OnTaskStateListener, IPositiveButtonDialogListener, INegativeButtonDialogListener {
    /**
     * Tag of the browser fragment in the container; replace() keeps only one under it, and every
     * lookup in this activity depends on this tag.
     */
    private static final String TAG_CONTENT = "content";
    /**
     * Request codes of the confirmation dialogs; onPositiveButtonClicked treats
     * REQUEST_CODE_DELETE_SELECTED as "delete the selection" and any other code as clearing the
     * current directory.
     */
    private static final int REQUEST_CODE_DELETE_ALL = 1;
    private static final int REQUEST_CODE_DELETE_SELECTED = 2;
    /**
     * Read by onPrepareOptionsMenu to show the clear item. It is true only while a local browser
     * is in browse mode, and is set by showContent, onSelectMode and onBrowseMode, each followed
     * by invalidateOptionsMenu.
     */
    private boolean clearActionEnabled;
    private FloatingActionButton fab;

    public FileBrowser() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_file_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a missing tag into "null", so before any context menu has
                // set the tag a click matches no case and does nothing.
                String tag = String.valueOf(v.getTag());
                switch (tag) {
                    case "delete":
                        deleteFiles();
                        break;
                    case "download":
                        downloadFiles();
                        break;
                }
            }
        });
        // The tabs choose among the three contents, in showContent's order.
        TabLayout tabs = findViewById(R.id.tabs);
        // Tab 1 is selected before the listener is attached, so this selection triggers no
        // callback; the explicit showContent(1) below loads the matching content.
        tabs.getTabAt(1).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showContent(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showContent(1);
    }

    /**
     * Index 0 browses the drawing snapshot folder and 1 the download folder. Index 2 browses the
     * remote FTP root, configured with the remote FTP and HTTP servers, which are null when App
     * has no remote control. Any other index leaves fragment null and changes nothing.
     */
    private void showContent(int index) {
        Bundle args = new Bundle();
        args.putBoolean(AbsBrowserFragment.ARG_ONLY_SELECT_FILE, false);

        AbsBrowserFragment fragment = null;
        switch (index) {
            case 0:
                args.putString(AbsBrowserFragment.ARG_ROOT_PATH, FileManager.DIR_DRAWING_SNAPSHOT.getAbsolutePath());
                fragment = new FileBrowserFragment();
                break;
            case 1:
                args.putString(AbsBrowserFragment.ARG_ROOT_PATH, FileManager.DIR_DOWNLOAD.getAbsolutePath());
                fragment = new FileBrowserFragment();
                break;
            case 2:
                args.putString(AbsBrowserFragment.ARG_ROOT_PATH, "/");
                fragment = new FtpBrowserFragment();
                FileViewer.configure((FtpBrowserFragment) fragment, getFtpServer(), getHttpServer());
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG_CONTENT).commit();
            // A fresh browser starts hidden for the floating button; onSelectMode shows it again.
            fab.setVisibility(View.GONE);
            // Clearing applies only to local folders, so the item is hidden for the FTP browser.
            clearActionEnabled = (fragment instanceof FileBrowserFragment);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.student_menu_filebrowser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh stays hidden on every tab; if it is selected anyway, onOptionsItemSelected
        // consumes it without action.
        menu.findItem(R.id.action_refresh).setVisible(false);
        MenuItem clear = menu.findItem(R.id.action_clear);
        clear.setVisible(clearActionEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            return true;
        } else if (id == R.id.action_clear) {
            deleteAllFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Cancelling either confirmation leaves selection mode on a local browser; the request
        // code is not checked.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (fragment != null && fragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) fragment).setMultiSelectMode(false);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (fragment != null && fragment instanceof FileBrowserFragment) {
            FileBrowserFragment frag = (FileBrowserFragment) fragment;
            // Each selected entry is deleted by the path of its URI and selection mode ends. Any
            // other code, which the clear action uses, passes the directory currently shown to
            // FileUtil.deleteFile.
            if (REQUEST_CODE_DELETE_SELECTED == requestCode) {
                List<XFile> sources = frag.getSelectedItems();
                for (XFile source : sources) {
                    FileUtil.deleteFile(new File(source.getUri().getPath()));
                }
                frag.setMultiSelectMode(false);
            } else {
                String path = frag.getCurrentDirectory();
                FileUtil.deleteFile(new File(path));
            }
            // Reload so the listing reflects what was removed.
            frag.reload();
        }
    }

    /**
     * Only asks for confirmation; the clear happens in onPositiveButtonClicked once OK returns
     * REQUEST_CODE_DELETE_ALL.
     */
    private void deleteAllFiles() {
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.delete_all_files)
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setRequestCode(REQUEST_CODE_DELETE_ALL)
                .show();
    }

    /**
     * Only asks for confirmation; the selected items are deleted in onPositiveButtonClicked once
     * OK returns REQUEST_CODE_DELETE_SELECTED.
     */
    private void deleteFiles() {
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.delete_selected_files)
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setRequestCode(REQUEST_CODE_DELETE_SELECTED)
                .show();
    }

    /**
     * Acts only while the FTP browser is shown. The library FileManager copies the sorted
     * selection into the local download directory and returns a task id. A positive id opens a
     * task dialog, and this activity implements its state callbacks.
     */
    private void downloadFiles() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        if (fragment != null && fragment instanceof FtpBrowserFragment) {
            FtpBrowserFragment frag = (FtpBrowserFragment) fragment;
            List<XFile> sources = frag.getSelectedItems();
            Uri uri = getDownloadDirectory();
            if (sources != null && sources.size() > 0 && uri != null) {
                Collections.sort(sources, new XFile.FileComparator());
                long taskId = com.rentevio.ik.fm.FileManager.getInstance().downloadFiles(sources, new XFile(uri, true));
                if (taskId > 0) {
                    TaskDialogFragment.createBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(REQUEST_CODE_DELETE_SELECTED)
                            .setTag("download_task")
                            .show();
                }
            }
            // Selection mode ends even when nothing was selected or the download directory could
            // not be made.
            frag.setMultiSelectMode(false);
        }
    }

    /**
     * Returns a file URI for "Download" under the app files directory, creating it when needed, or
     * null if it is absent and mkdirs fails.
     */
    private Uri getDownloadDirectory() {
        File dir = new File(Config.getAppFilesDir(), "Download");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return Uri.fromFile(dir);
    }

    /**
     * Null when App has no remote control; showContent passes the value on unchecked.
     */
    private String getFtpServer() {
        IRemoteControl remoteControl = App.getRemoteControl();
        return remoteControl != null ? remoteControl.getRemoteDeviceFtpServer() : null;
    }

    /**
     * Null when App has no remote control; onOpenUri then opens ftp URIs unchanged.
     */
    private String getHttpServer() {
        IRemoteControl remoteControl = App.getRemoteControl();
        return remoteControl != null ? remoteControl.getRemoteDeviceHttpServer() : null;
    }

    /**
     * This screen starts only downloads, so the upload callbacks have nothing to do.
     */
    @Override
    public void onUploadSuccess(Task task) {

    }

    @Override
    public void onUploadCanceled(Task task) {

    }

    @Override
    public void onDownloadSuccess(Task task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__download_successful, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadCanceled(Task task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__download_canceled, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOpenUri(Uri uri) {
        if ("ftp".equals(uri.getScheme())) {
            String server = getHttpServer();
            if (server != null) {
                if (server.endsWith("/")) {
                    uri = Uri.parse(server.substring(0, server.length() - 1) + uri.getEncodedPath());
                } else {
                    uri = Uri.parse(server + uri.getEncodedPath());
                }
            }
        }
        FileManager.openUri(this, uri);
        return true;
    }

    /**
     * Used only to set the floating button's action from the item's scheme; returning false leaves
     * the action itself unclaimed.
     */
    @Override
    public boolean onShowContextMenu(View anchor, FileInfo info) {
        if ("ftp".equals(info.getUri().getScheme())) {
            fab.setImageResource(R.mipmap.rentevio__ic_download);
            fab.setTag("download");
        } else {
            fab.setImageResource(R.mipmap.rentevio__ic_clear);
            fab.setTag("delete");
        }
        return false;
    }

    /**
     * Selection mode shows the floating button and hides clear, since deletion then goes through
     * the button.
     */
    @Override
    public void onSelectMode(AbsBrowserFragment fragment) {
        fab.setVisibility(View.VISIBLE);
        clearActionEnabled = false;
        invalidateOptionsMenu();
    }

    /**
     * Back in browse mode the button hides, and clear returns only for a local browser.
     */
    @Override
    public void onBrowseMode(AbsBrowserFragment fragment) {
        fab.setVisibility(View.GONE);
        clearActionEnabled = (fragment instanceof FileBrowserFragment);
        invalidateOptionsMenu();
    }

    /**
     * Local browser that hides dot-files and any directory holding a .nomedia file, with favorites
     * turned off.
     */
    public static class FileBrowserFragment extends com.rentevio.ik.fm.FileBrowserFragment {
        private static final String nomedia = ".nomedia";

        @Override
        protected FileFilter createFileFilter(String root) {
            return new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !isInvisibleFile(pathname);
                }
            };
        }

        @Override
        protected boolean enableFavorites() {
            return false;
        }

        /**
         * A directory counts as hidden when it contains .nomedia, and any entry whose name starts
         * with "." is hidden too, e.g. ".thumbnails".
         */
        private boolean isInvisibleFile(File file) {
            if (file.isDirectory() && (new File(file, nomedia)).exists()) {
                return true;
            }
            return file.getName().startsWith(".");
        }
    }
}
