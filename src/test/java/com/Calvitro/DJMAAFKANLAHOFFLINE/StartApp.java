package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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
				clickRow(a, Integer.parseInt(p[1]));
				break;
			case "click":
				a.findViewById(id(p[1])).performClick();
				break;
			case "menu":
				shadowOf(a).clickMenuItem(id(p[1]));
				break;
			case "context":
				row(a, Integer.parseInt(p[1])).performLongClick();
				host.settle();
				clickDialogText(p[2]);
				break;
			case "button":
				clickDialogText(p[1]);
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

	private int id(String name) {
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}

	private View list(Activity a) {
		View v = find(a.getWindow().getDecorView(), RecyclerView.class);
		return v != null ? v : find(a.getWindow().getDecorView(), ListView.class);
	}

	private View row(Activity a, int n) {
		ViewGroup list = (ViewGroup) list(a);
		if (list instanceof RecyclerView) {
			RecyclerView rv = (RecyclerView) list;
			rv.scrollToPosition(n);
			host.settle();
			return rv.findViewHolderForAdapterPosition(n).itemView;
		}
		return list.getChildAt(n - ((ListView) list).getFirstVisiblePosition());
	}

	private void clickRow(Activity a, int n) {
		View list = list(a);
		if (list instanceof ListView) {
			ListView lv = (ListView) list;
			lv.performItemClick(row(a, n), n, lv.getItemIdAtPosition(n));
		} else {
			row(a, n).performClick();
		}
	}

	private void clickDialogText(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = findText(d.getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalArgumentException("No '" + text + "' in the dialog");
		}
		View parent = (View) v.getParent();
		if (v instanceof Button || !(parent instanceof AdapterView)) {
			v.performClick();
		} else {
			AdapterView<?> av = (AdapterView<?>) parent;
			int pos = av.getPositionForView(v);
			av.performItemClick(v, pos, av.getItemIdAtPosition(pos));
		}
		host.settle();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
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
		View list = list(a);
		if (list != null) {
			ViewGroup g = (ViewGroup) list;
			for (int i = 0; i < g.getChildCount(); i++) {
				List<String> row = new ArrayList<>();
				texts(g.getChildAt(i), row);
				System.out.println("  row: " + String.join(" | ", row) + (g.getChildAt(i).isActivated() || g.getChildAt(i).isSelected() ? "  <" : ""));
			}
		}
		View controls = a.findViewById(id("music_controls"));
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
		root.draw(new Canvas(bitmap));
		File png = new File("target", "screen-" + (shot++) + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getPath());
	}
}
