/*
 * Shows the result of the player's latest match: the old and new levels with level colours, the
 * signed change, and a personal-best marker. The player file is reloaded, so the levels come from
 * the last two entries of its history. "Next" simply closes the screen. "Tell a friend" renders
 * the progress panel over the interface background and saves it to the media store. It then offers
 * it, with text mentioning the new level, through a share intent.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;

public class PostMatchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.post_match);
		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "interfacebackground", false, false)));
		
		Intent intent = getIntent();
		// Falls back to 1 and 0 when the extras are absent.
		int cpuLevel = intent.getIntExtra("cpu_level", 1);
		int playerID = intent.getIntExtra("player_id", 0);
		final Player player;
		try {
			player = new Player(this, playerID);
		} catch (IOException e) {
			// An unreadable player file closes the screen instead of showing partial results.
			finish();
			return;
		}
		((TextView)findViewById(R.id.player_name)).setText(player.name);
		((TextView)findViewById(R.id.opponent_level)).setText(Integer.toString(cpuLevel));
		TextView playerLevel = (TextView)findViewById(R.id.player_level_old);
		// previousLevel is -1 when the file holds no match lines.
		playerLevel.setText(Integer.toString(player.previousLevel));
		Resources r = getResources();
		playerLevel.setTextColor(r.getColor(PlayerSelectActivity.getColorResourceIDForLevel(player.previousLevel)));
		// 200 to 215 shows "+15", a drop keeps its own minus sign, and no change shows "0".
		int change = player.level - player.previousLevel;
		((TextView)findViewById(R.id.player_level_change)).setText((change > 0 ? "+" : "") + Integer.toString(change));
		playerLevel = (TextView)findViewById(R.id.player_level_new);
		playerLevel.setText(Integer.toString(player.level));
		playerLevel.setTextColor(r.getColor(PlayerSelectActivity.getColorResourceIDForLevel(player.level)));
		// True when the new level ties or beats every earlier level, including the starting one.
		if (player.level == player.highestLevel) {
			findViewById(R.id.personal_best).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final int level = player.level;
		findViewById(R.id.tell_a_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        View view = findViewById(R.id.progress_screenshot);
		        // Sized to the panel's current layout; the background is drawn first because the
		        // panel's own drawing doesn't include the container's background.
		        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(image);
		        Bitmap background = Game.getBitmap(PostMatchActivity.this, "interfacebackground", false, false);
		        canvas.drawBitmap(background, 0, 0, null);
		        view.draw(canvas);
		        ContentResolver contentResolver = getContentResolver();
		        String url = MediaStore.Images.Media.insertImage(contentResolver, image, 
		        		getString(R.string.tell_a_friend_image_title), null);
		        // insertImage returns null when the image could not be stored; nothing is shared
		        // then.
		        if (url == null) {
		            return;
		        }
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        Uri uri = Uri.parse(url);
		        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_subject, level));
		        // The MIME type comes from the stored image's content URI.
		        String mimeType = contentResolver.getType(uri);
		        intent.setType(mimeType);
		        String messageText = getString(R.string.tell_a_friend_body, level);
		        intent.putExtra(Intent.EXTRA_TEXT, messageText);
		        // Added under "sms_body" as well, for messaging apps that read that key instead of
		        // EXTRA_TEXT.
		        intent.putExtra("sms_body", messageText);
		        intent.putExtra(Intent.EXTRA_STREAM, uri);
		        try {
		        	// When no app handles the share, the exception is swallowed and the tap does
		        	// nothing.
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) { }
			}
		});
	}
}
