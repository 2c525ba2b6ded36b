/*
 * Assembles crash-report or feedback emails and hands them to MailSender as plain text.
 * sendException reads every file in the app's crash folder on external storage and adds a header
 * with package, version, time, phone number, device id and device details. It deletes that folder
 * only after a successful send, and it sends nothing when there is no crash text. sendFeed wraps
 * caller-supplied text and a contact in a similar header and returns the send result. Both paths
 * use the same fixed server, port, account and recipient fields.
 */
package mellow.cyan.mail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;

/**
 * Description:发送邮件工具
 */
public class SendMail {
	// 目标邮箱地址
	private final String dstAdd = "receiver@mail.example";
	// 网易邮箱账号
	private final String userName = "mail_user";
	// 网易邮箱密码
	private final String userPwd = "YOUR_MAIL_PASSWORD";
	// 追踪调试用
	private final String TAG = getClass().getSimpleName();

	/**
	 * Source of the package name, the Tools lookups and the telephony service.
	 */
	private Context context;
	private Tools tools;

	public SendMail(Context context) {
		this.context = context;
		this.tools = new Tools();
	}

	/**
	 * makeMail returns null only when getCrashFile found nothing to read, so that case is logged
	 * and no mail is attempted.
	 */
	public void sendException() {
		MailBean mailBean = makeMail();
		if (mailBean == null) {
			LogSwitch.i(TAG, "send", "没有日志文件,你叫我发什么!");
		} else {
			MailSender mailSender = new MailSender();// 这个类主要来发送邮件
			if (mailSender.sendTextMail(mailBean)) {
				LogSwitch.i(TAG, "send", "发送邮件成功!");
				// Cleanup happens only after a successful send, so a failed send leaves the logs
				// in place for a later attempt.
				String path = Environment.getExternalStorageDirectory()
						.getPath();
				// Removes the crash directory itself as well as its contents, using the same path
				// getCrashFile reads.
				deleteFiles(new File(path + "/" + context.getPackageName()
						+ "/crash/"));
			} else {
				LogSwitch.e(TAG, "send", "发送邮件失败!");
			}
		}
	}

	/**
	 * makeFeedMail never returns null, so the bean goes straight to MailSender and its boolean is
	 * returned unchanged.
	 */
	public boolean sendFeed(String content, String sender) {
		boolean result = false;

		MailBean mailBean = makeFeedMail(content, sender);
		MailSender mailSender = new MailSender();// 这个类主要来发送邮件
		result = mailSender.sendTextMail(mailBean);
		return result;
	}

	/**
	 * 制造反馈邮件
	 * 
	 * @param content
	 * @param sender
	 * @return
	 */
	private MailBean makeFeedMail(String content, String sender) {
		// Body layout: package, version, send time and contact lines, then device info and a blank
		// line, then the caller's text after the body label.
		MailBean mailBean = new MailBean();
		// 设置邮件服务器信息
		mailBean.setMailServerHost("smtp.163.com");
		// Plain SMTP port; MailSender then requires a STARTTLS upgrade on it.
		mailBean.setMailServerPort("25");
		// With validate true, MailSender builds a VerifyAccount from userName and userPwd.
		mailBean.setValidate(true);
		mailBean.setUserName(userName);
		mailBean.setUserPwd(userPwd);
		mailBean.setFromAddress("mail_user@mail.example");
		mailBean.setToAddress(dstAdd);
		// 设置邮件主题
		mailBean.setMailTheme("FeedBack_Android_" + tools.getSoftName(context));
		// 组装邮件正文
		// 软件包名
		String contentTemp = "软件包名:" + context.getPackageName() + "\n";
		// 软件版本
		contentTemp = contentTemp + "软件版本:" + tools.getSoftVersion(context)
				+ "\n";
		// 发送日期
		String formator = "yyyy-MM-dd HH:mm:ss";
		// The pattern gives a 24-hour time; default-locale formatting here only affects the
		// digits.
		SimpleDateFormat format = new SimpleDateFormat(formator,
				Locale.getDefault());
		contentTemp = contentTemp + "发送日期:" + format.format(new Date()) + "\n";

		// 联系人
		contentTemp = contentTemp + "联系人:" + sender + "\n";
		// Local信息
		contentTemp = contentTemp + getLocalInfo() + "\n";
		// 正文
		contentTemp = contentTemp + "正文:" + content + "\n";

		// Each field line ends in a newline, so the body reads as one item per line.
		mailBean.setMailContent(contentTemp);
		return mailBean;
	}

	/**
	 * Same server and account setup as makeFeedMail, but the header also carries the phone number
	 * and device id, and the crash text follows it directly.
	 */
	private MailBean makeMail() {
		MailBean mailBean = new MailBean();
		// 设置邮件服务器信息
		mailBean.setMailServerHost("smtp.163.com");
		mailBean.setMailServerPort("25");
		mailBean.setValidate(true);
		mailBean.setUserName(userName);
		mailBean.setUserPwd(userPwd);
		mailBean.setFromAddress("mail_user@mail.example");
		mailBean.setToAddress(dstAdd);
		// 设置邮件主题
		String theme = "Exception_Android_" + tools.getSoftName(context);
		mailBean.setMailTheme(theme);
		// 设置邮件正文
		String content = getCrashFile();
		// With no crash content the half-built bean is discarded and null is returned.
		if (content == null) {
			mailBean = null;
		} else {
			// 组装邮件正文
			// 软件包名
			String contentTemp = "软件包名:" + context.getPackageName() + "\n";
			// 软件版本
			contentTemp = contentTemp + "软件版本:" + tools.getSoftVersion(context)
					+ "\n";
			// 发送日期
			String formator = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat format = new SimpleDateFormat(formator,
					Locale.getDefault());
			contentTemp = contentTemp + "发送日期:" + format.format(new Date()) + "\n";

			// Phone number and device id are read from the telephony service and written as-is, so
			// an unavailable value appears as the text "null".
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 电话号码
			String phone = tm.getLine1Number();
			contentTemp = contentTemp + "电话号码:" + phone + "\n";
			// 手机串号
			String deviceid = tm.getDeviceId();
			contentTemp = contentTemp + "手机串号:" + deviceid + "\n";
			// Local信息
			contentTemp = contentTemp + getLocalInfo() + "\n";
			// 正文
			content = contentTemp + content;

			mailBean.setMailContent(content);
		}
		return mailBean;
	}

	/**
	 * Returns null when storage is not mounted, the folder is missing or the folder is empty;
	 * otherwise each file adds its name, a newline, its UTF-8 text and three newlines, e.g. a.log
	 * holding "x" adds "/a.log\nx\n\n\n".
	 */
	private String getCrashFile() {
		String result = null;
		// 判断外部存储是否已挂载
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 崩溃日志所在目录
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/" + context.getPackageName() + "/crash/";
			if (new File(path).exists()) {// 如果目录存在
				File[] files = new File(path).listFiles();
				// An empty folder leaves result null, so no mail is built.
				if (files.length != 0) {
					result = "";
					for (int i = 0; i < files.length; i++) {
						// Cutting at the last "/" keeps the leading slash on the file name.
						String temp = files[i].toString();
						result = result
								+ temp.substring(temp.lastIndexOf("/"),
										temp.length()) + "\n";
						// If a read fails, the file's name line is already appended, so the mail
						// still lists that file without its content.
						try {
							FileInputStream in = new FileInputStream(temp);
							// The buffer is sized from available() and filled by a single read.
							int length = in.available();
							byte[] buffer = new byte[length];
							in.read(buffer);
							result = result + new String(buffer, "UTF-8")
									+ "\n\n\n";
							in.close();
						} catch (FileNotFoundException ex) {
							LogSwitch.e(TAG, "getCrashFile",
									"FileNotFoundException", ex);
						} catch (IOException ex) {
							LogSwitch.e(TAG, "getCrashFile",
									"IOException", ex);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Description : 删除目录及其内容
	 */
	private void deleteFiles(File file) {
		// A path that is neither a file nor a directory, such as one that does not exist, falls
		// through both checks and nothing happens.
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			// listFiles gives null when the directory cannot be listed; in that case, as for an
			// empty directory, only the directory delete is attempted.
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			// Children are removed depth-first, so the directory is empty by the time the delete
			// below runs.
			for (int i = 0; i < childFiles.length; i++) {
				deleteFiles(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Description : 获取手机环境相关信息
	 */
	private String getLocalInfo() {
		// Produces brand, model, screen size and release lines, with the SDK level on the release
		// line, e.g. " (SDK:21)", and ends with a newline.
		String local = "手机品牌:" + Build.BRAND + "\n";
		local = local + "手机型号:" + Build.MODEL + "\n";
		local = local + "屏幕大小:" + tools.getScreenSize(context) + "\n";
		local = local + "系统版本:" + Build.VERSION.RELEASE;
		local = local + " (SDK:" + Build.VERSION.SDK_INT + ")\n";
		return local;
	}
}
