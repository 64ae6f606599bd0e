/*
 * Shows the two-player instructions full screen. It inflates an instructions layout off-screen and
 * renders it over a shadowed background into one bitmap. That bitmap is shown to player one, and a
 * copy rotated 180 degrees is shown to player two. A shared click listener hides the first image
 * tapped, and a tap on the other then starts GameActivity with this activity's extras. The game's
 * result is passed back, and this activity finishes either way.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class TwoPlayerInstructionsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.two_player_instructions);
		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "interfacebackground", false, false)));

		// Render the instructions layout off-screen into a bitmap so it can be shown to both players
		final View tempContainer = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.two_player_instructions_text, (ViewGroup)findViewById(R.id.player_one_instructions_holder), false);
		final Display display = this.getWindowManager().getDefaultDisplay();
		// Each copy takes 95% of the width and 97% of half the height, so two stacked copies fit;
		// an 800-pixel-high display gives (int)(400 * 0.97) = 388.
		final int textWidth = (int)(display.getWidth() * 0.95f), textHeight = (int)(display.getHeight() / 2.0f * 0.97f);
		// The view is never attached to a window, so it must be measured and laid out by hand;
		// otherwise its width and height stay 0 and createBitmap fails.
		tempContainer.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
		tempContainer.layout(0, 0, textWidth, textHeight);
		Bitmap drawBitmap = Bitmap.createBitmap(tempContainer.getWidth(), tempContainer.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(drawBitmap);
		// The background is drawn first so the text lands on top of it.
		Game.drawShadowedBackground(tempCanvas);
		tempContainer.draw(tempCanvas);

		final ImageView playerOneImage = (ImageView)findViewById(R.id.player_one_instructions);
		playerOneImage.setImageBitmap(drawBitmap);

		// Player two sits on the opposite side, so their copy is rotated upside down
		Matrix mtx = new Matrix();
		mtx.preRotate(180);
		// A 180-degree turn keeps the same size, and the result is a new bitmap, so player one's
		// image is unaffected.
		drawBitmap = Bitmap.createBitmap(drawBitmap, 0, 0, drawBitmap.getWidth(), drawBitmap.getHeight(), mtx, false);
		final ImageView playerTwoImage = (ImageView)findViewById(R.id.player_two_instructions);
		playerTwoImage.setImageBitmap(drawBitmap);

		OnClickListener clicker = new OnClickListener() {
			// The flag is shared by both images, so either player may acknowledge first.
			private boolean onePlayerAcknowledged = false;

			@Override
			public void onClick(View v) {
				if (!onePlayerAcknowledged) {
					onePlayerAcknowledged = true;
					// An invisible view takes no clicks, so the next tap must come from the other
					// player.
					v.setVisibility(View.INVISIBLE);
				} else {
					final Intent gameIntent = new Intent(TwoPlayerInstructionsActivity.this, GameActivity.class);
					gameIntent.putExtras(getIntent().getExtras());
					startActivityForResult(gameIntent, 0);
				}
			}
		};

		playerOneImage.setOnClickListener(clicker);
		playerTwoImage.setOnClickListener(clicker);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this stopped activity closes it instead of showing the instructions again.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relays the game's result code and data to whatever started this activity.
		setResult(resultCode, data);
		finish();
	}
}
