// Stand-in for the Vitamio video library, a native renderer that no registry here serves:
// there are no native decoders to check, so the check always passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
