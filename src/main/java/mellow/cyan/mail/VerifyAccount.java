/*
 * Authenticator that gives JavaMail the stored user name and password whenever a session asks for
 * credentials; the no-argument constructor leaves both null.
 */
package mellow.cyan.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Description:用户名密码验证
 */
public class VerifyAccount extends Authenticator {
	private String userName = null;
	private String userPwd = null;

	public VerifyAccount() {
		super();
	}

	public VerifyAccount(String username, String userpwd) {
		this.userName = username;
		this.userPwd = userpwd;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, userPwd);
	}
}
