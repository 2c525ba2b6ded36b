package mellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import cn.syvemex.qianbian.R;

import mellow.cyan.activity.AddressActivity;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.PayActivity;
import mellow.cyan.activity.PlayActivity;
import mellow.cyan.activity.SearchActivity;
import mellow.cyan.activity.ClassifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens with its layouts, casts and pages in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String GOOD = "{\"id\":\"1\",\"name\":\"T\",\"remark\":\"R\",\"price\":\"2.5\",\"Amount\":2,\"orderID\":\"9\"}";

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static int pages(Activity activity, int pager) {
		return ((ViewGroup) activity.findViewById(pager)).getChildCount();
	}

	@Test
	public void everyScreenOpens() {
		assertEquals(4, pages(open(MainActivity.class, intent(MainActivity.class)), R.id.activity_main_pager));
		assertEquals(3, pages(open(LoginActivity.class, intent(LoginActivity.class)), R.id.activity_login_vp));
		assertNotNull(open(SearchActivity.class, intent(SearchActivity.class)));
		assertNotNull(open(ClassifyActivity.class, intent(ClassifyActivity.class).putExtra("LEVEL", 1)));
		assertNotNull(open(AddressActivity.class, intent(AddressActivity.class).putExtra("GOOD", GOOD)));
		assertNotNull(open(PayActivity.class, intent(PayActivity.class).putExtra("GOOD", GOOD)));
		assertNotNull(open(PlayActivity.class, intent(PlayActivity.class)
				.putExtra("INTENT", new String[] { "3", "http://203.0.113.10/video/1.mp4", "V" })));
	}
}
