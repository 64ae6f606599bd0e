package com.meldevo.android.airhockey;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Plays the device's part for GameView under Robolectric: a surface that draws on a Bitmap, and
 * the user's fingers.
 */
class TableSurface implements SurfaceHolder {
	static final int WIDTH = 320, HEIGHT = 480;
	final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	final GameView view;
	final Game game;
	private static final List<TableSurface> started = new ArrayList<>();

	/** Hands the surface to the GameActivity's GameView, which starts the game on it. */
	TableSurface(Activity gameActivity) throws Exception {
		view = (GameView)((ViewGroup)gameActivity.findViewById(android.R.id.content)).getChildAt(0);
		Field field = GameView.class.getDeclaredField("game");
		field.setAccessible(true);
		game = (Game)field.get(view);
		view.surfaceChanged(this, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		started.add(this);
	}

	/** Stops the games' threads at the end of a test, as pausing their activities would. */
	static void stopAll() {
		for (TableSurface table : started) table.view.onPause();
		started.clear();
	}

	/** One event with a finger at each (x, y), in parts of the surface's width and height. */
	void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i] * WIDTH;
			coords[i].y = xy[2 * i + 1] * HEIGHT;
		}
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Both players tap their half, fingers at (x0, y0) and (x1, y1), and leave them there. */
	void bothTap(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x0, y0, x1, y1);
	}

	/**
	 * The player of that side (0 at the bottom) puts the mallet behind the puck, drives it through
	 * the puck towards the other goal, and goes to a corner.
	 */
	void shoot(int side) throws InterruptedException {
		float back = side == 0 ? 0.97f : 0.03f, x = Math.max(Game.MALLET_RADIUS, Math.min(1 - Game.MALLET_RADIUS, game.puckX));
		float y = side == 0 ? game.length - Game.MALLET_RADIUS : Game.MALLET_RADIUS;
		touch(MotionEvent.ACTION_DOWN, x, back);
		// A goal that ends the game meanwhile stops the mallets where they are.
		await(() -> game.phase != Game.PLAYING || Math.abs(game.malletX[side] - x) < 0.01f && Math.abs(game.malletY[side] - y) < 0.01f, 2000);
		touch(MotionEvent.ACTION_MOVE, x, side == 0 ? 0.52f : 0.48f);
		Thread.sleep(100);
		touch(MotionEvent.ACTION_MOVE, 0.06f, back);
		touch(MotionEvent.ACTION_UP, 0.06f, back);
	}

	/** The player whose half the puck is on shoots until a goal is scored. */
	void playUntilAGoal() throws InterruptedException {
		int goals = game.goals[0] + game.goals[1];
		long end = System.currentTimeMillis() + 10000;
		while (game.goals[0] + game.goals[1] == goals) {
			if (game.puckY >= game.length / 2 || game.players == 2) shoot(game.puckY >= game.length / 2 ? 0 : 1);
			long wait = System.currentTimeMillis() + 1500;
			while (game.goals[0] + game.goals[1] == goals && System.currentTimeMillis() < wait) Thread.sleep(10);
			assertTrue("no goal", System.currentTimeMillis() < end);
		}
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public boolean isCreating() { return false; }
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
	public Canvas lockCanvas() { return new Canvas(bitmap); }
	public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	public void unlockCanvasAndPost(Canvas canvas) {}
	public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
	public Surface getSurface() { return null; }
}
