/*
 * Hosts the game on Android. onCreate restores the persisted pay flags, registers for SMS-sent
 * results, builds a frame holding the game view, its label and a hidden bottom panel, and asks for
 * the SMS permission; the game thread starts later, when the view first gets a size. Lifecycle and
 * key events go to the running GameLoop, pausing, resuming and steering it. A purchase runs from a
 * confirm dialog through sendSms, which counts billing messages, to confirmPurchase, which on the
 * main thread saves state and hands paidProduct to the game. The flags are static and volatile
 * because threads share them.
 */
package com.obvator.lostKingdom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.game.GameLoop;
import com.game.RewardConfig;
import com.game.ShopPage;
import com.google.android.gms.ads.Ad;
import com.google.android.gms.ads.c_2;

import compat.micro.edition.lcdui.Image;

import java.io.IOException;

/**
 * The game's activity: the view tree, the game's start (by GameSurfaceView), pause, keys, links,
 * exit, the SMS billing of RewardConfig's ten products and the ads (stand-ins).
 */
public final class GameActivity extends Activity {
	/**
	 * The receiver filter in onCreate and the PendingIntent in sendSms both use this action, so
	 * the two must change together.
	 */
	static final String ACTION_SMS_SENT = "com.obvator.lostKingdom.SMS_SENT";
	/** Not in the sources: the billing number is the operator's; the game's contact number stands in. */
	static final String SMS_NUMBER = "5550100000";
	/**
	 * The address openMoreGames opens.
	 */
	static final String URL = "http://wapgame.189.cn";

	/**
	 * Set first thing in onCreate; prefs() and the loaders that call getInstance dereference it,
	 * so none of them may run before onCreate.
	 */
	static GameActivity instance;

	public static volatile boolean soundOn = true;
	// Pay flags, persisted: product 0, 3, 2, 5, 6, 7, 8, 9 bought.
	public static volatile boolean unlocked;
	public static volatile boolean doubleExp;
	public static volatile boolean gameStarted;
	public static volatile boolean payForBox;
	public static volatile boolean payForWeapon;
	public static volatile boolean payForGame;
	public static volatile boolean soundPlaying;
	public static volatile boolean musicOn;
	/** The product granted last, for the game to apply once and reset to -1. */
	public static volatile int paidProduct = -1;
	static volatile boolean vibrationOn;
	static volatile boolean debugMode;
	static volatile boolean inited;

	/**
	 * The product whose purchase is in progress, or -1 for none; it is set when the user confirms,
	 * and confirmPurchase or resetPurchaseState clears it.
	 */
	static int pendingPurchaseIndex = -1;
	/**
	 * One entry per RewardConfig product, persisted as sms0 to sms9; a set entry makes the next
	 * purchase of that product start its count at 1, so only one SMS goes out before it completes.
	 */
	static boolean[] smsSentFlags = new boolean[10];
	/** SMS sent for the pending purchase; the second confirmed one ends it. */
	private static int smsCount;

	boolean adDismissed;
	boolean finishOnResume;
	Ad fullScreenAd;
	Ad bannerAd;
	private FrameLayout panel;
	private SmsResultReceiver receiver;

	public static GameActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This must follow the assignment to instance, because prefs() reads it.
		loadPayFlags();
		receiver = new SmsResultReceiver(this);
		// The three-argument overload and RECEIVER_NOT_EXPORTED exist from API 33; older releases
		// take the two-argument form.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, new IntentFilter(ACTION_SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter(ACTION_SMS_SENT));
		fullScreenAd = new Ad(new GameInterstitialListener(this, this));
		bannerAd = new Ad(new InterstitialReloadListener(this, this));

		GameSurfaceView view = new GameSurfaceView(this);
		// Set before the view is laid out: its first onSizeChanged starts the game thread, and
		// pump draws through this static view.
		GameThread.view = view;
		FrameLayout root = new FrameLayout(this);
		root.addView(view);
		root.addView(view.label, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		panel = new FrameLayout(this);
		panel.setVisibility(View.GONE);
		// The panel is 320 by 50 density-independent pixels, for example 640 by 100 px at density
		// 2.
		float dp = getResources().getDisplayMetrics().density;
		root.addView(panel, new FrameLayout.LayoutParams((int) (320 * dp), (int) (50 * dp), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
		bannerAd.a(new c_2().a());
		loadFullScreenAd();
		// SEND_SMS is a runtime permission from API 23; the result of the request is not awaited
		// here.
		if (Build.VERSION.SDK_INT >= 23)
			requestPermissions(new String[] { android.Manifest.permission.SEND_SMS }, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		finishOnResume = true;
		GameThread t = GameThread.instance();
		// A finishing activity is not paused, so a game ended by finishAdFlow keeps running to its
		// next frame and stops there.
		if (t != null && !isFinishing())
			t.loop.beginPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		finishOnResume = false;
		GameThread t = GameThread.instance();
		// The thread exists only after the view's first size, so an earlier resume does nothing
		// here.
		if (t != null)
			t.loop.endPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GameThread t = GameThread.instance();
		int key = gameKey(keyCode);
		// Keys that gameKey does not map, and every key pressed before the game thread exists, get
		// the system's default handling.
		if (t == null || key == 0)
			return super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK && GameLoop.mState == 100) {
			// BACK on the title: the exit screens (state 106, step 0).
			try {
				// A failed load leaves splashImage as it was; the state change below still
				// happens.
				t.loop.splashImage = Image.load("/logo/exit.png");
			} catch (IOException e) {
			}
			GameLoop.showLogo = true;
			GameLoop.mState = 106;
			return true;
		}
		// Down events go to setKey and up events to handleKeyCode, and both map through gameKey,
		// so the game sees the same code for each.
		t.loop.setKey(key);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GameThread t = GameThread.instance();
		int key = gameKey(keyCode);
		if (t == null || key == 0)
			return super.onKeyUp(keyCode, event);
		t.loop.handleKeyCode(key);
		return true;
	}

	/** Android key code -> GameLoop key code, 0 for none. */
	static int gameKey(int keyCode) {
		// The negative codes are the directions, fire and the two soft keys; anything else except
		// digits maps to 0.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		}
		// Example: KEYCODE_5 is 12, so 48 + 12 - 7 = 53, the character code of '5'; digits thus
		// arrive as '0' to '9'.
		return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? 48 + keyCode - KeyEvent.KEYCODE_0 : 0;
	}

	/** Shows or hides the banner panel (UI thread). */
	public void setPanelVisible(Boolean visible) {
		panel.setVisibility(visible.booleanValue() ? View.VISIBLE : View.GONE);
	}

	void postHideBanner() {
		// Posting runs the hide on the UI thread, so a caller on the game thread can use this
		// method.
		panel.post(new Runnable() {
			public void run() {
				setPanelVisible(Boolean.FALSE);
			}
		});
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void openMoreGames() {
		openUrl(URL);
	}

	/** The "rate" button: the store's search for this game. */
	public void openGoogleSearch() {
		openUrl("market://search?q=pname:" + getPackageName());
	}

	/** Ends the game: after the full-screen ad if one is loaded, else at once. */
	public void exitGame() {
		runOnUiThread(new Runnable() {
			public void run() {
				adDismissed = true;
				// When a() returns false, the game ends at once through finishAdFlow; when it
				// returns true, b() is called instead and this method does not finish.
				if (fullScreenAd.a())
					fullScreenAd.b();
				else
					finishAdFlow(GameActivity.this);
			}
		});
	}

	static void finishAdFlow(GameActivity activity) {
		// The game thread is told to stop before the activity finishes, so onPause skips its pause
		// and the loop can reach its exit check.
		GameThread.exit();
		activity.finish();
	}

	void loadFullScreenAd() {
		fullScreenAd.a(new c_2().a());
	}

	/** Starts the purchase of RewardConfig product n (UI thread): confirm, then two billing SMS. */
	public void purchase(final int n) {
		// The price shown is itemLimits[n] followed by the yuan sign; confirmPurchase parses the
		// same string with Integer.parseInt, so it has to stay a plain integer.
		new AlertDialog.Builder(this).setTitle(RewardConfig.itemNames[n])
				.setMessage(RewardConfig.itemDescriptions[n] + "\n" + RewardConfig.itemLimits[n] + "元")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						pendingPurchaseIndex = n;
						// The count starts at 1 when the product's first SMS is flagged as sent,
						// so the first sendSms call goes straight to message 2/2.
						smsCount = smsSentFlags[n] ? 1 : 0;
						// The non-cancelable wait dialog is shown before the send, so it covers
						// the whole time the SMS is out.
						showDialog(0);
						sendSms(GameActivity.this, n);
					}
				}).setNegativeButton(android.R.string.cancel, new CancelDialogListener(this)).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 gives the message 1/2 and id 1 gives 2/2; only the first gets the dismiss listener.
		AlertDialog d = new AlertDialog.Builder(this).setCancelable(false)
				.setMessage("Sending text message " + (id + 1) + "/2. Please wait.").create();
		if (id == 0)
			d.setOnDismissListener(new WaitingDialogDismissListener(this));
		return d;
	}

	/** Sends billing SMS idx; once the second is confirmed, the purchase ends paid instead. */
	static void sendSms(GameActivity a, int idx) {
		// Each call raises the count. Starting from 0, calls one and two send SMS 1 and 2, and
		// call three confirms the purchase instead of sending. Starting from 1, only one SMS goes
		// out before the confirming call.
		if (++smsCount > 2) {
			smsCount = 0;
			a.confirmPurchase(idx, true);
			return;
		}
		if (smsCount == 2) {
			// Swaps the 1/2 wait dialog for the 2/2 one before the second send.
			a.removeDialog(0);
			a.showDialog(1);
		}
		// Request code idx gives each product its own PendingIntent; setPackage keeps the
		// broadcast inside this app, which matches the non-exported registration.
		PendingIntent sent = PendingIntent.getBroadcast(a, idx, new Intent(ACTION_SMS_SENT).setPackage(a.getPackageName()),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// The message body is the product's code from RewardConfig; only a sent result is
		// requested, with no delivery intent.
		SmsManager.getDefault().sendTextMessage(SMS_NUMBER, null, RewardConfig.itemCodes[idx], sent, null);
	}

	/**
	 * The outcome of purchase idx, handled after the receiver's own steps. Paid: the flags are
	 * saved, the price counts for the recharge tiers and the game gets the product.
	 */
	final void confirmPurchase(final int idx, final boolean paid) {
		// Posting to the main looper runs the dialog and Toast calls on the UI thread, whichever
		// thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.d("purchase", idx + (paid ? " paid" : " not paid"));
				// An unpaid outcome is only logged; the pending product and the count are left as
				// they are.
				if (!paid)
					return;
				removeDialog(1);
				savePayFlags();
				// For example, a price string of "10" adds 10 to gemsPaid; a non-numeric price
				// throws NumberFormatException here on the main thread.
				ShopPage.gemsPaid += Integer.parseInt(RewardConfig.itemLimits[idx]);
				RewardConfig.saveRewardState();
				paidProduct = idx;
				pendingPurchaseIndex = -1;
				Toast.makeText(GameActivity.this, "Purchase successful", Toast.LENGTH_SHORT).show();
			}
		});
	}

	static void resetPurchaseState() {
		// Clears the pending product and the SMS count together, so the next purchase begins from
		// the count that purchase() sets.
		pendingPurchaseIndex = -1;
		smsCount = 0;
	}

	private static SharedPreferences prefs() {
		return instance.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	static void saveSmsFlag(int idx) {
		// commit writes synchronously and returns only once the value is stored.
		prefs().edit().putBoolean("sms" + idx, smsSentFlags[idx]).commit();
	}

	static void savePayFlags() {
		// Writes all eight flags in one commit; saveSmsFlag saves smsSentFlags separately.
		prefs().edit().putBoolean("unlocked", unlocked).putBoolean("doubleExp", doubleExp)
				.putBoolean("gameStarted", gameStarted).putBoolean("payForBox", payForBox)
				.putBoolean("payForWeapon", payForWeapon).putBoolean("payForGame", payForGame)
				.putBoolean("soundPlaying", soundPlaying).putBoolean("musicOn", musicOn).commit();
	}

	static void loadPayFlags() {
		SharedPreferences p = prefs();
		unlocked = p.getBoolean("unlocked", false);
		doubleExp = p.getBoolean("doubleExp", false);
		gameStarted = p.getBoolean("gameStarted", false);
		payForBox = p.getBoolean("payForBox", false);
		payForWeapon = p.getBoolean("payForWeapon", false);
		payForGame = p.getBoolean("payForGame", false);
		soundPlaying = p.getBoolean("soundPlaying", false);
		musicOn = p.getBoolean("musicOn", false);
		// Reads sms0 to sms9, one key per entry; a missing key reads as false.
		for (int i = 0; i < smsSentFlags.length; i++)
			smsSentFlags[i] = p.getBoolean("sms" + i, false);
	}
}
