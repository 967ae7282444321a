/*
 * Runs a Slick activity under Robolectric and checks the lines its native calls leave in a
 * captured System.err buffer. setUp swaps the stream before the activity is built, so lines
 * printed at startup are kept, and tearDown stops the timer and puts the stream back. The helpers
 * run the paused main looper, poll the buffer with a time limit, draw into a small bitmap and
 * dispatch a touch. Most checks need an idle() first, because the activity posts much of its work
 * to the main looper.
 */
package com.elnerel.App;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.elnerel.Slick.Slick;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts Slick as Robolectric does and reads what reaches the native stand-in from its lines on
 * System.err.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Restored in tearDown so that output from later tests reaches the real stream again.
	 */
	PrintStream old_err;
	/**
	 * Holds everything printed during one test; tests call reset() when only later output should
	 * count.
	 */
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	ActivityController<Slick> controller;
	App slick;

	@Before
	public void setUp() {
		old_err = System.err;
		// Autoflush is on, so each printed line is in the buffer before out() reads it.
		System.setErr(new PrintStream(err, true));
		controller = Robolectric.buildActivity(Slick.class).setup();
		slick = controller.get();
		// Runs the work posted during setup; startInitsNativeAppOnceLaidOut relies on this to see
		// a nonzero jni_app.
		idle();
	}

	@After
	public void tearDown() {
		// Passing 0 stops the timer, as timerSkipsTicksWhileDirtyAndStopsOnZero shows, so no ticks
		// from this activity keep printing after the stream is restored.
		slick.ManageTimer(0);
		System.setErr(old_err);
	}

	void idle() {
		// Robolectric's main looper only runs posted tasks when asked, so this runs every task
		// that is due at the current clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String out() {
		return err.toString();
	}

	void draw() {
		// Any bitmap size works here; only the call reaching the native side is checked.
		slick.main_view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}

	/** Runs the main looper until the stand-in has printed line, for at most 5 s. */
	void waitFor(String line) throws InterruptedException {
		// 500 rounds of 10 ms give the 5 s limit; if the line never appears, sent() fails with the
		// whole output.
		for (int i = 0; i < 500 && !out().contains(line); i++) {
			Thread.sleep(10);
			idle();
		}
		sent(line);
	}

	/** Runs the main looper for ms while timers may tick. */
	void runFor(int ms) throws InterruptedException {
		// ms / 10 rounds down, so runFor(15) sleeps only once.
		for (int i = 0; i < ms / 10; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	void sent(String line) {
		assertTrue(line + " in " + out(), out().contains(line));
	}

	void touch() {
		// x=12 and y=34 reappear in touchIsSent's expected line, and action 0 is ACTION_DOWN.
		slick.main_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startInitsNativeAppOnceLaidOut() {
		assertSame(slick.view_group, slick.main_view.getParent());
		assertNotEquals(0, slick.jni_app);
		sent("JniInit sdk=35 view=set -> " + slick.jni_app);
	}

	@Test
	public void noNativeCallBeforeFinishInit() {
		// Drops what the setUp activity printed, so only the second activity's output is checked.
		err.reset();
		// Only create() runs, with no setup() and no idle, so jni_app stays 0.
		slick = Robolectric.buildActivity(Slick.class).create().get();
		assertEquals(0, slick.jni_app);
		touch();
		slick.onKeyDown(KEYCODE_A, new KeyEvent(ACTION_DOWN, KEYCODE_A));
		slick.main_view.layout(0, 0, 100, 50);
		slick.main_view.dispatchWindowFocusChanged(true);
		draw();
		// An empty buffer shows that touch, key, layout, focus and draw all printed nothing.
		assertEquals("", out());
	}

	@Test
	public void drawHandsCanvasToNativeAndClearsDirty() {
		slick.main_view.invalidate();
		assertTrue(slick.main_view.dirty);
		draw();
		assertFalse(slick.main_view.dirty);
		sent("JniViewDraw app=" + slick.jni_app);
	}

	@Test
	public void touchIsSent() {
		touch();
		sent("JniSendTouch app=" + slick.jni_app + " x=12 y=34 action=0");
	}

	@Test
	public void keysAreSentDownAndUpAndShortMenuOnRelease() {
		slick.onKeyDown(KEYCODE_A, new KeyEvent(ACTION_DOWN, KEYCODE_A));
		slick.onKeyUp(KEYCODE_A, new KeyEvent(ACTION_UP, KEYCODE_A));
		slick.onKeyDown(KEYCODE_MENU, new KeyEvent(ACTION_DOWN, KEYCODE_MENU));
		// Menu is not sent on key down; it goes out only at release, and then as key=82 down=true,
		// while A (29) is sent both down and up.
		assertFalse(out().contains("key=82"));
		slick.onKeyUp(KEYCODE_MENU, new KeyEvent(ACTION_UP, KEYCODE_MENU));
		String app = "app: JniSendKey app=" + slick.jni_app;
		sent(app + " key=29 down=true\n" + app + " key=29 down=false\n" + app + " key=82 down=true");
	}

	@Test
	public void longMenuPressIsNotSent() {
		// A repeat count of 2 marks a long press; the release that follows sends nothing either.
		slick.onKeyDown(KEYCODE_MENU, new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_MENU, 2));
		slick.onKeyUp(KEYCODE_MENU, new KeyEvent(ACTION_UP, KEYCODE_MENU));
		assertFalse(out().contains("JniSendKey"));
	}

	@Test
	public void sizeAndFocusChangesAreSent() {
		slick.main_view.layout(0, 0, 100, 50);
		controller.windowFocusChanged(false);
		sent("JniReinitScreen app=" + slick.jni_app);
		sent("JniFocusChange app=" + slick.jni_app + " focus=false");
	}

	@Test
	public void timerTicksOnUiThread() throws InterruptedException {
		draw();
		// The draw before the timer starts clears dirty, since ticks are skipped while the view is
		// dirty.
		slick.ManageTimer(20);
		waitFor("JniTimer app=" + slick.jni_app);
	}

	@Test
	public void timerSkipsTicksWhileDirtyAndStopsOnZero() throws InterruptedException {
		slick.ManageTimer(10);
		slick.main_view.invalidate();
		runFor(150);
		assertFalse(out().contains("JniTimer"));
		draw();
		waitFor("JniTimer");
		slick.ManageTimer(0);
		// Lets ticks already due run before reset, so only ticks after the stop could fail the
		// check.
		runFor(30);
		err.reset();
		runFor(150);
		assertFalse(out().contains("JniTimer"));
	}

	@Test
	public void delayedCallRunsOnceAndCancelDropsIt() {
		slick.CreateDelayed(7);
		// The handle from CreateDelayed(8) is cancelled before the looper runs, so only context 7
		// fires.
		slick.CancelDelayed(slick.CreateDelayed(8));
		idle();
		idle();
		sent("JniRunDelayed context=7\n");
		// The first and last positions match only when exactly one JniRunDelayed line was printed.
		assertEquals(out().indexOf("JniRunDelayed context=7"), out().lastIndexOf("JniRunDelayed"));
	}

	@Test
	public void infoShowsDialogAndOkKeepsAppRunning() {
		slick.Info("Low memory", 12);
		AlertDialog dialog = dialog();
		assertEquals("Info", shadowOf(dialog).getTitle());
		// Info with a number joins the text and the number with one space.
		assertEquals("Low memory 12", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(slick.isFinishing());
		slick.Info("Plain");
		assertEquals("Plain", shadowOf(dialog()).getMessage());
	}

	@Test
	public void fatalStopsTimerAndDelayedCallsAndOkFinishes() throws InterruptedException {
		draw();
		slick.ManageTimer(10);
		// The posted tasks can run only if Fatal runs this thread's looper; the first presses OK
		// and the second ends the loop so the thread finishes within the 5 s join.
		Thread thread = new Thread(() -> {
			Looper.prepare();
			Handler handler = new Handler(Looper.myLooper());
			handler.post(() -> {
				assertEquals("Fatal error", shadowOf(dialog()).getTitle());
				assertEquals("Disk full", shadowOf(dialog()).getMessage());
				dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			});
			handler.post(() -> Looper.myLooper().quitSafely());
			slick.Fatal("Disk full");
		});
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(slick.isFinishing());
		assertNull(slick.timer);
		// A delayed call made after Fatal must not run, and no timer tick may follow.
		slick.CreateDelayed(9);
		runFor(100);
		assertFalse(out().contains("JniRunDelayed"));
		assertFalse(out().contains("JniTimer"));
	}

	@Test
	public void searchKeyShowsInfo() {
		slick.onSearchRequested();
		assertEquals("Info", shadowOf(dialog()).getTitle());
		assertEquals("onSearchRequested!", shadowOf(dialog()).getMessage());
	}

	@Test
	public void activeTextFieldReachesNative() throws InterruptedException {
		// The id passed here is the ted=5 that shows up in every expected line.
		App.EditTextHelper ted = slick.CreateTedHelper(5);
		ted.Activate(true);
		assertSame(slick.view_group, ted.getParent());
		assertEquals(300, ted.getLayoutParams().width);
		assertEquals(80, ted.getLayoutParams().height);
		assertTrue(ted.hasFocus());
		waitFor("JniTedTimer ted=5");
		ted.setText("hi");
		ted.setSelection(1);
		// Setting "hi" on empty text gives start 0, before 0 and count 2.
		sent("JniTedTextChanged ted=5 text=hi start=0 before=0 count=2");
		sent("JniTedSelectionChanged ted=5 start=1 end=1");
		// DPAD_UP is not consumed, so it is left for other handlers.
		assertFalse(ted.onKeyDown(KEYCODE_DPAD_UP, new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_UP)));
		ted.onKeyDown(KEYCODE_DPAD_CENTER, new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
		ted.onKeyDown(KEYCODE_DEL, new KeyEvent(ACTION_DOWN, KEYCODE_DEL));
		// DPAD_CENTER is sent as start=-2 and DEL as start=-1, both with null text.
		sent("ted=5 text=null start=-2 before=-1 count=-1");
		sent("ted=5 text=null start=-1 before=-1 count=-1");
		ted.layout1(10, 20, 110, 60);
		assertEquals(10, ted.getLeft());
		assertEquals(60, ted.getBottom());
		ted.ClickBegin();
		waitFor("JniTedLongClick ted=5");
		ted.ClickEnd();
		// ClickEnd clears the long-click timer.
		assertNull(ted.long_t_timer);
		ted.Activate(false);
	}

	@Test
	public void inactiveTextFieldSendsNothingAndSameStateChangesNothing() throws InterruptedException {
		App.EditTextHelper ted = slick.CreateTedHelper(6);
		ted.setText("off");
		ted.Activate(false);
		ted.Activate(true);
		ted.Activate(true);
		// Two children, main_view and the field, show that activating twice adds the field once.
		assertEquals(2, slick.view_group.getChildCount());
		ted.Activate(false);
		assertNull(ted.getParent());
		assertNull(ted.timer);
		ted.setText("gone");
		ted.onKeyDown(KEYCODE_DEL, new KeyEvent(ACTION_DOWN, KEYCODE_DEL));
		ted.ClickBegin();
		runFor(900);
		ted.ClickEnd();
		// The text set before the first activation must not have been sent.
		assertFalse(out().contains("ted=6 text=off"));
		assertFalse(out().contains("text=gone"));
		assertFalse(out().contains("start=-1"));
		assertFalse(out().contains("JniTedLongClick"));
	}

	@Test
	public void deactivationHidesKeyboardUnlessActivatedAgain() throws InterruptedException {
		InputMethodManager imm = (InputMethodManager) slick.getSystemService(Context.INPUT_METHOD_SERVICE);
		App.EditTextHelper ted = slick.CreateTedHelper(7);
		ted.Activate(true);
		imm.showSoftInput(ted, 0);
		ted.Activate(false);
		// Activating again right after deactivating keeps the keyboard up for the next 700 ms.
		ted.Activate(true);
		runFor(700);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		ted.Activate(false);
		// Polls for up to 5 s until the hide takes effect.
		for (int i = 0; i < 500 && shadowOf(imm).isSoftInputVisible(); i++)
			runFor(10);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void closeStopsTimerAndClosesNativeApp() {
		slick.ManageTimer(10);
		// Read before destroy so the expected JniClose line uses the id the app had while open.
		int app = slick.jni_app;
		controller.destroy();
		assertNull(slick.timer);
		sent("JniClose app=" + app);
	}
}
