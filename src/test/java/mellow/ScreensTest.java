package mellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import cn.syvemex.qianbian.R;

import mellow.cyan.activity.MsgActivity;
import mellow.cyan.activity.OrderActivity;
import mellow.cyan.activity.SearchActivity;
import mellow.cyan.activity.ClassifyActivity;
import mellow.cyan.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens with its layouts, casts and pages in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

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
		TestSupport.openStore();
		assertEquals(3, pages(open(OrderActivity.class, intent(OrderActivity.class)), R.id.activity_order_vp));
		assertNotNull(open(SearchActivity.class, intent(SearchActivity.class)));
		assertNotNull(open(ClassifyActivity.class, intent(ClassifyActivity.class).putExtra("LEVEL", 1)));
		assertNotNull(open(MsgActivity.class, intent(MsgActivity.class)));
		assertNotNull(open(WebActivity.class, intent(WebActivity.class)
				.putExtra("Address", "http://203.0.113.10/Handler/about.htm").putExtra("Title", "关于我们")));
	}
}
