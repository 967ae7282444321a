/*
 * Hosts a native library in an Android activity: it loads the "app" library, fills a frame with
 * one custom view, and forwards drawing, resizing, focus, touch, key, periodic-timer and
 * delayed-callback events to native code through the handle that JniInit returns. The handle is
 * zero until FinishInit runs, and each forwarding path checks it, so earlier events are dropped.
 * Periodic work runs on java.util.Timer threads that post back to the UI thread. EditTextHelper
 * fields are added over the view only while active, report key, text and selection changes to
 * native code, and schedule a keyboard hide once deactivated.
 */
package com.elnerel.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class App extends Activity implements View.OnTouchListener {
	static {
		// Runs once, when the class is initialized, before any native method below can be called.
		System.loadLibrary("app");
	}

	/**
	 * Zero means native code is not ready yet.
	 */
	public int jni_app = 0;
	public ViewGroup view_group;
	public MyView main_view;
	/**
	 * Set to null by a fatal message; after that CreateDelayed no longer posts and CancelDelayed
	 * does nothing.
	 */
	Handler delay_handler=new Handler();
	/**
	 * Set on menu key down while the key repeats, so onKeyUp skips forwarding a held menu press.
	 */
	boolean eat_menu=false;
	MyTimer timer=null;
	EditTextHelper ted_active=null;
	/**
	 * Non-null while a keyboard hide is pending; activating a field sets it to null so the pending
	 * task skips the hide.
	 */
	KbHideTimer kb_hide_timer;

	public Display getDisplay() {
		return getWindow().getWindowManager().getDefaultDisplay();
	}

	/***************************************************************************
	 * Delayed calls helper functionality
	 */
	class MyRunnable implements Runnable {
		/**
		 * Handed back unchanged to JniRunDelayed.
		 */
		int jni_context;

		MyRunnable(int _context) {
			jni_context = _context;
		}

		public void run() {
			JniRunDelayed(jni_context);
		}
	}

	/**
	 * The runnable is returned so CancelDelayed can remove it. After a fatal message,
	 * delay_handler is null, so the runnable is returned but never posted.
	 */
	public Runnable CreateDelayed(int _context) {
		// Posted with no delay, so it runs on a later pass of the looper the handler was created
		// on.
		MyRunnable rn = new MyRunnable(_context);
		if (delay_handler != null)
			delay_handler.post(rn);
		return rn;
	}

	public void CancelDelayed(Runnable _rn) {
		if (delay_handler != null)
			delay_handler.removeCallbacks(_rn);
	}

	/***************************************************************************
	 * Info popups
	 */
	public void Info(String msg, int err_code) {
		// A nonzero code is appended after a space, e.g. ("Load failed", 5) gives "Load failed 5".
		if (err_code != 0)
			msg += " " + err_code;
		InfoMessage(msg, false);
	}

	public void Info(String msg) {
		Info(msg, 0);
	}

	public void Fatal(String msg, int err_code) {
		if (err_code != 0)
			msg += " " + err_code;
		InfoMessage(msg, true);
	}

	public void Fatal(String msg) {
		Fatal(msg, 0);
	}

	@Override
	public void onDestroy() {
		ManageTimer(0);
		if (jni_app != 0)
			JniClose(jni_app);
		super.onDestroy();
	}

	public boolean onTouch(View view, MotionEvent ev) {
		if (jni_app != 0)
			JniSendTouch(jni_app, (short) ev.getX(), (short) ev.getY(),
					(char) ev.getAction());
		// Returning true consumes every touch, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning false leaves the menu key to default handling.
			eat_menu = event.getRepeatCount() > 1;
			return false;
		} else if (jni_app != 0)
			JniSendKey(jni_app, keyCode, event, true);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A menu press is forwarded once, on release and flagged as down, unless the key was
			// held long enough to repeat.
			if (!eat_menu && jni_app != 0)
				JniSendKey(jni_app, keyCode, event, true);
			return false;
		} else if (jni_app != 0)
			JniSendKey(jni_app, keyCode, event, false);
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view_group = new FrameLayout(this);

		main_view = new MyView(this);
		main_view.setOnTouchListener(this);
		setContentView(view_group);
		view_group.addView(main_view);
		// Native init waits until the view is attached and this posted runnable runs.
		main_view.post(new Runnable() {
			public void run() {
				FinishInit();
			}
		});

		// The window resizes when the soft keyboard opens, which reaches native code through
		// onSizeChanged.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void ManageTimer(int interval) {
		// The old timer is stopped first, so at most one exists; an interval of zero only stops
		// it.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (interval != 0)
			timer = new MyTimer(interval);
	}

	public void FinishInit() {
		// Build.VERSION.SDK holds the API level as a string, so it is parsed before being passed.
		jni_app = JniInit(Integer.parseInt(Build.VERSION.SDK), main_view);

		setDefaultKeyMode(DEFAULT_KEYS_DIALER);

		takeKeyEvents(true);
	}

	public void InfoMessage(String msg, boolean fatal) {
		if (fatal) {
			// Stops periodic and delayed native calls while the fatal dialog is up.
			ManageTimer(0);
			delay_handler = null;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(fatal ? "Fatal error" : "Info");
		// One listener serves cancel, the Ok button and the D-pad centre key; each closes the
		// dialog, and a fatal message also finishes the activity.
		class CFatal implements DialogInterface.OnCancelListener,
				DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
			boolean fatal;

			CFatal(boolean _fatal) {
				fatal = _fatal;
			}

			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
				if (fatal)
					finish();
			}

			public void onClick(DialogInterface dialog, int which) {
				onCancel(dialog);
			}

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					onCancel(dialog);
				// Returning false lets the dialog handle the key as well.
				return false;
			}
		}
		// Fatal msg
		CFatal fatal_c = new CFatal(fatal);
		builder.setOnCancelListener(fatal_c);
		builder.setNeutralButton("Ok", fatal_c);
		builder.setOnKeyListener(fatal_c);
		builder.create().show();
		// Runs a nested message loop, so this call does not return while the dialog is shown and
		// handled.
		if (fatal) // show msg, exit
			Looper.loop();
	}

	@Override
	public boolean onSearchRequested() {
		InfoMessage("onSearchRequested!", false);
		return super.onSearchRequested();
	}

	public native int JniInit(int sdk_version, View main_view);

	public native void JniClose(int app);

	public native void JniViewDraw(int app, Canvas cv);

	public native void JniReinitScreen(int app);

	public native void JniRunDelayed(int cont);

	public native void JniTimer(int app);

	public native void JniSendTouch(int app, short x, short y, char action);

	public native void JniSendKey(int app, int keyCode, KeyEvent event,
			boolean down);

	public native void JniFocusChange(int app, boolean focus);

	public native void JniTedSelectionChanged(int ted, int selStart, int selEnd);

	public native void JniTedTextChanged(int ted, CharSequence s, int start,
			int before, int count);

	public native void JniTedTimer(int ted);

	public native void JniTedLongClick(int ted);

	/***************************************************************************
	 * MyView
	 */
	public class MyView extends View {
		/**
		 * Set by every invalidate and cleared in onDraw, so timer ticks are skipped while a redraw
		 * is pending.
		 */
		boolean dirty = false;

		MyView(Activity act) {
			super(act);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		public void onDraw(Canvas cv) {
			dirty = false;
			if (jni_app != 0)
				JniViewDraw(jni_app, cv);
			else
				super.onDraw(cv);
		}

		@Override
		public void invalidate(int l, int t, int r, int b) {
			super.invalidate(l, t, r, b);
			dirty = true;
		}

		@Override
		public void invalidate() {
			super.invalidate();
			dirty = true;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Lets native code rebuild its screen state after a resize, such as the keyboard
			// opening.
			if (jni_app != 0)
				JniReinitScreen(jni_app);
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			if (jni_app != 0)
				JniFocusChange(jni_app, hasWindowFocus);
		}
	}

	/***************************************************************************
	 * Periodic timer
	 */
	class MyTimer extends Timer {
		private Runnable rn = new Runnable() {
			public void run() {
				Run();
			}
		};

		protected void Run() {
			// Skips this tick while a redraw is still pending.
			if (!main_view.dirty && jni_app != 0)
				JniTimer(jni_app);
		}

		MyTimer(int start, int interval) {
			// The timer thread is not a daemon.
			super(false);
			schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer thread only posts rn, so Run always executes on the UI thread.
					runOnUiThread(rn);
				}
			}, start, interval);
		}

		MyTimer(int interval) {
			// The first tick comes after one interval, e.g. 50 gives ticks at 50, 100, 150 ms.
			this(interval, interval);
		}
	}
	/***************************************************************************
	 * EditText helper
	 */
	protected EditTextHelper CreateTedHelper(int ted) {
		return new EditTextHelper(this, ted);
	}
	protected class EditTextHelper extends EditText {
		int jni_ted=0;
		boolean debug=false;
		/**
		 * Asks the next TedTimer tick to scroll back to the start of the text.
		 */
		boolean reset_vis=false;
		TedTimer timer=null;
		TedLongTouchTimer long_t_timer=null;
		boolean active=false;
		InputConnection ic=null;

		public EditTextHelper(Context ctx, int _ted) {
			super(ctx);
			jni_ted=_ted;
			setClickable(false);
			setLongClickable(false);
			// With no background, native drawing under the field stays visible.
			setBackgroundDrawable(null);
			setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		public void layout1(int l,int t,int r,int b){
			layout(l, t, r, b);
			reset_vis=true;
			bringPointIntoView(0);
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode){
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// Delete and D-pad centre are reported with null text and start codes -1 and
					// -2, before default editing runs.
					if (jni_ted!=0 && active)
						JniTedTextChanged(jni_ted,null,-2,-1,-1);
					break;
				case KeyEvent.KEYCODE_DEL:
					if (jni_ted!=0 && active)
						JniTedTextChanged(jni_ted,null,-1,-1,-1);
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Up and down are not handled here.
					return false;
				case KeyEvent.KEYCODE_MENU:
					if (event.getRepeatCount() > 0)
						reset_vis=true;
					break;
				case KeyEvent.KEYCODE_SEARCH:
					if (debug){
					}
					break;
			}
			return super.onKeyDown(keyCode, event);
		}
		void ClickBegin(){
			long_t_timer=new TedLongTouchTimer();
		}
		void ClickEnd(){
			if (long_t_timer!=null){
				long_t_timer.cancel();
				long_t_timer=null;
			}
		}
		@Override
	    public boolean onTouchEvent(MotionEvent event) {
			// Touch events are never consumed by this field.
			return false;
		}
		@Override
        public void onDraw(Canvas canvas) {
			// Draws nothing unless debug is set; then a half-transparent blue fill goes under the
			// normal text.
			if (debug){
				canvas.drawARGB(128, 0, 0, 255);
				super.onDraw(canvas);
			}
		}
		public InputConnection onCreateInputConnection(EditorInfo outAttrs){
			ic=super.onCreateInputConnection(outAttrs);
			return ic;
		}
		public void Activate(boolean yes){
			// Calls with the current state are ignored, so view adds and removes and timer starts
			// and stops stay paired.
			if (active==yes)
				return;
			active=yes;

			if (active){
				kb_hide_timer=null;
				ted_active=this;
				// Added at 300 by 80 pixels; layout1 sets its actual position.
				view_group.addView(this,300,80);
				requestFocus();
				// Polls native code every 50 ms while active.
				timer=new TedTimer(50);
			}else{
				ClickEnd();
				timer.cancel();
				timer=null;

				ted_active=null;
				view_group.removeView(this);
				// Schedules a keyboard hide 500 ms later unless another field is activated first.
				if (kb_hide_timer==null)
					kb_hide_timer=new KbHideTimer();
			}
		}
		class TedTimer extends MyTimer {
			@Override
			protected void Run() {
				if (jni_ted!=0 && active){
					JniTedTimer(jni_ted);
					if (reset_vis){
						reset_vis=false;
						bringPointIntoView(0);
					}
				}
			}

			TedTimer(int interval) {
				super(interval);
			}
		}
		class TedLongTouchTimer extends MyTimer {
			@Override
			protected void Run() {
				if (active)
					JniTedLongClick(jni_ted);
			}

			TedLongTouchTimer() {
				// First long-click report 800 ms after ClickBegin, then every 10 s until ClickEnd.
				super(800, 10000);
			}
		}
		@Override
		protected void onSelectionChanged(int selStart, int selEnd) {
			if (jni_ted!=0 && active)
				JniTedSelectionChanged(jni_ted,selStart,selEnd);
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (jni_ted!=0 && active)
				JniTedTextChanged(jni_ted,s,start,before,count);
		}
	}
	class KbHideTimer extends Timer {
		KbHideTimer() {
			schedule(new TimerTask() {
				public void run() {
					// Activating a field during the delay sets the field to null, so the hide is
					// skipped.
					if (kb_hide_timer!=null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(main_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// The one task has run, so the timer's thread ends.
					KbHideTimer.this.cancel();
				}
			}, 500);
		}
	}
}
