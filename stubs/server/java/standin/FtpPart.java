/*
 * FTP part of the teacher's stand-in: the teacher's shared folder (the one FilesPart serves over
 * HTTP, where the app opens its files), served read-only to anonymous users by Apache FtpServer on
 * the host and port of the ftpUrl that server-info sends (default ftp://$HOST:2121/).
 */
package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public final class FtpPart {
    public final File folder;
    public final int port;
    private final FtpServer ftp;

    private FtpPart(TeacherServer s, File folder) throws IOException {
        this.folder = folder;
        URI url = URI.create(s.ftpUrl.replace("$HOST", s.host));
        port = url.getPort() > 0 ? url.getPort() : 21;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(s.host);
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        // anonymous may read only: the user has no write permission
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(folder.getAbsolutePath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        ftp = factory.createServer();
        try {
            factory.getUserManager().save(anonymous);
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        System.out.println("ftp share " + folder + " on " + s.host + ":" + port);
    }

    public static FtpPart install(TeacherServer s, File folder) throws IOException {
        return new FtpPart(s, folder);
    }

    public void stop() {
        ftp.stop();
    }
}
