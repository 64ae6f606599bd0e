/*
 * Runs a match full screen in a GameView built from the launching intent and the display's
 * horizontal and vertical dpi, and passes the activity's pause and resume on to that view. Back
 * pauses the game and asks, in a dialog only its buttons can close, whether to resume or quit.
 * When the game reports the match over through the Finisher, the work moves to the UI thread, a
 * one-player match opens its next screen, and the activity finishes.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts the match. The Game calls back through Finisher when the match is over.
 */
public class GameActivity extends Activity {
	public interface Finisher {
		void finishMatch(int players, int playerId, int cpuLevel);
	}

	private GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The finisher field is already set here, because field initialisers run before onCreate.
		gameView = new GameView(this, finisher, metrics.xdpi, metrics.ydpi, getIntent());
		setContentView(gameView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key but Back keeps its default handling; Back returns true below, so the default
		// handler never closes the activity.
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		gameView.userPause();
		// The dialog is not cancelable, so the game stays paused until one of its two buttons is
		// pressed.
		new AlertDialog.Builder(this)
		.setTitle(R.string.paused)
		.setMessage(R.string.quit_warning)
		.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameView.userResume();
			}
		})
		.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before finish(), so that when the game is finished on the way out it knows
				// the user quit and leaves no saved state.
				gameView.setQuitting();
				finish();
			}
		})
		.setCancelable(false)
		.show();
		return true;
	}

	/**
	 * One player goes on to the post-match screen, the demo player (-2) to the sales screen.
	 */
	private final Finisher finisher = new Finisher() {
		public void finishMatch(final int players, final int playerId, final int cpuLevel) {
			// The callback may come from any thread, so the screen change is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A two-player match starts nothing here and only finishes, going back to
					// whatever screen opened the game.
					if (players == 1) {
						Intent intent = new Intent(GameActivity.this,
								playerId == -2 ? DemoPostMatchSalesActivity.class : PostMatchActivity.class);
						intent.putExtra("player_id", playerId);
						intent.putExtra("cpu_level", cpuLevel);
						startActivity(intent);
					}
					finish();
				}
			});
		}
	};
}
