/*
 * Launches WelcomeActivity without starting a server and checks that it ends on one of two refusal
 * texts without starting another activity.
 */
package mellow.cyan.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/** Job 1: on today's date the launch checks refuse, and the main screen never starts. */
	@Test
	public void launchRefusesAndNeverOpensMain() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Five seconds of looper time let delayed launch work run, so a later start of the main
		// screen would still be caught below.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));

		String remind = ((TextView) activity.findViewById(R.id.activity_home_textview_remind)).getText().toString();
		// The actual text is the assertion message, so a failure shows what was displayed.
		assertTrue(remind, remind.contains("该程序已被他人非法改装") || remind.equals("此版本已过期!"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
