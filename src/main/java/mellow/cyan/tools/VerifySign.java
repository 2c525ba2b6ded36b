/*
 * Checks this app's first signing certificate at run time and sets UserKey.isDeveloping from its
 * serial number. isRight scans installed packages for this one, parses signatures[0] as X.509 and
 * compares the decimal serial with two fixed values: one clears the flag, the other sets it, and
 * any other serial returns false.
 */
package mellow.cyan.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import mellow.cyan.data.UserKey;

public class VerifySign {
	private final String TAG = this.getClass().getSimpleName();
	private final Context context;

	public VerifySign(Context context) {
		this.context = context;
	}

	/**
	 * 验证 签名文件
	 */
	public boolean isRight() {
		// Requests signatures for all installed packages; only the entry whose name equals this
		// app's is examined.
		List<PackageInfo> apps = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> localIterator = apps.iterator();
		try {
			while (localIterator.hasNext()) {
				PackageInfo packageInfo = localIterator.next();
				String packageName = packageInfo.packageName;
				if (packageName.equals(context.getPackageName())) {
					CertificateFactory certificateFactory = CertificateFactory
							.getInstance("X.509");
					byte[] cert = packageInfo.signatures[0].toByteArray();
					ByteArrayInputStream input = new ByteArrayInputStream(cert);
					X509Certificate x509Cert = (X509Certificate) certificateFactory
							.generateCertificate(input);
					// Serial number as decimal text from BigInteger.toString.
					String key = x509Cert.getSerialNumber().toString().trim();
					// Printed only if the flag was already true and log exceeds the error level.
					LogSwitch.e(TAG, "isRight", "The key is =" + key);
					if (key.equals("480381536")) {
						UserKey.isDeveloping = false;
					} else if (key.equals("1128365561")) {
						UserKey.isDeveloping = true;
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "isRight", "Exception", e);
			return false;
		}
		// Also true when no package matched, in which case the flag is left unchanged.
		return true;
	}
}
