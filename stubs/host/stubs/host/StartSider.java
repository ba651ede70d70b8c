/*
 * The start command (see README): starts the web service stand-in, then the manifest's launcher
 * activity under Robolectric with the Android host, and lets the app run until the root menu
 * shows the home section and the menu. It prints each screen it reaches and writes a PNG of the
 * last one to the path the "sider.screenshot" property names.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalveza.sider.activities.RootMenuActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.service.WebService;

@RunWith(SiderTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSider {

	@Test
	public void start() throws IOException {
		WebService.start();
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost host = new AndroidHost(System.out);
		Activity splash = host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		host.runUntil(() -> host.top() instanceof RootMenuActivity && splash.isDestroyed()
				&& ((RootMenuActivity) host.top()).getSlidingMenu().isMenuShowing()
				&& host.top().findViewById(com.zalveza.sider.R.id.et_barcode) != null, 20000);
		host.runFor(500);
		Activity root = host.top();
		System.out.println("reached: " + AndroidHost.describe(root));

		View screen = root.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		String path = System.getProperty("sider.screenshot", "target/sider-screen.png");
		try (OutputStream out = new FileOutputStream(path)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + path);
	}
}
