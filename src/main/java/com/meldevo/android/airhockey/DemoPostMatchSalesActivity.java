/*
 * Shows a post-match screen with a store link and a "back to title screen" control that counts
 * down once a second before it changes to its final label and is enabled. The countdown starts at
 * 10 seconds, or at the number saved in the state file when the screen is being restored. When the
 * activity pauses without the user leaving, onPause writes the class name and the remaining
 * seconds to that file, and onCreate reads them back. The back key is swallowed throughout.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.text.ChoiceFormat;
import java.text.MessageFormat;

public class DemoPostMatchSalesActivity extends Activity {
	/**
	 * Set by the back-to-title click so the following onPause skips saving state; onPause clears
	 * it again.
	 */
	private boolean movingOn = false;
	private Handler handler;
	private int waitingTime;
	private TextView backToTitleScreen;

	/**
	 * Decrements first and then shows the value, so starting from 10 the label reads 9, 8, … 1,
	 * and the control is enabled about nine seconds later; each pending tick schedules only the
	 * next one.
	 */
	private void tick() {
		waitingTime--;
		if (waitingTime <= 0) {
			backToTitleScreen.setText(R.string.back_to_title_screen);
			backToTitleScreen.setEnabled(true);
		} else {
			// ChoiceFormat picks the text variant for the count, then MessageFormat inserts the
			// number into it.
			backToTitleScreen.setText(MessageFormat.format(
					new ChoiceFormat(getString(R.string.back_to_title_screen_wait))
					.format(waitingTime), waitingTime));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tick();
				}
			}, 1000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.demo_post_match_sales);

		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "interfacebackground", false, false)));
		Button market = (Button)findViewById(R.id.market_link);
		market.setText(getString(R.string.market_link, TitleScreenActivity.getLocalPrice(this)));
		market.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TitleScreenActivity.marketLink)));
			}
		});
		
		backToTitleScreen = (TextView)findViewById(R.id.back_to_title_screen);
		backToTitleScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the saved state so this screen is not restored later.
				deleteFile("state");
				movingOn = true;
				finish();
			}
		});
		handler = new Handler();
		// Keeps 10 if the file is missing or unreadable, or if the second line is absent or not a
		// number; parseInt(null) also throws NumberFormatException.
		waitingTime = 10;
		try {
			BufferedReader input = Game.stateReader(this);
			// First line holds the activity class name
			input.readLine();
			String seconds = input.readLine();
			input.close();
			waitingTime = Integer.parseInt(seconds);
		} catch (NumberFormatException e) {
		} catch (IOException e) {
		}
		tick();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!movingOn) {
			try {
				Writer output = Game.stateWriter(this);
				// Same two-line layout that onCreate reads: class name, then seconds.
				output.write(getClass().getName() + "\n"
						+ waitingTime + "\n"
						);
				output.close();
			} catch (IOException e) {
				// A failed write leaves no partial state file behind.
				deleteFile("state");
			}
		} else {
			movingOn = false;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back so the countdown can't be skipped; other keys are reported unhandled
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return false;
	}
}
