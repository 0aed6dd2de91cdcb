/*
 * Runs the home screen inside Robolectric and asserts nothing. It prepares the data service and
 * builds HomeActivity, then prints each request the service received and the visible texts of the
 * screen. Finally it saves a PNG of the window.
 */
package com.miriro.jmssa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dataservice.DataService;

/**
 * The start (not a test): Robolectric, the host here, starts AppData and
 * HomeActivity as Android would; the texts and buttons of the screen are
 * printed and its picture is saved as target/home.png.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		DataService data = Host.prepare();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle();
		for (String request : data.requests()) {
			System.out.println("data service: " + request);
		}
		View root = home.getWindow().getDecorView();
		System.out.println("== " + home.getTitle() + " ==");
		print(root);
		// The decor view's laid-out size sets the bitmap size, and native graphics mode makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first. An invisible or gone view is skipped along with its
	 * children, and button texts are printed in brackets.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so the output holds only labels that have content.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString();
			System.out.println(view instanceof Button ? "[" + text + "]" : text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
