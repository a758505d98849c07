package com.rentevio.ik.fm;

/**
 * 给文件浏览器配置服务器。
 */
public final class FileViewer {
    private FileViewer() {
    }

    /**
     * @param ftpServer  ftp://[user:pass@]host:port/path，null 表示未连接
     * @param httpServer 以 HTTP 提供同一目录树的地址，用来打开文件
     */
    public static void configure(FtpBrowserFragment fragment, String ftpServer, String httpServer) {
        fragment.setServers(ftpServer, httpServer);
    }
}
