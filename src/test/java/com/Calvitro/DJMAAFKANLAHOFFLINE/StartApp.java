package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric from the launcher intent, then the steps named in
 * -Dsteps (comma separated), printing what the screen shows and writing target/screen-N.png.
 * Steps: row:N (tap row N of the list), click:ID (tap the view with that id name), menu:ID
 * (options menu item), context:N:TITLE (long-press row N, pick TITLE), button:TEXT (a dialog
 * button), wait:MS, rotate, back, notification (tap the latest notification).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Host host;
	private int shot;

	@Test
	public void run() throws Exception {
		host = new Host();
		host.launch();
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(",")) {
			if (step.trim().isEmpty()) {
				continue;
			}
			perform(step.trim());
			show(step.trim());
		}
	}

	private void perform(String step) {
		String[] p = step.split(":", 3);
		Activity a = host.current();
		switch (p[0]) {
			case "row":
				host.clickRow(a, Integer.parseInt(p[1]));
				break;
			case "click":
				a.findViewById(host.id(p[1])).performClick();
				break;
			case "menu":
				shadowOf(a).clickMenuItem("home".equals(p[1]) ? android.R.id.home : host.id(p[1]));
				break;
			case "context":
				host.contextItem(a, Integer.parseInt(p[1]), p[2]);
				break;
			case "button":
				host.clickDialogText(p[1]);
				break;
			case "wait":
				host.advance(Long.parseLong(p[1]));
				break;
			case "rotate":
				host.rotate();
				break;
			case "back":
				host.back();
				break;
			case "notification":
				NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
				List<Notification> all = shadowOf(nm).getAllNotifications();
				host.start(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
				break;
			default:
				throw new IllegalArgumentException("Unknown step " + step);
		}
		host.settle();
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private void show(String step) throws Exception {
		System.out.println("== " + step);
		if (host.stack.isEmpty()) {
			System.out.println("(the app is closed)");
			return;
		}
		Activity a = host.current();
		System.out.println("screen: " + a.getClass().getSimpleName() + "  title: " + a.getTitle());
		View list = host.list(a);
		if (list != null) {
			ViewGroup g = (ViewGroup) list;
			for (int i = 0; i < g.getChildCount(); i++) {
				List<String> row = new ArrayList<>();
				texts(g.getChildAt(i), row);
				System.out.println("  row: " + String.join(" | ", row) + (g.getChildAt(i).isActivated() || g.getChildAt(i).isSelected() ? "  <" : ""));
			}
		}
		View controls = a.findViewById(host.id("music_controls"));
		if (controls != null) {
			List<String> t = new ArrayList<>();
			texts(controls, t);
			System.out.println("controls: " + String.join(" | ", t));
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("toast: " + toast);
			ShadowToast.reset();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			List<String> t = new ArrayList<>();
			texts(d.getWindow().getDecorView(), t);
			System.out.println("dialog: " + String.join(" | ", t));
		}
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (d != null && d.isShowing()) {
			View window = d.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File("target", "screen-" + (shot++) + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getPath());
	}
}
