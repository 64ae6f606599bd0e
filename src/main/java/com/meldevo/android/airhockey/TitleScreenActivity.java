/*
 * Shows the title screen in a demo or full layout, chosen by a boolean meta-data entry in this
 * activity's manifest declaration. The demo layout starts a single game directly and offers a
 * store link labelled with a localized price; the full layout opens player selection, two-player
 * staging or a web page. onResume reads the activity class name from the first line of the "state"
 * file and restarts that activity, so the app reopens where it was backgrounded. onPause deletes
 * the state file unless movingOn shows that this screen launched something itself.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.Locale;

public class TitleScreenActivity extends Activity
{
	private boolean movingOn = false;

	static final String marketLink = "market://search?q=pname:com.meldevo.android.airhockey";

	/**
	 * For a locale with no country and language de, es or fr, the country is taken as the
	 * upper-cased language code, e.g. "de" becomes de_DE, so a currency exists. The currency code
	 * picks a string resource named price_ plus that code through reflection on R.string, e.g. EUR
	 * reads price_EUR. Any failure uses price_USD with US formatting. The resource text is parsed
	 * as a number and formatted as currency.
	 */
	static String getLocalPrice(Context context)
	{
		Locale locale = Locale.getDefault();
		if (locale.getCountry().equals(""))
		{
			String language = locale.getLanguage();
			if (language.equals("de") || language.equals("es") || language.equals("fr"))
			{
				locale = new Locale(language, language.toUpperCase());
			}
		}

		NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
		int priceID;
		try
		{
			Field field = R.string.class.getField("price_" + nf.getCurrency().getCurrencyCode());
			priceID = (Integer)field.get(null);
		}
		catch (Exception e)
		{
			priceID = R.string.price_USD;
			nf = NumberFormat.getCurrencyInstance(Locale.US);
		}
		double d = Double.parseDouble(context.getString(priceID));
		return nf.format(d);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PackageManager pm = getPackageManager();
		boolean demo;
		try
		{
			ActivityInfo info = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			demo = info.metaData.getBoolean("com.meldevo.android.airhockey.demo");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			assert false;
			demo = false;
		}
		setContentView(demo ? R.layout.demo_titlescreen : R.layout.titlescreen);
		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "titlescreen", false, false)));
		try
		{
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			TextView about = ((TextView)findViewById(R.id.about));
			about.setText(
					getString(R.string.about,
					getString(info.applicationInfo.labelRes),
					info.versionName
				)
			);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			assert false;
		}

		if (demo)
		{
			findViewById(R.id.start_game).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					movingOn = true;
					// The demo starts one game directly, with no player selection or staging
					// screen.
					Intent intent = new Intent(TitleScreenActivity.this, GameActivity.class);
					intent.putExtra("player_id", -2);
					intent.putExtra("match_games", 1);
					intent.putExtra("cpu_level", 200);
					CheckBox sound = (CheckBox)findViewById(R.id.sound);
					intent.putExtra("sound", sound.isChecked());
					startActivity(intent);
				}
			});
			Button buy = (Button)findViewById(R.id.market_link);
			buy.setText(getString(R.string.market_link, getLocalPrice(this)));
			buy.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					movingOn = true;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
				}
			});
		}
		else
		{
			findViewById(R.id.one_player_game).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					movingOn = true;
					startActivity(new Intent(TitleScreenActivity.this, PlayerSelectActivity.class));
				}
			});
			findViewById(R.id.two_player_game).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(TitleScreenActivity.this, TwoPlayerStagingActivity.class);
					intent.putExtra("players", 2);
					movingOn = true;
					startActivity(intent);
				}
			});
			findViewById(R.id.web_site_link).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Does not set movingOn, so opening the web page counts as leaving and onPause
					// deletes the state file.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://games-studio.example/airhockey/players/")));
				}
			});
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Backgrounding from the title screen discards any saved state, so the next launch shows
		// this screen.
		if (!movingOn) deleteFile("state");
		else movingOn = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			BufferedReader state = Game.stateReader(this);
			String activity = state.readLine();
			state.close();
			// A missing or empty first line is handled like a read failure, deleting the file.
			if (activity == null || activity.length() == 0) throw new IOException();
			Intent intent = new Intent();
			intent.setClassName(this, activity);
			try
			{
				// Set before starting so this pause keeps the file; the resumed activity reads and
				// deletes it itself.
				movingOn = true;
				startActivity(intent);
			}
			catch (ActivityNotFoundException anfe)
			{
				// An unknown class name is turned into the IOException path, which deletes the
				// state file.
				throw new IOException();
			}
		}
		catch (IOException e)
		{
			deleteFile("state");
		}
	}
}
