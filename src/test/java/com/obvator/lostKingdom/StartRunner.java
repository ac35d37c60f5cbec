/*
 * Plays a text script of input steps against the launched game activity and prints what the game
 * shows after each step. start reads the script, skipping blank lines and those starting with '#',
 * hands each line to step and then calls report. report prints only what is new since its last
 * call: a toast, a dialog, started intents and the finish. wait is the shared pump behind every
 * step: it advances Android's clock by real elapsed time, fails each new SMS and dismisses the
 * managed dialogs the app has removed. While a dialog shows, touches are dropped and keys go to
 * the dialog.
 */
package com.obvator.lostKingdom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import com.game.GameLoop;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches GameActivity as Android would and plays the script named by -Dscript (one step a
 * line: tap X Y, drag X1 Y1 X2 Y2, key CODE, back, wait MS, button positive|negative|neutral, shot NAME).
 * It does the host's part only. As the phone network, it answers every SMS sent with a failure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
	private GameActivity activity;
	/**
	 * Toasts already printed, compared against the shadow's count.
	 */
	private int toasts;
	/**
	 * The last dialog printed, so each dialog is printed once.
	 */
	private Dialog dialog;
	/**
	 * The last SMS answered, so each send gets exactly one failure.
	 */
	private ShadowSmsManager.TextSmsParams sms;
	/** The managed dialogs by id, as last seen; the real time up to which Android's clock has run. */
	private final Dialog[] managed = new Dialog[2];
	private long clock;
	private boolean finished;

	@Test
	public void start() throws Exception {
		activity = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Starting from now, the first wait advances Android's clock only by the time since
		// launch.
		clock = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "start.txt")))) {
			// A blank line splits to one empty token, which the check below skips.
			String[] a = line.trim().split("\\s+");
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			step(a);
			report();
		}
	}

	private void step(String[] a) throws Exception {
		View view = GameThread.view;
		switch (a[0]) {
		case "tap":
			touch(view, MotionEvent.ACTION_DOWN, a[1], a[2]);
			touch(view, MotionEvent.ACTION_UP, a[1], a[2]);
			break;
		case "drag":
			touch(view, MotionEvent.ACTION_DOWN, a[1], a[2]);
			// Five moves at fifths of the way, 40 ms apart; e.g. 0,0 to 100,50 moves through
			// 20,10, 40,20 and so on to 100,50, then lifts at the end.
			for (int i = 1; i <= 5; i++) {
				float x = f(a[1]) + (f(a[3]) - f(a[1])) * i / 5, y = f(a[2]) + (f(a[4]) - f(a[2])) * i / 5;
				touch(view, MotionEvent.ACTION_MOVE, "" + x, "" + y);
				wait(40);
			}
			touch(view, MotionEvent.ACTION_UP, a[3], a[4]);
			break;
		case "key":
			key(keyCode(Integer.parseInt(a[1])));
			break;
		case "back":
			key(KeyEvent.KEYCODE_BACK);
			break;
		case "wait":
			wait(Integer.parseInt(a[1]));
			break;
		case "button":
			// Any word other than positive or negative picks the neutral button of the dialog on
			// top.
			int which = a[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: a[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) dialogShown()).getButton(which).performClick();
			break;
		case "shot":
			// Writes target/screens/NAME.png from the game thread's current frame.
			new File("target/screens").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/screens/" + a[1] + ".png")) {
				GameThread.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + a[0]);
		}
		// wait(0) still runs one pump round, since wait's loop checks its end only after a round.
		wait(0);
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	private void touch(View view, int action, String x, String y) {
		if (dialogShown() != null)
			return; // a dialog's window covers the game and takes the touch
		// A fresh uptime for each event, with coordinates scaled from game units to view pixels as
		// in tap; 40 ms pass after each event.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, f(x) * GameLoop.scaleX, f(y) * GameLoop.scaleY, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		wait(40);
	}

	private static int keyCode(int code) {
		switch (code) {
		// The negative codes name the directional keys, centre, menu and back.
		case -1: return KeyEvent.KEYCODE_DPAD_UP;
		case -2: return KeyEvent.KEYCODE_DPAD_DOWN;
		case -3: return KeyEvent.KEYCODE_DPAD_LEFT;
		case -4: return KeyEvent.KEYCODE_DPAD_RIGHT;
		case -5: return KeyEvent.KEYCODE_DPAD_CENTER;
		case -6: return KeyEvent.KEYCODE_MENU;
		case -7: return KeyEvent.KEYCODE_BACK;
		// Other codes are character codes, e.g. 53 ('5') gives KEYCODE_0 + 5, KEYCODE_5.
		default: return KeyEvent.KEYCODE_0 + code - 48;
		}
	}

	private void key(int code) {
		Dialog d = dialogShown();
		if (d != null) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			// For the game, 80 ms of running time pass between down and up; a dialog gets both at
			// once.
			wait(80);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		wait(40);
	}

	/** The dialog on top of the game, which takes the input, or null. */
	private static Dialog dialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Lets the game thread and the main looper both go on for ms milliseconds, Android's clock with the real one. */
	private void wait(int ms) {
		// Runs at least one round: the looper idles for the real time since the last round, then
		// SMS answers and dismissals, then a 10 ms park.
		long end = System.currentTimeMillis() + ms;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			answerSms();
			dismissRemoved();
			LockSupport.parkNanos(10000000L);
		} while (System.currentTimeMillis() < end);
	}

	/** Android dismisses a managed dialog that the app removes; Robolectric only forgets it. */
	private void dismissRemoved() {
		for (int id = 0; id < managed.length; id++) {
			Dialog now = shadowOf(activity).getDialogById(id);
			// A dialog that was managed under this id, is no longer the one stored there and still
			// shows has been removed by the app, so it is dismissed as Android would.
			if (managed[id] != null && managed[id] != now && managed[id].isShowing())
				managed[id].dismiss();
			managed[id] = now;
		}
	}

	/** The phone network: every SMS sent fails. */
	private void answerSms() {
		ShadowSmsManager shadow = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams p = shadow.getLastSentTextMessageParams();
		// Only a params object not seen before is answered; a send with no sent intent is just
		// printed.
		if (p == null || p == sms)
			return;
		sms = p;
		System.out.println("  sms to " + p.getDestinationAddress() + ": " + p.getText());
		if (p.getSentIntent() != null)
			activity.sendOrderedBroadcast(shadowOf(p.getSentIntent()).getSavedIntent(), null, null, null,
					SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
	}

	private void report() {
		// Only the latest text is printed, so two toasts between reports print one line.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog d = ShadowDialog.getLatestDialog();
		// Printed when first seen showing, with its title, message and visible buttons.
		if (d != null && d != dialog && d.isShowing()) {
			dialog = d;
			StringBuilder s = new StringBuilder("  dialog: ").append(shadowOf(d).getTitle());
			if (d instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) d;
				s.append(" | ").append(shadowOf(alert).getMessage());
				for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
					Button button = alert.getButton(b);
					if (button != null && button.getVisibility() == View.VISIBLE)
						s.append(" [").append(button.getText()).append(']');
				}
			}
			System.out.println(s);
		}
		// Drains every intent started since the last report.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
			System.out.println("  intent: " + i.getAction() + " " + i.getData());
		// finished makes the finish line print once.
		if (activity.isFinishing() && !finished) {
			finished = true;
			System.out.println("  activity finished");
		}
	}
}
