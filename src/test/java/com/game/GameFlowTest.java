/*
 * Plays the real game end to end under Robolectric by dispatching taps to the game view and keys
 * to the activity. Each test starts GameActivity, waits for the game thread to reach the title
 * (mState 100), then reads the live GameLoop taken from GameThread by reflection. Effects arrive
 * on the game thread, so every check goes through until, which pumps the main looper and polls a
 * condition. Static game state is reset before each launch, and the thread is waited on after
 * exitGame.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obvator.lostKingdom.GameActivity;
import com.obvator.lostKingdom.GameThread;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The game's jobs from the title, played through the running game with taps and keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFlowTest {
	private GameActivity activity;
	/**
	 * The running thread's loop; game, menu sprites and page mode are all read through it.
	 */
	private GameLoop loop;

	@Before
	public void launch() throws Exception {
		// Static game state outlives a test in the same sandbox.
		GameLoop.mState = 0;
		GameLoop.itemsLoaded = false;
		GameActivity.paidProduct = -1;
		ShopPage.gemsPaid = 0;
		ConfirmDialog.saveSlots = null;
		// Leaves DialogHelper.current null at the start, which the tests read as "no prompt
		// shown".
		DialogHelper.dismiss();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Startup gets up to 60 s to reach state 100, the title.
		assertTrue("title reached", until(() -> GameLoop.mState == 100, 60000));
		// GameThread's loop field is private, so it is opened by reflection.
		Field f = GameThread.class.getDeclaredField("loop");
		f.setAccessible(true);
		loop = (GameLoop) f.get(GameThread.instance());
	}

	@After
	public void exit() throws Exception {
		// The thread is read before exitGame, then polled for up to 5 s until it has ended; the
		// wait's result is not asserted.
		GameThread t = GameThread.instance();
		activity.exitGame();
		until(() -> !t.isAlive(), 5000);
	}

	@Test
	public void newGameEntersStartMapUnderItsBanner() throws Exception {
		newGame(2);
		// Class 2 is the third card; the banner must appear within 1 s of entering the map.
		assertTrue("banner shown on entry", until(() -> loop.game.bannerVisible, 1000));
		assertEquals(2, loop.game.classIndex);
		assertEquals(0, loop.game.mapIndex);
		assertEquals(0, loop.game.bannerTextIndex);
		assertTrue("banner hides", until(() -> !loop.game.bannerVisible, 5000));
		// After the banner hides, the state is still 101.
		assertEquals(101, GameLoop.mState);
	}

	@Test
	public void saveAndQuitThenContinueRestoresTheHero() throws Exception {
		newGame(0);
		MainScene hero = loop.game.player;
		// A new hero does not hold these values, so finding them after Continue shows they came
		// from the save.
		hero.gold = 777;
		hero.attrs[25] = 5;
		quitToTitle();
		// Slot 0 now holds a save, so tapping it continues the game instead of opening the class
		// page.
		tapSlot(0);
		assertTrue("continued", until(() -> GameLoop.mState == 101, 5000));
		// A different player object shows the hero was rebuilt from storage.
		assertTrue(hero != loop.game.player);
		assertEquals(777, loop.game.player.gold);
		assertEquals(5, loop.game.player.attrs[25]);
		assertEquals(0, loop.game.mapIndex);
	}

	/** Quit to the title, delete the saved slot after confirming, and a new game in it plays. */
	@Test
	public void deletedSlotTakesANewGameAfterQuit() throws Exception {
		newGame(0);
		quitToTitle();
		// Same menuSprites frame as tapSlot, but piece 5 and no 120 px shift.
		short[] del = loop.getPoint(loop.menuSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 1, 5);
		tap(del[0], del[1]);
		assertTrue("asks", until(() -> DialogHelper.current != null, 3000));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(until(() -> DialogHelper.current == null, 3000));
		// Extra time for the game thread to act on the answer before the state is read.
		Thread.sleep(300);
		assertEquals("no keeps the slot, and no game starts", 120, GameLoop.mState);
		// labels[81] is the text an emptied slot takes, as the checks after the yes answer show.
		assertFalse(ConfirmDialog.saveSlots[0].equals(loop.game.labels[81]));
		tap(del[0], del[1]);
		assertTrue("asks", until(() -> DialogHelper.current != null, 3000));
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(until(() -> ConfirmDialog.saveSlots[0].equals(loop.game.labels[81]), 3000));
		// Slot 0's save is kept under the "save1" key of the "data" preferences.
		assertFalse(activity.getSharedPreferences("data", Context.MODE_PRIVATE).contains("save1"));
		short[] card = loop.getPoint(loop.menuSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 1, 0);
		tap(card[0], card[1]);
		assertTrue(until(() -> loop.pageMode == 1, 3000));
		// x 130 is near the first class card (133 + 267 * 0); then OK.
		tap(130, 200);
		tap(400, 425);
		assertTrue("playing", until(() -> GameLoop.mState == 101, 5000));
		int ticks = loop.game.ticks[0];
		// The tick counter must rise by more than 10, showing play runs on after a game starts in
		// a deleted slot.
		assertTrue("play goes on", until(() -> loop.game.ticks[0] > ticks + 10, 3000));
		assertTrue(GameThread.instance().isAlive());
	}

	@Test
	public void returnToTownCostsGoldOrOffersGold() throws Exception {
		newGame(0);
		MainScene hero = loop.game.player;
		// With no gold, the return cannot be paid.
		hero.gold = 0;
		tapTown();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue("gold offer", until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 3000));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// The offer's title is the name of product 4 in RewardConfig.itemNames.
		assertEquals(RewardConfig.itemNames[4], shadowOf(offer).getTitle());
		assertEquals("Not enough gold.", String.join(" ", shownLines()));
		assertEquals(0, loop.game.mapIndex);
		// Declining leaves the "Not enough gold." message up until the centre key closes it.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		key(KeyEvent.KEYCODE_DPAD_CENTER); // closes the message
		assertTrue(until(() -> DialogHelper.current == null, 3000));

		hero.gold = 1000;
		tapTown();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue("in town", until(() -> loop.game.mapIndex == 68, 5000));
		// The price is 50 per level in attrs[25]: at level 1, 1000 - 50 = 950 remains.
		assertEquals(1000 - 50 * hero.attrs[25], hero.gold);
		assertEquals(11, hero.state[0]);
		assertEquals(10, hero.state[1]);
	}

	/** A key walks while held: once the shell hands on its release, the hero stops. */
	@Test
	public void releasedKeyStopsTheWalk() throws Exception {
		newGame(0);
		assertTrue(until(() -> !loop.game.bannerVisible, 5000));
		MainScene hero = loop.game.player;
		int x = hero.attrs[0];
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// until with a condition that is never true is a timed wait that keeps the main looper
		// running.
		until(() -> false, 200);
		int stopped = hero.attrs[0];
		assertTrue("walked", stopped > x);
		// The key was released 80 ms after its press, so x must stay put for the next 500 ms.
		until(() -> false, 500);
		assertEquals("stopped", stopped, hero.attrs[0]);
	}

	@Test
	public void firstSkillPointRunsTheSkillTutorial() throws Exception {
		newGame(0);
		// Per this test, 100 experience is enough for the first skill point.
		loop.game.player.addExp(100, false);
		assertTrue("hint", until(() -> DialogHelper.current != null, 3000));
		assertEquals("Enter the Skill menu", String.join(" ", shownLines()));
		// The script opens the skill menu itself, seen as a non-null mapPanel.
		assertTrue("menu opened by the script", until(() -> loop.game.mapPanel != null, 3000));
		assertTrue("script ends", until(() -> !loop.game.tutorial.skillTutorial, 10000));
	}

	/** Title Start, the empty first slot, class card cls, OK: play. */
	private void newGame(int cls) throws Exception {
		// (400, 160) is the title's Start in game coordinates; tap scales them.
		tap(400, 160);
		assertTrue("slot page", until(() -> GameLoop.mState == 120, 3000));
		tapSlot(0);
		assertTrue("class page", until(() -> loop.pageMode == 1, 3000));
		// Cards sit 267 apart from x 133: cls 0 gives 133, 1 gives 400, 2 gives 667.
		tap(133 + 267 * cls, 200);
		tap(400, 425);
		// mapIndex >= 0 also waits for the map to be entered, not only for the state.
		assertTrue("playing", until(() -> GameLoop.mState == 101 && loop.game.mapIndex >= 0, 10000));
	}

	/** In play: -7 asks to save and quit, -6 answers yes. */
	private void quitToTitle() throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		assertTrue("asks", until(() -> DialogHelper.current != null, 3000));
		key(KeyEvent.KEYCODE_MENU);
		assertTrue("title", until(() -> GameLoop.mState == 100, 5000));
		// Start again, to leave the test on the slot page.
		tap(400, 160);
		assertTrue("slot page", until(() -> GameLoop.mState == 120, 3000));
	}

	private void tapSlot(int t) throws Exception {
		short[] p = loop.getPoint(loop.menuSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 1, t);
		// The tap lands 120 px above the point that getPoint gives for piece t.
		tap(p[0], p[1] - 120);
	}

	/** The HUD TOWN button (itemVectors piece 16) asks to return for 50 gold a level. */
	private void tapTown() throws Exception {
		short[] p = loop.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 16, loop.wrapCoords);
		tap(p[0], p[1]);
		assertTrue("asks", until(() -> DialogHelper.current != null, 3000));
	}

	private String[] shownLines() throws Exception {
		Field f = DialogHelper.class.getDeclaredField("lines");
		f.setAccessible(true);
		// Callers first wait for a current dialog, since reading an instance field on null throws
		// NullPointerException.
		return (String[]) f.get(DialogHelper.current);
	}

	private void tap(float x, float y) throws Exception {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			// Game coordinates times scaleX and scaleY give view pixels; for example, x 400 at
			// scale 1.5 is 600.
			MotionEvent e = MotionEvent.obtain(now, now, action, x * GameLoop.scaleX, y * GameLoop.scaleY, 0);
			GameThread.view.dispatchTouchEvent(e);
			e.recycle();
			// A 60 ms pause after each of down and up, and 100 ms more at the end, gives the game
			// thread time to take each event.
			until(() -> false, 60);
		}
		until(() -> false, 100);
	}

	private void key(int code) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		until(() -> false, 80);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		until(() -> false, 40);
	}

	/** Runs the main looper while the game thread goes on, until c holds or ms have passed. */
	private static boolean until(BooleanSupplier c, long ms) throws InterruptedException {
		for (long i = 0; i < ms / 10; i++) {
			// Runs the tasks queued on the main thread, such as dialogs shown from the game.
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return c.getAsBoolean();
	}
}
