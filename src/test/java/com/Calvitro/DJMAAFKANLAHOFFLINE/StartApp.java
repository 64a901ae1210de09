package com.Calvitro.DJMAAFKANLAHOFFLINE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric from the launcher intent, then the steps named in
 * -Dsteps (comma separated), printing what the screen shows and writing target/screen-N.png.
 * Steps: row:N (tap row N of the list), click:ID (tap the view with that id name), menu:ID
 * (options menu item), context:N:TITLE (long-press row N, pick TITLE), button:TEXT (a dialog
 * button), wait:MS, rotate, back, notification (tap the latest notification), allow (what a user
 * does on the system's permission and write-settings screens). After each step it also prints the
 * intents sent to other apps, the permissions asked for and the system's default sounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Host host;
	private int shot;
	/** How many of host.outside are printed, and the last permission request printed. */
	private int sent;
	private PermissionsRequest asked;

	@Test
	public void run() throws Exception {
		host = new Host();
		// A device with its storage mounted, on which the newly installed app may not write settings yet
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.writeSettings(AppOpsManager.MODE_ERRORED);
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
			case "allow":
				host.allow(a);
				break;
			default:
				throw new IllegalArgumentException("Unknown step " + step);
		}
		host.settle();
	}

	/** Prints what the app handed to the system since the last step, and the system's default sounds. */
	private void system(Activity a) {
		for (; sent < host.outside.size(); sent++) {
			Intent i = host.outside.get(sent);
			String text = i.getStringExtra(Intent.EXTRA_TEXT);
			System.out.println("sent: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "") + (text != null ? "  text: " + text : ""));
		}
		PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (request != null && request != asked) {
			asked = request;
			System.out.println("asks for: " + String.join(", ", request.requestedPermissions));
		}
		List<InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
		String[] names = {"ringtone", "notification sound", "alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int t = 0; t < types.length; t++) {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, types[t]);
			if (uri == null) {
				continue;
			}
			// The host's media store numbers its rows in the order they were inserted
			int row = (int) ContentUris.parseId(uri);
			ContentValues v = row >= 1 && row <= inserts.size() ? inserts.get(row - 1).getContentValues() : null;
			System.out.println("system " + names[t] + ": " + uri + (v == null ? ""
					: "  (" + v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ")"));
		}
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
		system(a);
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
