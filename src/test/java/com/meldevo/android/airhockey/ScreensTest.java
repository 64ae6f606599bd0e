/*
 * Drives the game's screens under Robolectric and checks what each one shows and which screen it
 * starts next. It covers the title screen, player selection with its add and delete dialogs, the
 * one- and two-player staging screens, the two-player instructions and the post-match results with
 * its share action. It also checks the player file format and the level colour buckets. Each test
 * first writes the files the activities read during setup: player files through
 * MatchTest.writePlayer, and a "state" file in the files directory. Started intents are taken one
 * at a time from the shadow activity's queue, so each check uses up the intent it inspects.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import static com.meldevo.android.airhockey.MatchTest.writePlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The same application the activities run in, so files written through it are the ones they
	 * read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls check successive
	 * starts. If nothing was started, getComponent is called on null and throws.
	 */
	private static Intent started(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The "players" directory comes from getDir, which creates it if needed. An empty id gives the
	 * directory itself, which one test lists to count the player files.
	 */
	private File players(String id) {
		return new File(context.getDir("players", Context.MODE_PRIVATE), id);
	}

	/**
	 * Overwrites the state file. The try-with-resources closes the writer, so the text is on disk
	 * before any activity is built.
	 */
	private void writeState(String text) throws IOException {
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "state"))) {
			writer.write(text);
		}
	}

	@Test
	public void titleScreenShowsAboutLineAndButtonsThatLeadOn() {
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		assertEquals("Air Hockey, version 1.0", text(title, R.id.about));
		assertTrue(title.findViewById(R.id.full_container).getBackground() instanceof BitmapDrawable);
		title.findViewById(R.id.one_player_game).performClick();
		started(title, PlayerSelectActivity.class);
		title.findViewById(R.id.two_player_game).performClick();
		// The default 0 keeps a missing extra from passing as 2.
		assertEquals(2, started(title, TwoPlayerStagingActivity.class).getIntExtra("players", 0));
		title.findViewById(R.id.web_site_link).performClick();
		// The third started intent; the first two were taken by started().
		Intent web = shadowOf(title).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://games-studio.example/airhockey/players/", web.getDataString());
	}

	@Test
	public void titleScreenReopensTheStagingScreenOfTheStateFile() throws Exception {
		writePlayer(context, 3, "Ann\n420\n");
		// The first line names the activity to reopen, followed by two more lines. The level 420
		// checked below can only come from the player file written with id 3.
		writeState(OnePlayerStagingActivity.class.getName() + "\n1\n3\n");
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		Intent intent = started(title, OnePlayerStagingActivity.class);
		StagingActivity staging = Robolectric.buildActivity(OnePlayerStagingActivity.class, intent).setup().get();
		assertEquals("Opponent level: 420", text(staging, R.id.opponent_level));
		// The state file is deleted once it has been read, so a later launch does not reopen
		// staging.
		assertFalse(new File(context.getFilesDir(), "state").exists());
	}

	@Test
	public void titleScreenDiscardsAnEmptyOrUnknownState() throws Exception {
		// With activity checking on, starting a class the manifest does not declare throws. The
		// unknown class name would therefore fail loudly if the title screen tried to start it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The cases are an empty file, an empty first line, and a class name with no activity
		// behind it.
		for (String state : new String[] { "", "\n", "com.meldevo.android.airhockey.NoSuchActivity\n" }) {
			writeState(state);
			TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
			assertNull(shadowOf(title).getNextStartedActivity());
			assertFalse(new File(context.getFilesDir(), "state").exists());
		}
	}

	@Test
	public void playerSelectListsPlayersByLevelThenTheGuest() throws Exception {
		writePlayer(context, 0, "Bob\n300\n");
		writePlayer(context, 1, "Ann\n500\n");
		PlayerSelectActivity select = Robolectric.buildActivity(PlayerSelectActivity.class).setup().get();
		ListView list = select.findViewById(R.id.player_list);
		// Two players plus the guest row.
		assertEquals(3, list.getCount());
		// Row 0 is Ann because level 500 sorts above Bob's 300.
		View ann = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView)ann.findViewById(R.id.name)).getText().toString());
		TextView level = ann.findViewById(R.id.level);
		assertEquals("Level 500", level.getText().toString());
		assertEquals(context.getColor(R.color.level500), level.getCurrentTextColor());
		View guest = list.getAdapter().getView(2, null, list);
		assertEquals("Guest", ((TextView)guest.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, guest.findViewById(R.id.guest_note).getVisibility());
		list.performItemClick(guest, 2, -1);
		assertEquals(-1, started(select, OnePlayerStagingActivity.class).getIntExtra("player_id", 0));
		// Choosing the guest writes a player file with id -1, named Guest at level 200.
		assertEquals("Guest\n200\n", Files.readString(players("-1").toPath()));
	}

	/**
	 * Idling the main looper at the end lets any work the confirm click queued run before the
	 * caller checks files or the list.
	 */
	private static void addPlayer(PlayerSelectActivity select, String name) {
		select.findViewById(R.id.add_player).performClick();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.new_player_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(select.getMainLooper()).idle();
	}

	@Test
	public void addedPlayerTakesTheLevelAfterTheNameAndTheLowestFreeId() throws Exception {
		writePlayer(context, 0, "Bob\n300\n");
		writePlayer(context, 2, "Cy\n300\n");
		PlayerSelectActivity select = Robolectric.buildActivity(PlayerSelectActivity.class).setup().get();
		// The text after '=' becomes the level and the name is trimmed to "Ann". Id 1 is used
		// because 0 and 2 are taken.
		addPlayer(select, "Ann =350");
		assertEquals("Ann\n350\n", Files.readString(players("1").toPath()));
		// Bob, Cy, the new Ann and the guest.
		assertEquals(4, ((ListView)select.findViewById(R.id.player_list)).getCount());
	}

	@Test
	public void addedPlayerLevelIsCappedAtAThousandOrElseTwoHundredAndAnEmptyNameAddsNone() throws Exception {
		PlayerSelectActivity select = Robolectric.buildActivity(PlayerSelectActivity.class).setup().get();
		// 5000 is capped at 1000, and a name with no level gets 200. The empty name adds nothing.
		// A number too big for an int still ends up as 1000.
		addPlayer(select, "Bob=5000");
		addPlayer(select, "Cy");
		addPlayer(select, "");
		addPlayer(select, "Dee=99999999999");
		assertEquals("Bob\n1000\n", Files.readString(players("0").toPath()));
		assertEquals("Cy\n200\n", Files.readString(players("1").toPath()));
		assertEquals("Dee\n1000\n", Files.readString(players("2").toPath()));
		// Only ids 0, 1 and 2 exist, and there is no guest file because the guest was never
		// chosen.
		assertEquals(3, players("").list().length);
	}

	@Test
	public void longPressDeletesAPlayerAfterConfirmingButNotTheGuest() throws Exception {
		writePlayer(context, 0, "Ann\n200\n");
		PlayerSelectActivity select = Robolectric.buildActivity(PlayerSelectActivity.class).setup().get();
		ListView list = select.findViewById(R.id.player_list);
		// With one player, position 1 is the guest row, which gets a refusal instead of a
		// confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, -1);
		assertEquals("The guest cannot be deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Ann?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(select.getMainLooper()).idle();
		assertFalse(players("0").exists());
		// Only the guest row is left.
		assertEquals(1, list.getCount());
	}

	@Test
	public void onePlayerStagingStartsTheMatchWithTheChoicesItKeeps() throws Exception {
		writePlayer(context, 0, "Ann\n300\n");
		Intent intent = new Intent().putExtra("players", 1).putExtra("player_id", 0);
		// The controller is kept so the activity can be taken through pause, stop and destroy. A
		// new activity built from the same intent must then show the same choices again.
		ActivityController<OnePlayerStagingActivity> controller = Robolectric.buildActivity(OnePlayerStagingActivity.class, intent).setup();
		StagingActivity staging = controller.get();
		assertEquals("Opponent level: 300", text(staging, R.id.opponent_level));
		assertEquals("Puck speed: 2.3", text(staging, R.id.puck_speed_banner));
		// With one player the puck speed is shown as a banner and its options are hidden.
		assertEquals(View.GONE, staging.findViewById(R.id.puck_speed_options).getVisibility());
		staging.findViewById(R.id.best_of_five).performClick();
		staging.findViewById(R.id.sound).performClick();
		controller.pause().stop().destroy();
		staging = Robolectric.buildActivity(OnePlayerStagingActivity.class, intent).setup().get();
		assertTrue(((RadioButton)staging.findViewById(R.id.best_of_five)).isChecked());
		assertTrue(((CheckBox)staging.findViewById(R.id.sound)).isChecked());
		staging.findViewById(R.id.start_match).performClick();
		Intent game = started(staging, GameActivity.class);
		// A default of -9 keeps a missing extra from passing as id 0.
		assertEquals(0, game.getIntExtra("player_id", -9));
		assertEquals(300, game.getIntExtra("cpu_level", 0));
		// Best of five gives five match games.
		assertEquals(5, game.getIntExtra("match_games", 0));
		assertTrue(game.getBooleanExtra("sound", false));
	}

	@Test
	public void twoPlayerStagingRefusesAnEmptyZeroOrNonNumericCustomSpeed() {
		StagingActivity staging = Robolectric.buildActivity(TwoPlayerStagingActivity.class,
				new Intent().putExtra("players", 2)).setup().get();
		EditText entry = staging.findViewById(R.id.custom_entry);
		// For two players the custom entry starts at 2.0 and the opponent level is hidden.
		assertEquals("2.0", entry.getText().toString());
		assertEquals(View.GONE, staging.findViewById(R.id.opponent_level).getVisibility());
		// The custom option must be chosen for the entry to be used.
		staging.findViewById(R.id.custom).performClick();
		for (String speed : new String[] { "", "0", "fast" }) {
			entry.setText(speed);
			staging.findViewById(R.id.start_match).performClick();
			assertNull(shadowOf(staging).getNextStartedActivity());
			assertEquals("Enter a puck speed above zero.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		entry.setText("3.5");
		staging.findViewById(R.id.start_match).performClick();
		Intent intent = started(staging, TwoPlayerInstructionsActivity.class);
		// A delta of 0 asks for an exact float.
		assertEquals(3.5f, intent.getFloatExtra("puck_speed_custom", 0), 0);
		assertEquals(2, intent.getIntExtra("players", 0));
	}

	/**
	 * Native graphics draw real pixels, so sameAs compares what the images actually show.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void instructionsShowBothPlayersTheSameTextAndTheSecondTapStartsTheGame() {
		TwoPlayerInstructionsActivity instructions = Robolectric.buildActivity(TwoPlayerInstructionsActivity.class,
				new Intent().putExtra("players", 2)).setup().get();
		ImageView one = instructions.findViewById(R.id.player_one_instructions);
		ImageView two = instructions.findViewById(R.id.player_two_instructions);
		Bitmap top = ((BitmapDrawable)two.getDrawable()).getBitmap();
		Matrix turn = new Matrix();
		turn.setRotate(180);
		// Player two's picture turned by 180 degrees must equal player one's pixel for pixel, so
		// both players read the same text.
		assertTrue(Bitmap.createBitmap(top, 0, 0, top.getWidth(), top.getHeight(), turn, false)
				.sameAs(((BitmapDrawable)one.getDrawable()).getBitmap()));
		// The first tap only hides that player's picture. The game starts only once both players
		// have tapped.
		two.performClick();
		assertEquals(View.INVISIBLE, two.getVisibility());
		assertNull(shadowOf(instructions).getNextStartedActivity());
		one.performClick();
		assertEquals(2, started(instructions, GameActivity.class).getIntExtra("players", 0));
	}

	private PostMatchActivity postMatch() throws Exception {
		// The history line "1 200 215" ends at 215 and has no line before it. So the old level is
		// the 200 on the level line, and the change is +15.
		writePlayer(context, 0, "Ann\n200\n1 200 215\n");
		return Robolectric.buildActivity(PostMatchActivity.class,
				new Intent().putExtra("player_id", 0).putExtra("cpu_level", 200)).setup().get();
	}

	@Test
	public void postMatchShowsTheLevelChangeAndNextGoesBack() throws Exception {
		PostMatchActivity screen = postMatch();
		assertEquals("200", text(screen, R.id.player_level_old));
		assertEquals("+15", text(screen, R.id.player_level_change));
		assertEquals("215", text(screen, R.id.player_level_new));
		// 215 falls in the 200 colour bucket.
		assertEquals(context.getColor(R.color.level200), ((TextView)screen.findViewById(R.id.player_level_new)).getCurrentTextColor());
		// The best mark shows because 215 is above every level the player had before.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.personal_best).getVisibility());
		screen.findViewById(R.id.next).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tellAFriendSharesThePictureOfTheResults() throws Exception {
		// Registers the provider under the authority "media", so the results picture has somewhere
		// to be inserted.
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		PostMatchActivity screen = postMatch();
		screen.findViewById(R.id.tell_a_friend).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("215"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("215"));
		Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// A non-empty file shows the picture was written through the provider's openFile.
		assertTrue(MediaStoreStub.pictureFile(context, picture).length() > 0);
	}

	@Test
	public void playerFileGivesLevelsAndRejectsUnknownData() throws Exception {
		// Level 250 is the last figure of the last history line, and previous level 260 is the
		// last figure of the line before it. Highest level 260 is the largest of 230, 260 and 250.
		writePlayer(context, 0, "Ann\n200\n1 250 230\n2 240 260\n3 240 250\n");
		Player ann = new Player(context, 0);
		assertEquals(250, ann.level);
		assertEquals(260, ann.previousLevel);
		assertEquals(260, ann.highestLevel);
		// The data that must throw IOException: a name alone, a level that is not a number, and a
		// history line with only two numbers.
		for (String data : new String[] { "Ann\n", "Ann\nhigh\n", "Ann\n200\n1 250\n" }) {
			writePlayer(context, 0, data);
			try {
				new Player(context, 0);
				fail(data);
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void levelColoursComeInBucketsOfAHundred() {
		// Levels are rounded down to hundreds and kept within 0 to 1000, so -5 gives level0, 250
		// gives level200, 999 gives level900 and 5000 gives level1000.
		assertEquals(R.color.level0, PlayerSelectActivity.getColorResourceIDForLevel(-5));
		assertEquals(R.color.level200, PlayerSelectActivity.getColorResourceIDForLevel(250));
		assertEquals(R.color.level900, PlayerSelectActivity.getColorResourceIDForLevel(999));
		assertEquals(R.color.level1000, PlayerSelectActivity.getColorResourceIDForLevel(5000));
	}
}
