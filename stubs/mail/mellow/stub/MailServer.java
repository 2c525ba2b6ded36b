// Stand-in for the app's mail server smtp.163.com (port 25, STARTTLS, login mail_user), which can't be had here.
package mellow.stub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.smtp.server.Session;

/**
 * SMTP on loopback through subethasmtp: STARTTLS with the smtp.163.com certificate of
 * {@code stubs/mail/smtp.jks} is required before AUTH (PLAIN or LOGIN, user {@value #USER}, any
 * password) and before any mail; every mail received is kept in {@link #mails()}. The tests reach
 * it by name through {@code stubs/mail/hosts} and trust it through {@code stubs/mail/trust.jks}.
 */
public final class MailServer {
	public static final String HOST = "smtp.163.com";
	public static final String USER = "mail_user";
	private static final char[] PASSWORD = "changeit".toCharArray();

	/** One mail as the server received it. */
	public static final class Mail {
		public final String from;
		public final String to;
		/** The AUTH login, or null. */
		public final String login;
		/** Whether the session had switched to TLS (STARTTLS) before the mail came. */
		public final boolean tls;
		public final String subject;
		/** The text, its lines ended by \n. */
		public final String text;

		Mail(String from, String to, String login, boolean tls, String subject, String text) {
			this.from = from;
			this.to = to;
			this.login = login;
			this.tls = tls;
			this.subject = subject;
			this.text = text;
		}
	}

	private final SSLContext tls;
	private final List<Mail> mails = new CopyOnWriteArrayList<>();
	private SMTPServer server;

	/** Takes its certificate from stubs/mail/smtp.jks under the project's folder. */
	public MailServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("basedir", "."), "stubs", "mail", "smtp.jks"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
	}

	/** Listens on 127.0.0.1 at the port (the app's is 25). */
	public synchronized void start(int port) {
		stop();
		server = SMTPServer.port(port)
				.bindAddress(InetAddress.getLoopbackAddress())
				.hostName(HOST)
				.startTlsSocketFactory(tls)
				.requireTLS()
				.requireAuth()
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(MailServer::login))
				.messageHandler(this::arrived)
				.build();
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The mails received so far, oldest first. */
	public List<Mail> mails() {
		return new ArrayList<>(mails);
	}

	private static void login(String user, String password, MessageContext context) throws LoginFailedException {
		if (!USER.equals(user)) {
			throw new LoginFailedException("no such user: " + user);
		}
	}

	private void arrived(MessageContext context, String from, String to, byte[] data) throws RejectException {
		try {
			MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()),
					new ByteArrayInputStream(data));
			String login = context.getAuthenticationHandler()
					.map(handler -> handler.getIdentity()).map(Object::toString).orElse(null);
			boolean overTls = context instanceof Session && ((Session) context).isTLSStarted();
			// SMTP carries text lines ended by CRLF: give them back as the sender wrote them.
			String text = String.valueOf(message.getContent()).replace("\r\n", "\n");
			mails.add(new Mail(from, to, login, overTls, message.getSubject(), text));
		} catch (Exception e) {
			throw new RejectException(554, "unreadable message: " + e);
		}
	}
}
