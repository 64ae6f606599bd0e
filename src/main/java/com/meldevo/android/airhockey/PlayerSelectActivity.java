/*
 * Lists the saved players, highest level first, followed by a guest row, and rebuilds the list on
 * every resume and after each create or delete. Tapping a row starts OnePlayerStagingActivity with
 * that player's id. The guest row first writes a fresh guest file with id -1 at level 200. A long
 * press asks before deleting a player file. The add button opens a dialog that writes a new file
 * under the lowest free id. onPause records this screen in the state file unless the user is
 * leaving by a list tap or the back key.
 */
package com.meldevo.android.airhockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerSelectActivity extends Activity {
	private boolean movingOn = false;
	/**
	 * The guest row sits at position players.length; getItem returns null and getItemId returns -1
	 * there, which the click handlers use to tell it apart.
	 */
	private static class PlayerListAdapter extends BaseAdapter {
	    private Context context;
	    private Player[] players;
	    public PlayerListAdapter(Context context, Player[] players) {
	    	this.context = context;
	        this.players = players;
	    }
	    @Override
	    public int getCount() {
	        return players.length + 1;
	    }

	    @Override
	    public Object getItem(int position) {
	        return position == players.length ? null : players[position];
	    }

	    @Override
	    public long getItemId(int position) {
	        return position == players.length ? -1 : position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Rows are recycled, so both branches set the visibility of level and guest_note
	        // explicitly, keeping a reused view from carrying the other row type's state.
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.player_list_item, parent, false);
	        }
	        boolean guest = position == players.length;
	        ((TextView)v.findViewById(R.id.name)).setText(guest ? context.getString(R.string.guest) : players[position].name );
	        TextView level = (TextView)v.findViewById(R.id.level);
	        View guest_note = v.findViewById(R.id.guest_note);
	        if (guest) {
	        	level.setVisibility(View.GONE);
	        	guest_note.setVisibility(View.VISIBLE);
	        } else {
	        	int lv = players[position].level;
	        	level.setText(context.getString(R.string.player_list_level, lv));
	        	level.setTextColor(context.getResources().getColor(getColorResourceIDForLevel(lv)));
	        	level.setVisibility(View.VISIBLE);
	        	guest_note.setVisibility(View.GONE);
	        }
	        return v;
	    }
	}
	
	/**
	 * Buckets of 100: for example, 250 gives level200, 1000 and above give level1000, and
	 * negatives give level0.
	 */
	static int getColorResourceIDForLevel(int level) {
		return (level <   100) ? R.color.level0 :
		       (level <   200) ? R.color.level100 :
		       (level <   300) ? R.color.level200 :
		       (level <   400) ? R.color.level300 :
		       (level <   500) ? R.color.level400 :
		       (level <   600) ? R.color.level500 :
		       (level <   700) ? R.color.level600 :
		       (level <   800) ? R.color.level700 :
		       (level <   900) ? R.color.level800 :
		       (level <  1000) ? R.color.level900 :
									R.color.level1000;
	}

	private void populatePlayerList() {
		LinkedList<Player> players = new LinkedList<Player>();
		File[] files = getDir("players", Context.MODE_PRIVATE).listFiles();
		// listFiles returns null when the directory can't be listed.
		if (files == null) files = new File[] {};
		for (File file : files) {
			try {
				int id = Integer.parseInt(file.getName());
				// A leftover guest file is removed so the guest never appears as a saved player;
				// tapping the guest row recreates it.
				if (id == -1) {
					file.delete();
					continue;
				}
				players.add(new Player(this, id));
			} catch (IOException e) {
			}
		}
		Collections.sort(players, new Comparator<Player>() {
			@Override
			public int compare(Player a, Player b) {
				// Descending order, so the strongest player is listed first.
				return b.level - a.level;
			}
		});
		ListView player_list = (ListView)findViewById(R.id.player_list);
		player_list.setAdapter(new PlayerListAdapter(this, players.toArray(new Player[players.size()])));
	}
	
	private void createPlayer(int id, String name, int level) throws IOException {
		OutputStreamWriter output = new OutputStreamWriter(
			new FileOutputStream(new File(getDir("players", Context.MODE_PRIVATE), Integer.toString(id))),
			Game.PLAYER_FILE_CHARSET);
		output.write(name + "\n" + Integer.toString(level) + "\n");
		output.close();	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reaching this screen discards any earlier saved state.
		deleteFile("state");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.player_select);
		
		Display display = getWindowManager().getDefaultDisplay();
		// The last argument tells getBitmap whether the display is landscape.
		findViewById(R.id.full_container).setBackgroundDrawable(new BitmapDrawable(Game.getBitmap(this, "interfacebackground", false, display.getWidth() > display.getHeight())));
		final ListView player_list = (ListView)findViewById(R.id.player_list);
		// A transparent cache hint lets the background show through while the list scrolls.
		player_list.setCacheColorHint(0);
		player_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Player player = (Player)player_list.getItemAtPosition(position);
				if (player == null) {
					try {
						// Rewrites the guest file from scratch each time, so the guest always
						// starts at 200 with no history.
						createPlayer(-1, getString(R.string.guest), 200);
						player = new Player(PlayerSelectActivity.this, -1);
					} catch (IOException e) {
						return;
					}
				}
				Intent intent = new Intent(PlayerSelectActivity.this, OnePlayerStagingActivity.class);
				intent.putExtra("players", 1);
				intent.putExtra("player_id", player.id);
				// Leaving by a tap, so onPause must not save this screen as state.
				movingOn = true;
				startActivity(intent);
			}
		});
		player_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == -1) {
			    	new AlertDialog.Builder(PlayerSelectActivity.this)
			    	.setMessage(R.string.cannot_delete_guest)
			    	.show();
				} else {
					final Player player = (Player)player_list.getItemAtPosition(position);
					new AlertDialog.Builder(PlayerSelectActivity.this)
					.setMessage(getString(R.string.confirm_delete, player.name))
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the file, then rebuilds the list so the row disappears.
							new File(getDir("players", Context.MODE_PRIVATE), Integer.toString(player.id)).delete();
							populatePlayerList();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					})
					.setCancelable(true)
					.show();
				}
				return true;
			}
		});
		findViewById(R.id.add_player).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog caches the dialog built by onCreateDialog, so the same view is
				// reused; this is why every exit path clears the name field.
				showDialog(0);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		populatePlayerList();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		final View dialogView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_player_dialog, null);
		return new AlertDialog.Builder(this)
				.setView(dialogView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText new_player_name = (EditText)dialogView.findViewById(R.id.new_player_name);
						String name = new_player_name.getText().toString();
						// This check runs before the level suffix is stripped.
						if (name.length() == 0) {
							return;
						}
						new_player_name.setText("");
						int level = 200;
						// A name ending in "=<number>" sets the starting level, capped at 1000
						Pattern p = Pattern.compile("^(.*?) ?=([0-9]+)$");
						Matcher m = p.matcher(name);
						if (m.matches()) {
							name = m.group(1);
							try {
								level = Math.min(Integer.parseInt(m.group(2)), 1000);
							} catch (NumberFormatException e) {
								// Too many digits for an int is over 1000 too.
								level = 1000;
							}
						}
						File[] files = getDir("players", Context.MODE_PRIVATE).listFiles();
						// Numeric order, so "10" sorts after "9" rather than after "1".
						Arrays.sort(files, new Comparator<File>() {
							@Override
							public int compare(File a, File b) {
								return Integer.parseInt(a.getName()) - Integer.parseInt(b.getName());
							}
						});
						// Find the lowest unused player id
						int newId = 0, i = 0;
						// Advances while file i is named i; the first mismatch is a gap. Files 0,
						// 1, 3 give 2, and files 0, 1, 2 give 3.
						for (;i < files.length; newId++, i++) {
							if (!files[i].getName().equals(Integer.toString(newId))) break;
						}
						try {
							createPlayer(newId, name, level);
						} catch (IOException e) {
							// On failure the error is shown, but the list is still refreshed
							// below.
							new AlertDialog.Builder(PlayerSelectActivity.this)
					    	.setMessage(R.string.could_not_create_player)
					    	.show();
						}
						populatePlayerList();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((EditText)dialogView.findViewById(R.id.new_player_name)).setText("");
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((EditText)dialogView.findViewById(R.id.new_player_name)).setText("");
					}
				})
				.setCancelable(true)
				.create();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back means leaving, so onPause skips saving; super still handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) movingOn = true;
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!movingOn) {
			try {
				Writer output = Game.stateWriter(this);
				// Only the class name is needed to restore this screen.
				output.write(getClass().getName() + "\n");
				output.close();	
			} catch (IOException e) {
				deleteFile("state");
			}
		} else {
			movingOn = false;
		}
	}
}
