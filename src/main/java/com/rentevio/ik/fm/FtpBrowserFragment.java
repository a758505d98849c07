/*
 * Browses an FTP tree: the root URI is built from the configured FTP server plus the requested
 * root path, each directory listing opens its own connection, and files are opened through an HTTP
 * address that mirrors the FTP paths.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import com.rentevio.smartclass.student.R;

import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.util.List;

/**
 * 浏览 FTP 服务器（Apache Commons Net）；服务器地址由 FileViewer.configure 给出。
 */
public class FtpBrowserFragment extends AbsBrowserFragment {
    private String ftpServer;
    private String httpServer;

    public FtpBrowserFragment() {
    }

    void setServers(String ftpServer, String httpServer) {
        this.ftpServer = ftpServer;
        this.httpServer = httpServer;
    }

    @Override
    protected XFile createRoot(String rootPath) {
        Uri server = Uri.parse(ftpServer != null ? ftpServer : "ftp:///");
        return new XFile(server.buildUpon().path(FileUtil.joinPath(server.getPath(), rootPath)).build(), true);
    }

    @Override
    protected List<XFile> listFiles(XFile dir) throws IOException {
        if (ftpServer == null) {
            throw new IOException(getString(R.string.fm_no_server));
        }
        FTPClient ftp = FileManager.connect(dir.getUri());
        try {
            return FileManager.listFtp(ftp, dir.getUri());
        } finally {
            FileManager.disconnect(ftp);
        }
    }

    /**
     * 同一路径（保持编码）在 HTTP 服务器上的地址（去掉服务器地址末尾的一个斜杠）。
     */
    @Override
    protected Uri getViewUri(Uri uri) {
        if (httpServer == null) {
            return uri;
        }
        String base = httpServer.endsWith("/") ? httpServer.substring(0, httpServer.length() - 1) : httpServer;
        return Uri.parse(base + uri.getEncodedPath());
    }
}
