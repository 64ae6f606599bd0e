/*
 * Plays matches through the real activities and the game's own thread with Robolectric, using
 * TableSurface to touch the table and to wait on the game. The tests cover a one-player match and
 * its level change, a two-player match started by taps on both halves, quitting after Back, a left
 * match reopened from the title screen, the speed cap on rail bounces, and the serve after a goal.
 * Game fields are read under the game's lock where the game thread may be changing them.
 */
package com.meldevo.android.airhockey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The file is named by the player id in the private "players" directory; onePlayerMatch writes
	 * a name line and a level line, and a recorded match adds a line after them.
	 */
	static File writePlayer(Context context, int id, String lines) throws Exception {
		File file = new File(context.getDir("players", Context.MODE_PRIVATE), Integer.toString(id));
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(lines);
		}
		return file;
	}

	/**
	 * Kept so the first test can bring the staging screen back after the match and read the
	 * opponent's new level.
	 */
	private ActivityController<OnePlayerStagingActivity> staging;

	@After
	public void stopGames() {
		TableSurface.stopAll();
	}

	/** Ann's one-player match against the computer at her own level, started from staging. */
	private ActivityController<GameActivity> onePlayerMatch(int level) throws Exception {
		writePlayer(context, 0, "Ann\n" + level + "\n");
		staging = Robolectric.buildActivity(OnePlayerStagingActivity.class,
				new Intent().putExtra("players", 1).putExtra("player_id", 0)).setup();
		// Sound is turned on so the game creates its SoundPool and the goal sound can be checked.
		staging.get().findViewById(R.id.sound).performClick();
		staging.get().findViewById(R.id.start_match).performClick();
		return Robolectric.buildActivity(GameActivity.class, shadowOf(staging.get()).getNextStartedActivity()).setup();
	}

	@Test
	public void onePlayerMatchIsPlayedToItsEndAndChangesTheLevel() throws Exception {
		GameActivity activity = onePlayerMatch(1000).get();
		TableSurface table = new TableSurface(activity);
		while (table.game.phase != Game.MATCH_OVER) table.playUntilAGoal();
		boolean goalSound = false;
		for (int sound : new int[] { R.raw.goal01, R.raw.goal02, R.raw.goal03, R.raw.goal04 })
			goalSound |= shadowOf(table.game.soundPool).wasResourcePlayed(sound);
		assertTrue(goalSound);
		// Equal levels: 1000 + or - round(30 x 0.5).
		String level = table.game.games[0] == 1 ? "1015" : "985";
		List<String> lines;
		// The player file is written inside Game.goal, which runs under the game's lock, so
		// holding it keeps the read from meeting a half-written file.
		synchronized (table.game) {
			lines = Files.readAllLines(new File(context.getDir("players", Context.MODE_PRIVATE), "0").toPath());
		}
		// The recorded match line ends with the computer's level and the player's new level.
		assertTrue(lines.get(2).endsWith(" 1000 " + level));
		table.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.7f);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostMatchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("player_id", -9));
		assertEquals(1000, next.getIntExtra("cpu_level", 0));
		// Back on the staging screen the opponent has the new level.
		staging.pause().resume();
		assertEquals("Opponent level: " + level, ((TextView)staging.get().findViewById(R.id.opponent_level)).getText().toString());
	}

	@Test
	public void twoPlayerMatchTakesATapOnEachHalfAndIsPlayedToItsEnd() throws Exception {
		ActivityController<TwoPlayerStagingActivity> staging = Robolectric.buildActivity(TwoPlayerStagingActivity.class,
				new Intent().putExtra("players", 2)).setup();
		// The custom entry "4" reaches the game as its top puck speed, which the maxSpeed assert
		// checks.
		staging.get().findViewById(R.id.custom).performClick();
		((EditText)staging.get().findViewById(R.id.custom_entry)).setText("4");
		staging.get().findViewById(R.id.start_match).performClick();
		TwoPlayerInstructionsActivity instructions = Robolectric.buildActivity(TwoPlayerInstructionsActivity.class,
				shadowOf(staging.get()).getNextStartedActivity()).setup().get();
		instructions.findViewById(R.id.player_one_instructions).performClick();
		instructions.findViewById(R.id.player_two_instructions).performClick();
		// The game was started for a result with request code 0, and that result is passed back
		// further on.
		ShadowActivity.IntentForResult game = shadowOf(instructions).getNextStartedActivityForResult();
		assertEquals(0, game.requestCode);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, shadowOf(instructions).getNextStartedActivity()).setup().get();
		TableSurface table = new TableSurface(activity);
		// One tap on the bottom half alone must leave the game READY, since with two players both
		// halves have to tap.
		table.touch(MotionEvent.ACTION_DOWN, 0.06f, 0.97f);
		Thread.sleep(100);
		assertEquals(Game.READY, table.game.phase);
		table.bothTap(0.06f, 0.97f, 0.06f, 0.03f);
		assertEquals(Game.PLAYING, table.game.phase);
		assertEquals(4f, table.game.maxSpeed, 0);
		while (table.game.phase == Game.PLAYING) table.playUntilAGoal();
		assertEquals(1, table.game.games[0] + table.game.games[1]);
		// One tap on the top half is enough to finish, which only happens at MATCH_OVER; between
		// games both halves must tap.
		table.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.2f);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// A two-player match starts no other screen; it only finishes with a result.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The instructions screen receives the game's result and finishes with the same result
		// code.
		shadowOf(instructions).receiveResult(game.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertTrue(instructions.isFinishing());
		assertEquals(shadowOf(activity).getResultCode(), shadowOf(instructions).getResultCode());
	}

	@Test
	public void backThenQuitLeavesNoResultAndNoState() throws Exception {
		ActivityController<GameActivity> controller = onePlayerMatch(200);
		TableSurface table = new TableSurface(controller.get());
		// Back pauses the game, and onTouchEvent ignores every touch while paused.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		float malletX = table.game.malletX[0];
		table.touch(MotionEvent.ACTION_DOWN, 0.9f, 0.9f);
		// Time for the game thread to run; had the touch been taken, the mallet would have moved
		// towards (0.9, 0.9).
		Thread.sleep(200);
		assertEquals(malletX, table.game.malletX[0], 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is Quit.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(controller.get().getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		// After a quit Game.finish writes no state file, and no match was recorded, so the player
		// file keeps only its two lines.
		controller.pause().stop().destroy();
		assertFalse(new File(context.getFilesDir(), "state").exists());
		assertEquals(2, Files.readAllLines(new File(context.getDir("players", Context.MODE_PRIVATE), "0").toPath()).size());
	}

	@Test
	public void matchLeftAndReopenedFromTheTitleScreenGoesOn() throws Exception {
		ActivityController<GameActivity> controller = onePlayerMatch(1000);
		// One goal, then the activity is destroyed mid-match, so Game.finish saves the match to
		// the state file.
		new TableSurface(controller.get()).playUntilAGoal();
		controller.pause().stop().destroy();
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		Intent intent = shadowOf(title).getNextStartedActivity();
		// With no extras Game.start reads the match from the state file, and go deletes the file
		// once read.
		assertNull(intent.getExtras());
		TableSurface table = new TableSurface(Robolectric.buildActivity(GameActivity.class, intent).setup().get());
		assertEquals(1, table.game.goals[0] + table.game.goals[1]);
		assertEquals(1000, table.game.cpuLevel);
		assertFalse(new File(context.getFilesDir(), "state").exists());
	}

	@Test
	public void railsBounceThePuckAtNoMoreThanTheMatchSpeed() throws Exception {
		// With puck_speed_custom 1, the puck's top speed is one table length per second.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("players", 2)
				.putExtra("puck_speed_custom", 1f)).setup().get();
		TableSurface table = new TableSurface(activity);
		table.bothTap(0.15f, 0.75f, 0.5f, 0.1f);
		Thread.sleep(200);
		table.touch(MotionEvent.ACTION_MOVE, 0.6f, 0.75f);
		Game game = table.game;
		// Waits until the bottom mallet, moving at up to 8 lengths a second, has struck the puck
		// to the right.
		TableSurface.await(() -> game.puckVX > 0, 1000);
		// Struck at the mallet's speed, 8 table lengths a second, it goes no faster than 1.
		synchronized (game) {
			double speed = Math.hypot(game.puckVX, game.puckVY);
			// The step caps the speed at maxSpeed * length, here exactly length; 1e-4 allows for
			// float rounding, and above 0.9 shows the puck was struck hard enough to reach the
			// cap.
			assertTrue(speed <= game.length + 1e-4 && speed > 0.9 * game.length);
		}
		// Heading left again near the right rail shows the puck bounced off that rail, not off a
		// mallet.
		TableSurface.await(() -> game.puckVX < 0, 3000);
		assertTrue(game.puckX > 0.8f);
	}

	@Test
	public void aGoalScoresAndServesThePuckOnTheHalfThatConceded() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("players", 2)).setup().get();
		TableSurface table = new TableSurface(activity);
		table.bothTap(0.06f, 0.97f, 0.06f, 0.03f);
		// Side 0 scores through the top goal, where goal(0) is called once puckY is below
		// -PUCK_RADIUS.
		table.shoot(0);
		TableSurface.await(() -> table.game.goals[0] == 1, 3000);
		synchronized (table.game) {
			assertEquals(0, table.game.goals[1]);
			// serve(1 - scorer) puts the puck at rest at a quarter of the length, on the top half
			// that conceded.
			assertTrue(table.game.puckY < table.game.length / 2);
			assertEquals(0, table.game.puckVY, 0);
		}
	}
}
