/*
 * Boots the app under Robolectric against a local StubServer and runs WelcomeActivity through
 * setup and five seconds of main-looper time. It then prints the text of every visible TextView
 * and writes the drawn window to target/start-screen.png. The server starts before the activity
 * and is stopped in finally, so its port is released even when drawing or saving fails.
 */
package mellow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mellow.cyan.activity.WelcomeActivity;
import mellow.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README: mvn test -Dtest=StartApp): the stand-in server, then
 * VideoApplication and the launcher WelcomeActivity; prints the screen's texts and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port comes from the stub.server.port system property, and Integer.getInteger gives
		// null when that property is unset.
		StubServer server = new StubServer(Integer.getInteger("stub.server.port"));
		server.start();
		try {
			WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			// Advances the paused main looper's clock by five seconds, so work the launch posts
			// with delays of up to five seconds runs before the screen is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			// The decor view has already been laid out by setup(), so its size is known, and
			// NATIVE graphics mode makes draw() produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen picture: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first, in child order. Buttons and EditTexts count as TextViews
	 * too, and isShown skips any text that sits under a hidden ancestor.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("screen text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
