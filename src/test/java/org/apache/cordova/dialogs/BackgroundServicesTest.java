/*
 * Tests BackgroundServices under Robolectric against an in-memory FakeFtpServer. setUp writes two
 * files into Documents/vprintftp, and launch() starts the service through MainActivity and polls
 * until it leaves the foreground. The upload test compares the server's bytes with what was
 * written and checks that the local folder is emptied. The offline, wrong-password and
 * missing-directory tests use assertNothingUploaded to check that the server got nothing and both
 * local files stay. The last two tests build the service directly.
 */
package org.apache.cordova.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.mellevia.VijendraPrintCustomer.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The FakeFtpServer on port 21 of this machine stands in for the print shop's FTP server.
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest
{
	static final byte[] TEXT = "print me\n".getBytes();
	/**
	 * A second, non-text payload, so the byte-for-byte comparison covers more than plain text.
	 */
	static final byte[] BINARY = { 0, -1, 13, 10, 26, 0x7f };

	FakeFtpServer server = new FakeFtpServer();
	/**
	 * The server's entire file system; tests read it and change it directly.
	 */
	UnixFakeFileSystem serverFiles = new UnixFakeFileSystem();
	File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "vprintftp");
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Only this empty directory exists on the server, so any file later found under it came
		// from the service.
		serverFiles.add(new DirectoryEntry("/vprintftp"));
		server.setFileSystem(serverFiles);
		server.start();
		// The folder must exist before write(), or FileOutputStream throws FileNotFoundException.
		dir.mkdirs();
		write("order.txt", TEXT);
		write("photo.jpg", BINARY);
	}

	@After
	public void tearDown()
	{
		// Stopping frees the port so the next test's server can start on it.
		server.stop();
	}

	// The app's start: MainActivity starts the service, which uploads and empties Documents/vprintftp.
	@Test
	public void start() throws Exception
	{
		server.addUserAccount(new UserAccount("ftp_user", "FTP_PASSWORD", "/"));
		BackgroundServices service = launch();
		assertArrayEquals(TEXT, uploaded("order.txt"));
		assertArrayEquals(BINARY, uploaded("photo.jpg"));
		assertEquals(0, dir.list().length);
		// The service must have entered the foreground with id 42 and left it again, the same
		// condition launch() waits for.
		assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void offlineUploadsNothing() throws Exception
	{
		server.addUserAccount(new UserAccount("ftp_user", "FTP_PASSWORD", "/"));
		// With no active network info, the service sees the device as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		assertNothingUploaded();
	}

	@Test
	public void refusedLoginUploadsNothing() throws Exception
	{
		// Any password other than the one start() succeeds with, so the login is refused.
		server.addUserAccount(new UserAccount("ftp_user", "another password", "/"));
		launch();
		assertNothingUploaded();
	}

	@Test
	public void refusedStoreKeepsFiles() throws Exception
	{
		server.addUserAccount(new UserAccount("ftp_user", "FTP_PASSWORD", "/"));
		// Login still succeeds, but storing into the deleted /vprintftp fails.
		serverFiles.delete("/vprintftp");
		launch();
		assertNothingUploaded();
	}

	@Test
	public void addNotificationOpensMainActivity()
	{
		// Called directly on a created service, with no sync involved.
		Robolectric.setupService(BackgroundServices.class).addNotification("Title", "Text");
		Notification notification = shadowOf(
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void destroyShowsToast()
	{
		// The service is never started, so only onDestroy's toast is checked.
		Robolectric.buildService(BackgroundServices.class).create().destroy();
		assertEquals("Service Destroyed", ShadowToast.getTextOfLatestToast());
	}

	// Launches MainActivity, then starts the service it asked for, as Android would, and waits, with the main
	// thread busy, for its first sync to end.
	BackgroundServices launch() throws Exception
	{
		// setup() runs onCreate, so MainActivity's startService call is recorded and can be read
		// back here.
		Intent started = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedService();
		assertEquals(BackgroundServices.class.getName(), started.getComponent().getClassName());
		BackgroundServices service = Robolectric.buildService(BackgroundServices.class, started).create().get();
		// Robolectric's create() does not call onStartCommand, so the test calls it here with
		// start id 1.
		service.onStartCommand(started, 0, 1);
		// At most 100 polls of 100 ms each, about 10 s. After a timeout the method still returns,
		// and the caller's asserts decide.
		for (int i = 0; i < 100 && !shadowOf(service).isForegroundStopped(); i++)
		{
			Thread.sleep(100);
		}
		return service;
	}

	void write(String name, byte[] bytes) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			out.write(bytes);
		}
	}

	byte[] uploaded(String name) throws Exception
	{
		return ((FileEntry) serverFiles.getEntry("/vprintftp/" + name)).createInputStream().readAllBytes();
	}

	void assertNothingUploaded()
	{
		assertTrue(serverFiles.listFiles("/vprintftp").isEmpty());
		// 2 is the number of files setUp wrote, so nothing was deleted locally.
		assertEquals(2, dir.list().length);
	}
}
