package com.elnerel.Slick;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays Android and starts Slick, lets the deferred FinishInit run, draws
 * main_view once and closes the activity. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		ActivityController<Slick> controller = Robolectric.buildActivity(Slick.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Slick slick = controller.get();
		slick.main_view.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		controller.destroy();
	}
}
