/*
 * Lets the user choose match length, sound and, in two-player mode, puck speed, then starts either
 * the two-player instructions screen or the game with those choices as intent extras. Player count
 * and player ID come from the launching intent, or when it has no extras from the "state" file,
 * which is deleted once read. The movingOn flag separates leaving through this screen's own
 * controls or the back key from being sent to the background; only the latter writes the state
 * file in onPause. Choices persist in shared preferences between onPause and onResume, and
 * onResume derives cpuLevel from the player's level.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public class StagingActivity extends Activity
{
	private SharedPreferences prefs;
	private int cpuLevel;
	private boolean twoPlayer;
	private int playerID;
	private boolean movingOn = false;

	private static final String speedFormat = "%.01f";

	/**
	 * Maps the checked radio button to a game count, e.g. best_of_five gives 5; an unknown ID
	 * keeps the default of 1.
	 */
	private int getMatchGames()
	{
		int matchGames = 1;
		RadioGroup matchType = (RadioGroup)findViewById(R.id.match_type);
		switch (matchType.getCheckedRadioButtonId())
		{
			case R.id.single_game:  matchGames = 1; break;
			case R.id.best_of_three: matchGames = 3; break;
			case R.id.best_of_five: matchGames = 5; break;
			case R.id.best_of_seven: matchGames = 7; break;
			default: assert false;
		}
		return matchGames;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			twoPlayer = extras.getInt("players") == 2;
			playerID = extras.getInt("player_id");
		}
		else try // restore from the saved state file
		{
			BufferedReader reader = Game.stateReader(this);
			// Skips the first line, which holds the activity class name written by onPause.
			reader.readLine();
			twoPlayer = Integer.parseInt(reader.readLine()) == 2;
			// The player ID line exists only for one-player matches, matching what onPause writes.
			if (!twoPlayer)
			{
				playerID = Integer.parseInt(reader.readLine());
			}
			reader.close();
		}
		catch (NullPointerException e)
		{
			twoPlayer = false;
		}
		catch (IOException e)
		{
			twoPlayer = false;
		}
		catch (NumberFormatException e)
		{
			twoPlayer = false;
		}

		// Removes the file so a stale state is not reused; onPause writes it again when the app is
		// backgrounded.
		deleteFile("state");

		prefs = getSharedPreferences("prefs", MODE_PRIVATE);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.staging);

		// orientation has not necessarily changed yet so figure it out
		Display display = getWindowManager().getDefaultDisplay();
		// The landscape flag is computed from the display's width and height.
		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "interfacebackground", false, display.getWidth() > display.getHeight())));

		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				EditText customEntry = (EditText)findViewById(R.id.custom_entry);
				if (checkedId == R.id.suggested)
				{
					// cpuLevel is still 0 here because onResume sets it, and onResume rewrites the
					// entry text once the level is known.
					float suggestedPuckSpeed = twoPlayer ? 2.0f : Game.puckSpeed(cpuLevel);
					customEntry.setText(String.format(speedFormat, suggestedPuckSpeed));
					customEntry.setEnabled(false);
				}
				else customEntry.setEnabled(true); // custom
			}
		};
		RadioGroup puckSpeed = (RadioGroup)findViewById(R.id.puck_speed);
		puckSpeed.setOnCheckedChangeListener(listener);
		listener.onCheckedChanged(puckSpeed, R.id.suggested);

		Button startMatch = (Button)findViewById(R.id.start_match);
		startMatch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(StagingActivity.this, twoPlayer ? TwoPlayerInstructionsActivity.class : GameActivity.class);
				// -1 stays when parsing fails, so empty or non-numeric text and zero or negative
				// values all show the dialog, and the return keeps the user on this screen.
				float puckSpeed = -1;
				if (twoPlayer)
				{
					RadioGroup puckSpeedGroup = (RadioGroup)findViewById(R.id.puck_speed);
					if (puckSpeedGroup.getCheckedRadioButtonId() == R.id.custom)
					{
						try
						{
							EditText customEntry = (EditText)findViewById(R.id.custom_entry);
							puckSpeed = Float.parseFloat(customEntry.getText().toString());
						}
						catch (NumberFormatException e) {}
						if (puckSpeed > 0) intent.putExtra("puck_speed_custom", puckSpeed);
						else
						{
							AlertDialog.Builder adb = new AlertDialog.Builder(StagingActivity.this);
							adb.setMessage(R.string.puck_speed_invalid).setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {}
								}
							).show();
							return;
						}
					}
				}
				else
				{
					intent.putExtra("player_id", playerID);
					intent.putExtra("cpu_level", cpuLevel);
				}

				intent.putExtra("match_games", getMatchGames());
				intent.putExtra("players", twoPlayer ? 2 : 1);
				CheckBox sound = (CheckBox)findViewById(R.id.sound);
				intent.putExtra("sound", sound.isChecked());
				// Set before starting the next screen so the pause that follows does not write the
				// state file.
				movingOn = true;
				startActivityForResult(intent, 0);
			}
		});

		// A white bitmap sized from the display with a 5-pixel red strip on top, e.g. a 480x800
		// display gives 264x144.
		Bitmap scoreboard = Bitmap.createBitmap((int)(display.getWidth() * 0.55f), (int)(display.getHeight() * 0.18f), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(scoreboard);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);
		paint.setColor(Color.RED);
		canvas.drawRect(new Rect(0, 0, scoreboard.getWidth(), 5), paint);
		ImageView scoreView = (ImageView)findViewById(R.id.scoreboard);
		scoreView.setImageBitmap(scoreboard);

		if (twoPlayer)
		{
			// The second player's copy is rotated 180 degrees so it reads from the opposite side
			// of the screen.
			Matrix rotation = new Matrix();
			rotation.setRotate(180);
			ImageView scoreboard2 = (ImageView)findViewById(R.id.player_two_scoreboard);
			scoreboard2.setImageBitmap(Bitmap.createBitmap(scoreboard, 0, 0, scoreboard.getWidth(), scoreboard.getHeight(), rotation, false));
			scoreboard2.setVisibility(View.VISIBLE);
		}

		// Both scoreboard views end up hidden, even after the two-player one was made visible.
		findViewById(R.id.scoreboard).setVisibility(View.GONE);
		findViewById(R.id.player_two_scoreboard).setVisibility(View.GONE);

		startMatch.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key counts as leaving, so no state is saved for this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) movingOn = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs only when the app is backgrounded; the else branch resets the flag so a later pause
		// from this screen saves again.
		if (!movingOn) try
		{
			Writer writer = Game.stateWriter(this);
			// Lines are class name, player count, then the player ID in one-player mode;
			// TitleScreenActivity reads the first and onCreate reads the rest.
			writer.write(getClass().getName() + "\n" + (twoPlayer ? "2" : "1") + "\n");
			if (!twoPlayer)
			{
				writer.write(playerID + "\n");
			}
			writer.close();
		}
		catch (IOException e)
		{
			// A failed write deletes the file rather than leaving it partly written.
			deleteFile("state");
		}
		else movingOn = false;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("match_games", getMatchGames());

		RadioGroup puckSpeed = (RadioGroup)findViewById(R.id.puck_speed);
		editor.putBoolean("puck_speed_custom_enabled", puckSpeed.getCheckedRadioButtonId() == R.id.custom);
		editor.putString("puck_speed_custom", ((TextView)findViewById(R.id.custom_entry)).getText().toString());
		editor.putBoolean("sound", ((CheckBox)findViewById(R.id.sound)).isChecked());
		editor.commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A stored count other than 1, 3, 5 or 7 falls back to a single game.
		int matchGames = prefs.getInt("match_games", 1);
		int matchRadioID;
		switch (matchGames)
		{
			case 1: matchRadioID = R.id.single_game; break;
			case 3: matchRadioID = R.id.best_of_three; break;
			case 5: matchRadioID = R.id.best_of_five; break;
			case 7: matchRadioID = R.id.best_of_seven; break;
			default: assert false; matchRadioID = R.id.single_game;
		}
		((RadioGroup)findViewById(R.id.match_type)).check(matchRadioID);
		boolean customPuckSpeedEnabled = prefs.getBoolean("puck_speed_custom_enabled", false);
		((RadioGroup)findViewById(R.id.puck_speed)).check(customPuckSpeedEnabled ? R.id.custom : R.id.suggested);
		CheckBox sound = (CheckBox)findViewById(R.id.sound);
		sound.setChecked(prefs.getBoolean("sound", false));

		try
		{
			// cpuLevel follows the player's level; if the player cannot be loaded it defaults to
			// 1.
			Player player = new Player(this, playerID);
			cpuLevel = Game.opponentLevel(player.level);
		}
		catch (IOException e)
		{
			cpuLevel = 1;
		}

		// One-player shows the opponent level and its puck speed; the speed options appear only in
		// two-player mode.
		if (!twoPlayer)
		{
			TextView opponentLevel = (TextView)findViewById(R.id.opponent_level);
			opponentLevel.setVisibility(View.VISIBLE);
			opponentLevel.setText(getString(R.string.staging_opponent_level, cpuLevel));
			TextView puckSpeed = (TextView)findViewById(R.id.puck_speed_banner);
			puckSpeed.setVisibility(View.VISIBLE);
			puckSpeed.setText(getString(R.string.puck_speed_banner, Game.puckSpeed(cpuLevel)));
		}

		((EditText)findViewById(R.id.custom_entry)).setText(
			customPuckSpeedEnabled ?
				prefs.getString("puck_speed_custom", "") :
				String.format(speedFormat, twoPlayer ? 2.0f : Game.puckSpeed(cpuLevel))
		);
		findViewById(R.id.puck_speed_options).setVisibility(twoPlayer ? View.VISIBLE : View.GONE);
	}
}
