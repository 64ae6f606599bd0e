/*
 * Hosts the game surface and forwards surface events, touches, and user pause, resume and quit
 * requests to a single Game. It keeps the last surface size so that onResume can restart the game
 * on the existing surface. That size is zeroed when the surface is destroyed, so onResume does
 * nothing until surfaceChanged supplies a new size.
 */
package com.meldevo.android.airhockey;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private Context context;
	private GameActivity.Finisher finisher;
	private float xdpi, ydpi;
	private Intent intent;

	public GameView(Context context, GameActivity.Finisher finisher, float xdpi, float ydpi, Intent intent) {
		super(context);
		this.context = context;
		this.finisher = finisher;
		this.xdpi = xdpi;
		this.ydpi = ydpi;
		this.intent = intent;
		
		SurfaceHolder holder = getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		holder.addCallback(this);
		
		game = new Game();
	}

	private Game game;
	private int surfaceWidth = 0, surfaceHeight = 0;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// Every size or format change restarts the game loop with the new dimensions.
		game.go(context, finisher, holder, width, height, xdpi, ydpi, intent);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Zero marks "no usable surface" for onResume.
		surfaceHeight = surfaceWidth = 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	public void onPause() {
		game.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return game.onTouchEvent(ev);
	}

	public void userPause() {
		game.pause();
	}

	public void userResume() {
		game.resume();
	}

	public void setQuitting() {
		game.setQuitting();
	}

	public void onResume() {
		// Restarts only when a surface still exists; otherwise the next surfaceChanged starts the
		// game.
		if (surfaceWidth != 0 && surfaceHeight != 0)
			game.go(context, finisher, getHolder(), surfaceWidth, surfaceHeight, xdpi, ydpi, intent);
	}
}
