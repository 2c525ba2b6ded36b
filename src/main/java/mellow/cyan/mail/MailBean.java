/*
 * Holds the settings and text of one mail: server host and port, whether to authenticate, user
 * name and password, sender, recipient, subject and body. getProperties turns the server fields
 * and the validate flag into the mail.smtp.* session properties. The remaining fields are read
 * back through getters by whatever sends the mail.
 */
package mellow.cyan.mail;

import java.util.Properties;

/**
 * Description:待发送邮件的信息
 */
public class MailBean {
	// 邮件服务器地址和端口
	private String mailServerHost;
	private String mailServerPort;
	// 是否需要身份验证
	private boolean validate;
	private String userName;
	private String userPwd;
	private String fromAddress;
	private String toAddress;
	// 邮件主题和正文
	private String mailTheme;
	private String mailContent;

	/**
	 * 邮件会话属性
	 */
	public Properties getProperties() {
		// Properties is a Hashtable, so put throws NullPointerException on a null value; host and
		// port must be set before this is called.
		Properties properties = new Properties();
		properties.put("mail.smtp.host", mailServerHost);
		properties.put("mail.smtp.port", mailServerPort);
		// Written as the strings "true" or "false", because Properties values read by a mail
		// session are strings.
		properties.put("mail.smtp.auth", validate ? "true" : "false");
		return properties;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getMailTheme() {
		return mailTheme;
	}

	public void setMailTheme(String mailTheme) {
		this.mailTheme = mailTheme;
	}

	public String getMailContent() {
		return mailContent;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}
}
