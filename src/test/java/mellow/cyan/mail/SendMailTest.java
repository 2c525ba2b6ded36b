package mellow.cyan.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mellow.cyan.tools.CrashCollector;
import mellow.stub.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Crash reports and feedback go as mail to smtp.163.com:25, which the hosts file and trust store of
 * surefire's argLine turn into the stand-in {@link MailServer} on loopback. JavaMail's default
 * session is made once per JVM by the first send; every send here uses the same settings, and the
 * stand-in is started afresh for each test, so that cached session stays valid.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
	private static final String LABEL = "视频商城";

	private Application app;
	private MailServer server;
	private File crashDir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setLine1Number("13800138000");
		shadowOf(phone).setDeviceId("860000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		crashDir = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/crash");
		server = new MailServer();
		server.start(25);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Job 1: a crash leaves its stack trace in a file, which one STARTTLS mail delivers. */
	@Test
	public void crashIsSavedThenMailedAndTheFolderRemoved() throws Exception {
		crash("boom in the crash test");
		File[] files = crashDir.listFiles();
		assertEquals(1, files.length);
		String saved = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("java.lang.IllegalStateException: boom in the crash test"));
		assertTrue(saved, saved.contains("at mellow.cyan.mail.SendMailTest"));

		new SendMail(app).sendException();

		assertEquals(1, server.mails().size());
		MailServer.Mail mail = server.mails().get(0);
		assertTrue("STARTTLS", mail.tls);
		assertEquals("mail_user", mail.login);
		assertEquals("Exception_Android_" + LABEL, mail.subject);
		assertTrue(mail.text, mail.text.contains("软件包名:cn.syvemex.qianbian\n"));
		assertTrue(mail.text, mail.text.contains("软件版本:1.0\n"));
		assertTrue(mail.text, mail.text.contains("电话号码:13800138000\n"));
		assertTrue(mail.text, mail.text.contains("手机串号:860000000000001\n"));
		assertTrue(mail.text, mail.text.contains("/" + files[0].getName() + "\n" + saved));
		assertFalse(crashDir.exists());
	}

	/** Job 1's error paths: no crash file sends nothing; a failed send keeps the files. */
	@Test
	public void crashReportSendsNothingWithoutFilesAndKeepsThemWhenTheSendFails() throws Exception {
		new SendMail(app).sendException();
		assertEquals(0, server.mails().size());

		crash("boom while the server is down");
		server.stop();
		new SendMail(app).sendException();
		assertEquals(1, crashDir.listFiles().length);
		assertEquals(0, server.mails().size());
	}

	/** Job 2: feedback reaches the server with its sender and text. */
	@Test
	public void feedbackIsMailed() {
		assertTrue(new SendMail(app).sendFeed("播放时没有声音", "user@mail.example"));

		assertEquals(1, server.mails().size());
		MailServer.Mail mail = server.mails().get(0);
		assertTrue("STARTTLS", mail.tls);
		assertEquals("FeedBack_Android_" + LABEL, mail.subject);
		assertTrue(mail.text, mail.text.contains("联系人:user@mail.example\n"));
		assertTrue(mail.text, mail.text.contains("正文:播放时没有声音\n"));
	}

	/** Lets an exception escape a new thread with CrashCollector installed, then restores the handler. */
	private void crash(String message) throws InterruptedException {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		CrashCollector.getInstance().init(app);
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(message);
			}, "crasher");
			thread.start();
			thread.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
