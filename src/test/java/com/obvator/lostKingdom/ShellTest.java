/*
 * Drives the game activity under Robolectric with native graphics, checking the title frame, SMS
 * purchase outcomes, pause and resume, the back-key exit screens and a title link tap. Each test
 * starts from the activity that launch builds, once the game has reached the state the tests call
 * the title, and exit stops the game thread afterwards. The tests play the phone network
 * themselves: answer replays an SMS's sent intent with a chosen result code. Input goes in through
 * key and tap. The game runs on its own thread, so until alternates main-looper idling with short
 * sleeps to let both sides progress.
 */
package com.obvator.lostKingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.game.GameLoop;
import com.game.RewardConfig;
import com.game.ShopPage;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {
	/**
	 * Kept so a test can pause, resume or destroy the activity; the restart test replaces both
	 * this and activity.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		// Static game state outlives a test in the same sandbox.
		GameLoop.mState = 0;
		GameActivity.paidProduct = -1;
		ShopPage.gemsPaid = 0;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// Up to 60 s (6000 rounds of 10 ms); if the title state is never reached, the test fails
		// before its body runs.
		assertTrue("title reached", until(() -> GameLoop.mState == 100, 60000));
	}

	@After
	public void exit() throws Exception {
		// Taken before exitGame so the wait below watches the thread that was running; its result
		// is ignored, so a slow stop fails nothing.
		GameThread t = GameThread.instance();
		activity.exitGame();
		until(() -> !t.isAlive(), 5000);
		GameLoop.showLogo = false; // static, as the state: the exit screens leave it set
	}

	@Test
	public void launchDrawsTheTitle() throws Exception {
		// A condition that never holds makes until a 500 ms pause that keeps the looper running
		// while the game thread draws.
		until(() -> false, 500);
		Bitmap frame = GameThread.snapshot();
		assertNotNull(frame);
		int first = frame.getPixel(0, 0);
		boolean differs = false;
		// Samples every fourth pixel both ways and stops at the first one unlike the top-left
		// pixel; a one-colour frame fails.
		for (int y = 0; y < frame.getHeight() && !differs; y += 4)
			for (int x = 0; x < frame.getWidth() && !differs; x += 4)
				differs = frame.getPixel(x, y) != first;
		assertTrue("title frame not blank", differs);
	}

	@Test
	public void failedSmsEndsUnpaid() throws Exception {
		confirm(3);
		ShadowSmsManager.TextSmsParams sms = lastSms();
		assertEquals(RewardConfig.itemCodes[3], sms.getText());
		assertTrue(shadowOf(activity).getDialogById(0).isShowing());
		answer(sms, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("SMS billing failed", ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog only drops the managed dialog (Android also dismisses it).
		assertNull(shadowOf(activity).getDialogById(0));
		assertFalse(GameActivity.doubleExp);
		assertEquals(-1, GameActivity.paidProduct);
		assertEquals(0, ShopPage.gemsPaid);
		// The same params object means no retry SMS followed the failure.
		assertSame(sms, lastSms());
	}

	@Test
	public void twoPaidSmsGrantOnceAndSurviveRestart() throws Exception {
		confirm(3);
		ShadowSmsManager.TextSmsParams first = lastSms();
		answer(first, Activity.RESULT_OK);
		ShadowSmsManager.TextSmsParams second = lastSms();
		// A paid answer to the first SMS makes the game send a second one, a new params object,
		// and grant nothing yet.
		assertNotSame(first, second);
		assertTrue(GameActivity.smsSentFlags[3]);
		assertFalse(GameActivity.doubleExp);
		assertNull(shadowOf(activity).getDialogById(0));
		assertTrue(shadowOf(activity).getDialogById(1).isShowing());

		// Only the answer to the second SMS grants: the double-experience flag, product 3 and gems
		// equal to the parsed limit.
		answer(second, Activity.RESULT_OK);
		assertSame("no third SMS", second, lastSms());
		assertNull(shadowOf(activity).getDialogById(1));
		assertTrue(GameActivity.doubleExp);
		assertEquals(3, GameActivity.paidProduct);
		assertEquals(Integer.parseInt(RewardConfig.itemLimits[3]), ShopPage.gemsPaid);
		assertFalse(GameActivity.smsSentFlags[3]);

		// A late paid answer grants nothing more.
		GameActivity.paidProduct = -1;
		// paidProduct was reset first, so a repeat grant would show by setting it back to 3.
		answer(second, Activity.RESULT_OK);
		assertEquals(-1, GameActivity.paidProduct);
		assertSame(second, lastSms());

		// Restart: the flags come back from the saved ones.
		controller.pause().stop().destroy();
		// Cleared by hand so the true read after setup can only come from what the new activity
		// restores.
		GameActivity.doubleExp = false;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		assertTrue(GameActivity.doubleExp);
		assertEquals(2, activity.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("feesHasPaid", 0));
	}

	@Test
	public void pauseShowsPauseScreenAndTapResumes() throws Exception {
		controller.pause();
		// Pausing changes the state at once, with no waiting; after resume it must stay there for
		// 300 ms, so it does not resume by itself.
		assertEquals(102, GameLoop.mState);
		controller.resume();
		until(() -> false, 300);
		assertEquals(102, GameLoop.mState);
		// A corner away from the title's buttons, so the tap only resumes.
		tap(780, 20);
		// Tap coordinates are in game units; the state must leave 102 within 2 s and land back on
		// the title.
		assertTrue(until(() -> GameLoop.mState != 102, 2000));
		assertEquals(100, GameLoop.mState);
	}

	/** Back on the title shows the exit screen, back there returns; then -6 and back end the game. */
	@Test
	public void backOnTheTitleLeavesThroughTheExitScreens() throws Exception {
		GameThread t = GameThread.instance();
		assertTrue(t.isAlive());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(106, GameLoop.mState);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue("title again", until(() -> GameLoop.mState == 100 && !GameLoop.showLogo, 2000));
		key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_MENU);
		// After back and then menu the activity must still be running; only the next back ends the
		// game.
		until(() -> false, 300);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		// The game thread must stop within 5 s and the activity must be finishing.
		assertTrue(until(() -> !t.isAlive(), 5000));
		assertTrue(activity.isFinishing());
	}

	/** A tap where the title's rate and more-games areas overlap opens one page, the rate page. */
	@Test
	public void titleLinkTapOpensOnePage() throws Exception {
		// Drains intents started earlier, so only one started by the tap is counted; the loop body
		// is empty.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		tap(50, 295);
		assertTrue(until(() -> shadowOf(activity).peekNextStartedActivity() != null, 2000));
		assertEquals("market://search?q=pname:" + activity.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
		// A further 300 ms with no second intent shows the overlapping areas opened one page, not
		// two.
		until(() -> false, 300);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void confirm(int product) throws Exception {
		// purchase opens an AlertDialog titled with the product's name; idle after the click runs
		// what the click posted, including the SMS send.
		activity.purchase(product);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RewardConfig.itemNames[product], shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		// Null before any send; the same object until a new send, which the tests check with
		// assertSame.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The test's own answer to an SMS's sent-intent. */
	private void answer(ShadowSmsManager.TextSmsParams sms, int code) {
		// The PendingIntent's saved intent goes out as an ordered broadcast whose initial result
		// code is the given code, which is how the receiver sees the network's answer; idle
		// delivers it.
		activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, code, null, null);
		idle();
	}

	private void tap(float x, float y) {
		// Down then up at one point, each with a fresh uptime; multiplying by scaleX and scaleY
		// turns game units into view pixels, e.g. x 50 with scaleX 2 becomes 100.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(now, now, action, x * GameLoop.scaleX, y * GameLoop.scaleY, 0);
			GameThread.view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the game thread goes on, until c holds or ms have passed. */
	private static boolean until(BooleanSupplier c, long ms) throws InterruptedException {
		// ms / 10 rounds of idle, check and 10 ms sleep, e.g. 2000 gives 200 rounds; the last
		// check catches a condition met during the final sleep, and under 10 ms only that check
		// runs.
		for (long i = 0; i < ms / 10; i++) {
			idle();
			if (c.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return c.getAsBoolean();
	}
}
