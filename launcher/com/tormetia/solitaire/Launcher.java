package com.tormetia.solitaire;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs GameActivity under Robolectric as Android starts it (create, start, resume) with
 * the app's own manifest, resources and assets, then carries out the user actions of a text file:
 * <pre>
 *   tap X Y              touch and release at pixel X,Y of the screen (the dialog on top gets it)
 *   drag X1 Y1 X2 Y2     touch at X1,Y1, move to X2,Y2 and release
 *   key BACK|MENU        press and release a key
 *   turn                 rotate the device (portrait / landscape)
 *   restart              leave the app (pause, stop, destroy) and start it again, keeping its data
 *   wait MS              let MS milliseconds pass
 *   shot FILE.png        save the screen, with the dialog on top of it, as a PNG
 * </pre>
 * Toasts shown and activities started are printed as they come. Run: mvn -q test -Dtest=Launcher -Dactions=FILE (paths relative to the project folder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private ActivityController<GameActivity> controller;
	private String lastToast;
	/** The frame drawn into, kept while the screen keeps its size. */
	private Bitmap bitmap;
	private Canvas canvas;

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// window has a laid-out decor view to touch and draw.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		// The device is on Wi-Fi: Robolectric's default network has no type name.
		ReflectionHelpers.setField(((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo(), "mTypeName", "WIFI");
		// The first frames run before any action, so the deal has settled when the first line is
		// read.
		pass(500);
		List<String> lines = Files.readAllLines(new File(System.getProperty("actions", "actions.txt")).toPath());
		for (String line : lines) {
			// A blank line splits to one empty word, so it is skipped with the # comments.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			switch (words[0]) {
				case "tap":
					// A tap is a drag that does not move: a down, and then an up at the same point
					// 50 ms later.
					drag(toFloat(words[1]), toFloat(words[2]), toFloat(words[1]), toFloat(words[2]));
					break;
				case "drag":
					drag(toFloat(words[1]), toFloat(words[2]), toFloat(words[3]), toFloat(words[4]));
					break;
				case "key":
					// Every key name other than MENU sends BACK.
					int code = words[1].equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
					key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					key(new KeyEvent(KeyEvent.ACTION_UP, code));
					break;
				case "turn":
					boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
							== Configuration.ORIENTATION_LANDSCAPE;
					// The "+" form changes only the orientation qualifier and keeps the rest of
					// the device's qualifiers.
					RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
					controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
					break;
				case "restart":
					// The stored data belongs to the application, which outlives the activity, so
					// the new activity finds what the old one saved.
					controller.pause().stop().destroy();
					controller = Robolectric.buildActivity(GameActivity.class).setup();
					break;
				case "wait":
					pass(Integer.parseInt(words[1]));
					break;
				case "shot":
					shot(words[1]);
					break;
				default:
					throw new IllegalArgumentException("unknown action: " + line);
			}
			// Each action gets 100 ms to take effect before its toasts and started activities are
			// read.
			pass(100);
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			// Only the latest toast is read, and it is printed only when its text changed, so the
			// same text shown twice in a row prints once.
			if (toast != null && !toast.toString().equals(lastToast)) System.out.println("  toast: " + toast);
			lastToast = toast == null ? null : toast.toString();
			// This takes one intent off the queue for each action, so a second started activity
			// prints after a later action.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) System.out.println("  started: " + started + " " + started.getExtras());
		}
	}

	private static float toFloat(String s) {
		return Float.parseFloat(s);
	}

	/** The window on top: a showing dialog, else the current activity's. */
	private View top() {
		// The latest dialog may already be dismissed, so it counts only while it shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
		Activity activity = controller.get();
		return activity.getWindow().getDecorView();
	}

	private void key(KeyEvent event) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().dispatchKeyEvent(event);
		else controller.get().dispatchKeyEvent(event);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		View view = top();
		View screen = controller.get().getWindow().getDecorView();
		if (view != screen) {
			// A dialog's window is centred on the screen: screen pixels to its own.
			float dx = (screen.getWidth() - view.getWidth()) / 2f, dy = (screen.getHeight() - view.getHeight()) / 2f;
			x1 -= dx; x2 -= dx; y1 -= dy; y2 -= dy;
		}
		// Every event of one gesture carries the same down time.
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
		// A drag sends ten moves 16 ms apart, so a drag from x 0 to x 100 passes 10, 20 … 100.
		int steps = (x1 == x2 && y1 == y2) ? 0 : 10;
		for (int i = 1; i <= steps; i++) {
			pass(16);
			touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		pass(50);
		touch(view, down, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void touch(View view, long down, int action, float x, float y) {
		// The event comes from a pool, so it is recycled after the dispatch and must not be kept.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Lets time pass on the main looper, giving the app's own threads a moment too, and draws a
	 * frame every 16 ms as a screen does (view animations advance and end as they are drawn).
	 */
	private void pass(int ms) {
		// Time passes in whole 16 ms steps, so "wait 20" lets 32 ms pass and 0 draws no frame.
		for (int done = 0; done < ms; done += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			try {
				// A real 1 ms sleep lets the app's other threads run; an interrupt ends the wait
				// early and skips the last idle.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
			frame();
		}
		// This runs the tasks already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A frame of the screen, with the dialog on top of it, drawn into the one kept bitmap. */
	private Bitmap frame() {
		View screen = controller.get().getWindow().getDecorView();
		// The bitmap is at least 1×1, because createBitmap refuses a zero size before the first
		// layout.
		int width = Math.max(1, screen.getWidth()), height = Math.max(1, screen.getHeight());
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			if (bitmap != null) bitmap.recycle();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
		// The frame is cleared to transparent so nothing from the last frame shows through.
		bitmap.eraseColor(0);
		// The time is stamped before drawing, so animations read this frame's time.
		stamp(screen);
		screen.draw(canvas);
		View view = top();
		if (view != screen) {
			stamp(view);
			// A dialog: dimmed screen below, the dialog's window centred on it, as Android shows it.
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	/**
	 * The frame's time, which a window's own frame loop sets and view animations read. Robolectric
	 * runs view animations apart from drawing and clears them at their end, so a removed view whose
	 * animation has so ended is let go, as a device lets it go at its animation's last frame.
	 */
	private static void stamp(View window) {
		// mAttachInfo is null while the view is not attached, so the stamp is skipped then.
		Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
		if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		letGo(window);
	}

	private static void letGo(View view) {
		if (!(view instanceof ViewGroup)) return;
		List<View> leaving = ReflectionHelpers.getField(view, "mDisappearingChildren");
		// Children whose animation has been cleared leave, so they are no longer drawn.
		if (leaving != null) leaving.removeIf(child -> child.getAnimation() == null);
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) letGo(((ViewGroup) view).getChildAt(i));
	}

	private void shot(String file) throws Exception {
		File out = new File(file);
		// A bare file name has no parent folder.
		if (out.getParentFile() != null) out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value has no effect.
			frame().compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
