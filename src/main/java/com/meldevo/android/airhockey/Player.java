/*
 * Reads one player's record from a file in the private "players" directory, named by the numeric
 * id. The first line is the name, the second the starting level, and each later line is one match
 * as "time cpuLevel newLevel". The constructor replays that history to get the current, previous
 * and highest levels. addNewMatch appends a line, so the next Player built from the same id
 * includes that match.
 */
package com.meldevo.android.airhockey;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class Player {
	private static final String UNKNOWN_DATA_IN_PLAYER_FILE = "Unknown data in player file.";
	public final String name;
	public final int id, level, previousLevel, highestLevel;
	private static File playerFile(Context context, int id) {
		return new File(context.getDir("players", Context.MODE_PRIVATE), Integer.toString(id));
	}
	public Player(Context context, int id) throws IOException {
		this.id = id;
		BufferedReader input = new BufferedReader(
		    		new InputStreamReader(new FileInputStream(playerFile(context, id)), Game.PLAYER_FILE_CHARSET), 
		    		1024);
		name = input.readLine();
		// previousLevel stays -1 when there are no match lines. With lines "Ann", "200", "t 300
		// 215" and "t 250 190", the result is level 190, previous 215 and highest 215.
		int level, previousLevel = -1, highestLevel;
		String line;
		try {
			// A missing level line makes parseInt fail, which is reported as IOException like any
			// other malformed content.
			level = highestLevel = Integer.parseInt(input.readLine());
			while ((line = input.readLine()) != null) {
				String[] matchHistoryItem = line.split(" ");
				// Fields beyond the third are ignored; only the third, the level after that match,
				// is used.
				if (matchHistoryItem.length < 3) {
					throw new IOException(UNKNOWN_DATA_IN_PLAYER_FILE); 
				}
				previousLevel = level;
				level = Integer.parseInt(matchHistoryItem[2]);
				highestLevel = Math.max(highestLevel, level);
			}
		} catch (NumberFormatException e) {
			throw new IOException(UNKNOWN_DATA_IN_PLAYER_FILE);
		}
		input.close();
		this.previousLevel = previousLevel;
		this.highestLevel = highestLevel;
		this.level = level;
	}
	public static void addNewMatch(Context context, int playerId, int cpuLevel, int newPlayerLevel) throws IOException {
		// Append mode keeps the existing name, start level and history intact.
		OutputStreamWriter output = new OutputStreamWriter(
	    		new FileOutputStream(playerFile(context, playerId), true),
	    		Game.PLAYER_FILE_CHARSET);
		output.write(Long.toString(System.currentTimeMillis()) + " " + cpuLevel + " " + newPlayerLevel + "\n");
		output.close();
	}
}
