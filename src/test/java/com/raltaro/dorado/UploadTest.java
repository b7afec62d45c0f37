/*
 * Runs Upload against in-process FTP (Apache FtpServer) and SFTP (Apache SSHD) servers on
 * loopback, both rooted at a temporary home whose upload folder is the target. upload() enters the
 * settings through the dialog as a user would and then chooses Upload. The tests wait for the
 * completion or error toast and then inspect the folder. Only record A is ticked, so exactly one
 * record must arrive.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Menu Upload against real FTP and SFTP servers on 127.0.0.1, the code's ports 21 and 22. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private File upload;
    private Main main;
    private FtpServer ftpServer;
    private SshServer sshServer;

    @Before
    public void setUp() throws Exception {
        // The settings path /upload resolves to this folder under the home root on both servers.
        upload = home.newFolder("upload");
        main = App.launch().get();
        main.readRecord("X,A,S1");
        main.readRecord("X,B,S2");
    }

    @After
    public void tearDown() throws Exception {
        if (ftpServer != null) ftpServer.stop();
        if (sshServer != null) sshServer.stop(true);
    }

    private void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("dorado");
        user.setPassword("secret");
        user.setHomeDirectory(home.getRoot().getPath());
        // Write permission lets the user store files; without it the server would refuse the
        // upload.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    private void startSftp() throws Exception {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(22);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the configured user name and password, which the wrong-password test relies
        // on.
        sshServer.setPasswordAuthenticator((user, password, session) -> "dorado".equals(user) && "secret".equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The SFTP root is the same home, so /upload is the same folder as over FTP.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(home.getRoot().toPath()));
        sshServer.start();
    }

    private void tickA() throws Exception {
        // Row 1 is A, since B was read after it.
        App.row(main, 1).findViewById(R.id.checkbox).performClick();
    }

    /** Settings as the user enters them, then menu Upload. */
    private void upload(boolean sftp, String password) throws Exception {
        App.choose(main, R.id.action_settings);
        App.type(R.id.ftp_server, "127.0.0.1");
        App.type(R.id.ftp_user, "dorado");
        App.type(R.id.ftp_pass, password);
        App.type(R.id.ftp_path, "/upload");
        App.dialog().findViewById(sftp ? R.id.sftp_option : R.id.ftp_option).performClick();
        App.click(AlertDialog.BUTTON_POSITIVE);
        // Clears the toasts left by saving, so the wait below sees only the upload's result.
        ShadowToast.reset();
        App.choose(main, R.id.action_upload);
    }

    private void assertUploadedA() throws Exception {
        App.waitFor(() -> main.getString(R.string.ftp_completed).equals(ShadowToast.getTextOfLatestToast()));
        File[] zips = upload.listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches("Handheld_Data_\\d+\\.zip"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            String xml = new String(zip.getInputStream(zip.getEntry("Handheld_Data.xml")).readAllBytes());
            // One RECORD element, holding A's barcode.
            assertEquals(1, xml.split("<RECORD>").length - 1);
            assertTrue(xml, xml.contains("<BARCODE>A</BARCODE>"));
        }
    }

    @Test
    public void ftpUploadStoresTheTickedRecords() throws Exception {
        startFtp();
        tickA();
        upload(false, "secret");
        assertUploadedA();
    }

    @Test
    public void sftpUploadStoresTheTickedRecords() throws Exception {
        startSftp();
        tickA();
        upload(true, "secret");
        assertUploadedA();
    }

    @Test
    public void wrongPasswordGivesTheErrorAndStoresNothing() throws Exception {
        startFtp();
        startSftp();
        tickA();
        // FTP and then SFTP with a wrong password: each must end with the error toast and leave
        // the upload folder empty. The settings are re-entered in each round.
        for (boolean sftp : new boolean[] {false, true}) {
            upload(sftp, "wrong");
            App.waitFor(() -> main.getString(R.string.ftp_error).equals(ShadowToast.getTextOfLatestToast()));
            // An existing empty folder lists as an empty array, which equals new File[0].
            assertArrayEquals(new File[0], upload.listFiles());
        }
    }
}
