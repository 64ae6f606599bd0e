/*
 * Tests the demo edition through its real activities with Robolectric. They check that the title
 * screen shows the demo's about text and starts one game as player -2 against level 200, that the
 * buy link shows a price for the locale and opens the store link, that a demo match played to its
 * end leads to the sales screen without writing a player file, and that the sales screen counts
 * down, ignores Back and carries its countdown over when the app is reopened.
 */
package com.meldevo.android.airhockey;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo edition's tests, run with its manifest (mvn test -Pdemo). */
@RunWith(RobolectricTestRunner.class)
public class EditionDemoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stopGames() {
		// Game threads loop until they are stopped, so those a test started are stopped here
		// before the next test.
		TableSurface.stopAll();
	}

	@Test
	public void demoTitleStartsOneGameAgainstLevelTwoHundred() {
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		assertEquals("Air Hockey Demo, version 1.0", ((TextView)title.findViewById(R.id.about)).getText().toString());
		// The sound control starts off; this click turns it on, which the last assert expects to
		// reach the game as the "sound" extra.
		title.findViewById(R.id.sound).performClick();
		title.findViewById(R.id.start_game).performClick();
		Intent game = shadowOf(title).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// Game.goal skips recording a match for this id, which the match test below relies on.
		assertEquals(-2, game.getIntExtra("player_id", 0));
		assertEquals(1, game.getIntExtra("match_games", 0));
		assertEquals(200, game.getIntExtra("cpu_level", 0));
		assertTrue(game.getBooleanExtra("sound", false));
	}

	@Test
	public void buyButtonShowsTheLocalPriceAndOpensTheStore() {
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		TextView buy = title.findViewById(R.id.market_link);
		assertEquals("Buy the full game for $2.99", buy.getText().toString());
		buy.performClick();
		Intent store = shadowOf(title).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(TitleScreenActivity.marketLink, store.getDataString());
	}

	@Test
	public void priceIsInEurosPoundsOrElseDollars() {
		Locale locale = Locale.getDefault();
		try {
			// French formatting may put a no-break or narrow no-break space before the euro sign,
			// so both become plain spaces before comparing.
			Locale.setDefault(new Locale("fr"));
			assertEquals("2,49 €", TitleScreenActivity.getLocalPrice(context).replace('\u00a0', ' ').replace('\u202f', ' '));
			Locale.setDefault(Locale.UK);
			assertEquals("£1.99", TitleScreenActivity.getLocalPrice(context));
			// Japan stands for a locale with neither euros nor pounds, which the test expects in
			// dollars.
			Locale.setDefault(Locale.JAPAN);
			assertEquals("$2.99", TitleScreenActivity.getLocalPrice(context));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void demoMatchEndsInTheSalesScreenAndWritesNoPlayerFile() throws Exception {
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		title.findViewById(R.id.start_game).performClick();
		// The intent the title screen started is handed to GameActivity, so Game.start reads the
		// demo's extras from it.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, shadowOf(title).getNextStartedActivity()).setup().get();
		TableSurface table = new TableSurface(activity);
		while (table.game.phase != Game.MATCH_OVER) table.playUntilAGoal();
		// With one player any single tap answers the match-over message, and the game then calls
		// finishMatch.
		table.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.7f);
		// finishMatch posts its work with runOnUiThread, so the main looper must run before the
		// sales screen is started.
		shadowOf(activity.getMainLooper()).idle();
		Intent sales = shadowOf(activity).getNextStartedActivity();
		assertEquals(DemoPostMatchSalesActivity.class.getName(), sales.getComponent().getClassName());
		// The players directory stays empty because no match is recorded for player -2.
		assertEquals(0, context.getDir("players", Context.MODE_PRIVATE).list().length);
	}

	@Test
	public void salesScreenCountsDownTenSecondsBeforeGoingBackAndIgnoresBack() {
		DemoPostMatchSalesActivity sales = Robolectric.buildActivity(DemoPostMatchSalesActivity.class).setup().get();
		TextView back = sales.findViewById(R.id.back_to_title_screen);
		assertEquals("Back to title screen in 9 seconds", back.getText().toString());
		// After eight more seconds the text has gone from 9 to 1, so it is updated once a second.
		shadowOf(sales.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals("Back to title screen in 1 second", back.getText().toString());
		assertFalse(back.isEnabled());
		// Back is consumed (true is returned) and does not finish the screen while the countdown
		// runs.
		assertTrue(sales.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(sales.isFinishing());
		shadowOf(sales.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(back.isEnabled());
		back.performClick();
		assertTrue(sales.isFinishing());
	}

	@Test
	public void salesCountdownGoesOnWhenTheAppIsReopened() {
		ActivityController<DemoPostMatchSalesActivity> controller = Robolectric.buildActivity(DemoPostMatchSalesActivity.class).setup();
		shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Destroying the screen mid-countdown must leave a state file behind for the title screen
		// to reopen.
		controller.pause().stop().destroy();
		assertTrue(new File(context.getFilesDir(), "state").exists());
		TitleScreenActivity title = Robolectric.buildActivity(TitleScreenActivity.class).setup().get();
		// Set up with a state file present, the title screen starts the saved screen at once, as
		// it does for a saved match.
		Intent intent = shadowOf(title).getNextStartedActivity();
		DemoPostMatchSalesActivity sales = Robolectric.buildActivity(DemoPostMatchSalesActivity.class, intent).setup().get();
		// The countdown goes on from the seconds left rather than starting again at 9.
		assertEquals("Back to title screen in 5 seconds", ((TextView)sales.findViewById(R.id.back_to_title_screen)).getText().toString());
	}
}
