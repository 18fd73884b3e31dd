/*
 * Builds StartActivity under Robolectric with native graphics on a large landscape screen and
 * waits until the Model reports that it is ready. It then prints the readiness flag, the number of
 * products, the start screen's title and its visible texts. Last, it draws the whole window into a
 * PNG file.
 */
package at.garlavia.tshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import at.garlavia.tshop.model.Model;

/**
 * The start command of the README (not part of the plain test run): starts the Application of the manifest and
 * StartActivity as Android launches it, lets the first start finish, prints the start screen's texts and writes a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// At most 200 rounds of 50 ms, about 10 s. Idling between the sleeps lets work posted to
		// the main looper run. If the model is still not ready after that, the run goes on and
		// prints false.
		for (int i = 0; i < 200 && !Model.getInstance().isModelReady(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the first dialog shown as the licence dialog; get(0) throws if none was shown.
		Dialog licence = ShadowDialog.getShownDialogs().get(0);
		System.out.println("Licence dialog shown: " + licence.isShowing());
		System.out.println("Model ready: " + Model.getInstance().isModelReady() + ", products: "
				+ Model.getInstance().getAllProductsAsDictionary().size());
		licence.dismiss();
		View root = activity.getWindow().getDecorView();
		System.out.println("Start screen: " + activity.getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size, and drawing into it renders real pixels
		// because of the native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first and prints only visible TextViews with text, which includes
	 * buttons.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
