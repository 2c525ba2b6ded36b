/*
 * Builds and sends one email per call through JavaMail, using the fields of a MailBean. STARTTLS
 * settings are added to the bean's Properties, and an optional VerifyAccount supplies credentials.
 * A Session made from both produces a MimeMessage, which Transport.send delivers while the caller
 * waits. The text and HTML variants differ only in how the body is set; both log any
 * MessagingException and return false instead of throwing. Constructing an instance also replaces
 * the process-wide StrictMode policies.
 */
package mellow.cyan.mail;

import android.os.Build;
import android.os.StrictMode;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import mellow.cyan.tools.LogSwitch;

public class MailSender {
	// 追踪调试用
	private final String TAG = getClass().getSimpleName();

	/**
	 * Each construction resets the thread and VM StrictMode policies for the whole process; the VM
	 * policy kills the process when a leaked SQLite object is detected.
	 */
	public MailSender() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {// API LEVEL 9及以上
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads().detectDiskWrites().detectNetwork()
							.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyDeath().build());
		}
	}

	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailBean
	 *            待发送的邮件的信息
	 */
	public boolean sendTextMail(MailBean mailBean) {
		// Stays true unless the catch block below runs, so true means Transport.send returned
		// without an exception.
		boolean result = true;
		// 用于验证用户的身份
		VerifyAccount verify = null;
		// 邮件会话属性
		Properties pro = mailBean.getProperties();
		// Must run before the Session is created, because the session reads its SMTP settings from
		// these properties.
		requireStartTls(pro);
		// 如果邮件服务器需要验证
		if (mailBean.isValidate()) {
			// When validation is off, verify stays null and the session is built without an
			// authenticator.
			verify = new VerifyAccount(mailBean.getUserName(),
					mailBean.getUserPwd());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getDefaultInstance(pro, verify);
		// Address parsing, header setting and sending all throw MessagingException subtypes, so
		// any of those failures ends in the catch block and gives false.
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			Address from = new InternetAddress(mailBean.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.setFrom(from);
			// 创建邮件的接受者地址,并设置到邮件消息中
			Address to = new InternetAddress(mailBean.getToAddress());
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.setSubject(mailBean.getMailTheme());
			// 设置邮件消息发送的时间
			mailMessage.setSentDate(new Date());
			// 设置邮件消息的主要内容
			String mailContent = mailBean.getMailContent();
			// setText stores the body as plain text, unlike the HTML variant below.
			mailMessage.setText(mailContent);
			// 发送邮件
			Transport.send(mailMessage);
		} catch (MessagingException ex) {
			LogSwitch.e(TAG, "sendTextMail",
					"MessagingException", ex);
			result = false;
		}
		return result;
	}

	/**
	 * 以HTML格式发送邮件
	 * 
	 * @param mailBean
	 *            待发送的邮件信息
	 */
	public boolean sendHtmlMail(MailBean mailBean) {
		boolean result = true;
		// 用于验证用户的身份
		VerifyAccount verify = null;
		// 邮件会话属性
		Properties pro = mailBean.getProperties();
		requireStartTls(pro);
		// 如果需要身份认证,则创建一个密码验证器
		if (mailBean.isValidate()) {
			verify = new VerifyAccount(mailBean.getUserName(),
					mailBean.getUserPwd());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getDefaultInstance(pro, verify);
		try {
			// 根据session创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			// 创建邮件发送者地址
			Address from = new InternetAddress(mailBean.getFromAddress());
			// 设置邮件消息的发送者
			mailMessage.setFrom(from);
			// 创建邮件的接收者地址,并设置到邮件信息中
			Address to = new InternetAddress(mailBean.getToAddress());
			// Message.RecipientType.TO属性表示接受者的类型为TO(也可以抄送和密送)
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			// 设置邮件消息的主题
			mailMessage.setSubject(mailBean.getMailTheme());
			// 设置邮件消息发送的时间
			mailMessage.setSentDate(new Date());
			// MimeMultipart类是一个容器类,包含MimeBodyPart类型的对象
			Multipart mainPart = new MimeMultipart();
			// 创建一个包含HTML内容的MimeBodyPart
			BodyPart html = new MimeBodyPart();
			// 设置HTML内容
			String mailContent = mailBean.getMailContent();
			// The explicit utf-8 charset keeps non-ASCII HTML content readable by the receiving
			// client.
			html.setContent(mailContent, "text/html; charset=utf-8");
			// The multipart holds this single HTML part and nothing else.
			mainPart.addBodyPart(html);
			// 将mimeMultipart对象设置为邮件的内容
			mailMessage.setContent(mainPart);
			// 发送邮件
			Transport.send(mailMessage);
		} catch (MessagingException ex) {
			LogSwitch.e(TAG, "sendHtmlMail",
					"MessagingException", ex);
			result = false;
		}
		return result;
	}

	/**
	 * 要求SMTP连接在认证和发送前升级为TLS
	 */
	private void requireStartTls(Properties pro) {
		// Enables the STARTTLS upgrade on the SMTP connection.
		pro.put("mail.smtp.starttls.enable", "true");
		// With this set, the send fails instead of continuing unencrypted when the server does not
		// offer STARTTLS.
		pro.put("mail.smtp.starttls.required", "true");
		// Checks the server certificate's host name against the host being connected to.
		pro.put("mail.smtp.ssl.checkserveridentity", "true");
	}
}
