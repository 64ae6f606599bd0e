package com.meldevo.android.airhockey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;

/**
 * The match: the table, the puck, both mallets, the computer player and the match's rules, run on
 * a thread of its own that draws on the surface GameView hands in. The static members serve the
 * other screens.
 */
public class Game {
	public static final String PLAYER_FILE_CHARSET = "UTF-8";

	/**
	 * The drawable of that name, turned a quarter when rotate is set.
	 */
	static Bitmap getBitmap(Context context, String name, boolean alpha, boolean rotate) {
		int id;
		try {
			id = (Integer)R.drawable.class.getField(name).get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException(name);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		if (!rotate) return bitmap;
		Matrix rotation = new Matrix();
		rotation.setRotate(90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, false);
	}

	/**
	 * Throws an IOException when there is no state file.
	 */
	static BufferedReader stateReader(Context context) throws IOException {
		return new BufferedReader(new InputStreamReader(context.openFileInput("state"), PLAYER_FILE_CHARSET));
	}

	static Writer stateWriter(Context context) throws IOException {
		return new OutputStreamWriter(context.openFileOutput("state", Context.MODE_PRIVATE), PLAYER_FILE_CHARSET);
	}

	/**
	 * In table lengths per second, rising with the computer's level: level 200 gives 2.0.
	 */
	static float puckSpeed(int cpuLevel) {
		return 1.5f + cpuLevel / 400f;
	}

	static int opponentLevel(int playerLevel) {
		return Math.max(1, playerLevel);
	}

	static void drawShadowedBackground(Canvas canvas) {
		canvas.drawColor(Color.argb(176, 0, 0, 0));
	}

	static final int PLAYING = 0, READY = 1, GAME_OVER = 2, MATCH_OVER = 3;
	private static final int GOALS_TO_WIN = 7;
	// Positions and sizes are in table widths: x runs from the left rail (0) to the right one (1), y
	// from the top rail (0) to the bottom one (length). Side 0 is player one at the bottom, side 1
	// the computer or player two at the top.
	static final float MALLET_RADIUS = 0.09f, PUCK_RADIUS = 0.055f;
	// FRICTION is the part of its speed the puck loses each second, MALLET_SPEED in table lengths
	// per second.
	private static final float FRICTION = 0.3f, BOUNCE = 0.9f, MALLET_SPEED = 8f;

	private Context context;
	private GameActivity.Finisher finisher;
	private SurfaceHolder holder;
	private int width, height;
	float length;
	private Thread thread;
	private volatile boolean running;
	private boolean started, paused, quitting, reported;
	SoundPool soundPool;
	private final int[] sounds = new int[8];
	private final Random random = new Random();
	private Bitmap table, mallet, puck;
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	int players = 1, playerId, cpuLevel = 1, matchGames = 1, phase = PLAYING;
	boolean sound;
	float maxSpeed = 2.0f;
	final int[] goals = new int[2], games = new int[2];
	float puckX, puckY, puckVX, puckVY;
	final float[] malletX = new float[2], malletY = new float[2], malletVX = new float[2], malletVY = new float[2];
	private final float[] targetX = new float[2], targetY = new float[2];
	private final boolean[] tapped = new boolean[2];
	private float cpuClock, seenX, seenY, seenVX, seenVY;

	/**
	 * (Re)starts the game's thread on this surface. The match is set up on the first call, from the
	 * intent's extras or, without them, from the state file; later calls carry it over.
	 */
	public void go(Context context, GameActivity.Finisher finisher, SurfaceHolder holder, int width, int height, float xdpi, float ydpi, Intent intent) {
		stop();
		this.context = context;
		this.finisher = finisher;
		this.holder = holder;
		synchronized (this) {
			this.width = width;
			this.height = height;
			float newLength = (height / ydpi) / (width / xdpi);
			if (started) {
				float scale = newLength / length;
				puckY *= scale;
				for (int side = 0; side < 2; side++) {
					malletY[side] *= scale;
					targetY[side] *= scale;
				}
			}
			length = newLength;
			if (!started) start(intent);
			started = true;
		}
		// A match saved by finish() goes on here.
		context.deleteFile("state");
		if (table == null) {
			table = getBitmap(context, "table", false, false);
			mallet = getBitmap(context, "mallet", true, false);
			puck = getBitmap(context, "puck", true, false);
		}
		if (sound && soundPool == null) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			int[] raw = { R.raw.goal01, R.raw.goal02, R.raw.goal03, R.raw.goal04,
					R.raw.puckrail01, R.raw.puckrail02, R.raw.puckrail03, R.raw.puckrail04 };
			for (int i = 0; i < raw.length; i++) sounds[i] = soundPool.load(context, raw[i], 1);
		}
		running = true;
		thread = new Thread(this::loop);
		thread.start();
	}

	private void start(Intent intent) {
		if (intent.getExtras() != null) {
			players = intent.getIntExtra("players", 1);
			playerId = intent.getIntExtra("player_id", 0);
			cpuLevel = intent.getIntExtra("cpu_level", 1);
			matchGames = intent.getIntExtra("match_games", 1);
			sound = intent.getBooleanExtra("sound", false);
			maxSpeed = intent.getFloatExtra("puck_speed_custom", players == 2 ? 2.0f : puckSpeed(cpuLevel));
			phase = players == 2 ? READY : PLAYING;
		} else try {
			BufferedReader reader = stateReader(context);
			// The first line names this activity for TitleScreenActivity.
			reader.readLine();
			String line = reader.readLine();
			reader.close();
			String[] match = line.split(" ");
			players = Integer.parseInt(match[0]);
			playerId = Integer.parseInt(match[1]);
			cpuLevel = Integer.parseInt(match[2]);
			matchGames = Integer.parseInt(match[3]);
			sound = Boolean.parseBoolean(match[4]);
			maxSpeed = Float.parseFloat(match[5]);
			phase = Integer.parseInt(match[6]);
			for (int side = 0; side < 2; side++) {
				games[side] = Integer.parseInt(match[7 + side]);
				goals[side] = Integer.parseInt(match[9 + side]);
			}
		} catch (IOException | RuntimeException e) {
			// What could be read stands, the rest keeps its default.
		}
		for (int side = 0; side < 2; side++) {
			malletX[side] = targetX[side] = 0.5f;
			malletY[side] = targetY[side] = side == 0 ? length - MALLET_RADIUS * 1.5f : MALLET_RADIUS * 1.5f;
		}
		serve(0);
	}

	/**
	 * Stops the thread. A match in progress that the user has not quit is saved for the title
	 * screen to reopen.
	 */
	public void finish() {
		stop();
		if (started && !quitting && phase != MATCH_OVER) try {
			Writer writer = stateWriter(context);
			writer.write(GameActivity.class.getName() + "\n" + players + " " + playerId + " " + cpuLevel + " "
					+ matchGames + " " + sound + " " + maxSpeed + " " + phase + " " + games[0] + " " + games[1] + " "
					+ goals[0] + " " + goals[1] + "\n");
			writer.close();
		} catch (IOException e) {
			context.deleteFile("state");
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	private void stop() {
		running = false;
		if (thread == null) return;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		thread = null;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	public void setQuitting() {
		quitting = true;
	}

	private void loop() {
		long last = System.nanoTime();
		while (running) {
			long now = System.nanoTime();
			float elapsed = Math.min((now - last) / 1e9f, 0.05f);
			last = now;
			synchronized (this) {
				if (!paused && phase == PLAYING) {
					// Short steps, so that neither a fast puck nor a fast mallet passes through the other.
					int steps = (int)Math.ceil(elapsed / 0.002f);
					for (int i = 0; i < steps && phase == PLAYING; i++) step(elapsed / steps);
				}
			}
			Canvas canvas = holder.lockCanvas();
			// Without a surface this frame is not drawn; the game goes on.
			if (canvas != null) {
				synchronized (this) {
					draw(canvas);
				}
				holder.unlockCanvasAndPost(canvas);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	private void step(float dt) {
		if (players == 1) aim(dt);
		for (int side = 0; side < 2; side++) {
			float dx = targetX[side] - malletX[side], dy = targetY[side] - malletY[side];
			float distance = (float)Math.hypot(dx, dy);
			float most = (players == 1 && side == 1 ? cpuSpeed() : MALLET_SPEED) * length * dt;
			if (distance > most) {
				dx *= most / distance;
				dy *= most / distance;
			}
			malletX[side] += dx;
			malletY[side] += dy;
			malletVX[side] = dx / dt;
			malletVY[side] = dy / dt;
		}
		float damping = 1 - FRICTION * dt;
		puckVX *= damping;
		puckVY *= damping;
		puckX += puckVX * dt;
		puckY += puckVY * dt;
		if (puckX < PUCK_RADIUS || puckX > 1 - PUCK_RADIUS) {
			puckX = puckX < PUCK_RADIUS ? PUCK_RADIUS : 1 - PUCK_RADIUS;
			bounceOffRail(puckX < 0.5f, true);
		}
		// The goal mouths are the middle third of the short rails.
		boolean inMouth = Math.abs(puckX - 0.5f) < 1 / 6f - PUCK_RADIUS;
		if (puckY < -PUCK_RADIUS) goal(0);
		else if (puckY > length + PUCK_RADIUS) goal(1);
		else if (!inMouth && (puckY < PUCK_RADIUS || puckY > length - PUCK_RADIUS)) {
			puckY = puckY < PUCK_RADIUS ? PUCK_RADIUS : length - PUCK_RADIUS;
			bounceOffRail(puckY < length / 2, false);
		}
		for (int side = 0; side < 2; side++) strike(side);
		float speed = (float)Math.hypot(puckVX, puckVY), top = maxSpeed * length;
		if (speed > top) {
			puckVX *= top / speed;
			puckVY *= top / speed;
		}
	}

	private void bounceOffRail(boolean low, boolean sideRail) {
		float v = sideRail ? puckVX : puckVY;
		if (Math.abs(v) > 0.1f) play(4);
		v = Math.abs(v) * BOUNCE * (low ? 1 : -1);
		if (sideRail) puckVX = v;
		else puckVY = v;
	}

	/**
	 * The puck bounces off a mallet that touches it and takes on the mallet's own speed.
	 */
	private void strike(int side) {
		float dx = puckX - malletX[side], dy = puckY - malletY[side];
		float distance = (float)Math.hypot(dx, dy), reach = MALLET_RADIUS + PUCK_RADIUS;
		if (distance >= reach || distance == 0) return;
		float nx = dx / distance, ny = dy / distance;
		puckX = malletX[side] + nx * reach;
		puckY = malletY[side] + ny * reach;
		float approach = puckVX * nx + puckVY * ny;
		if (approach < 0) {
			puckVX -= (1 + BOUNCE) * approach * nx;
			puckVY -= (1 + BOUNCE) * approach * ny;
		}
		float push = malletVX[side] * nx + malletVY[side] * ny;
		if (push > 0) {
			puckVX += push * nx;
			puckVY += push * ny;
		}
	}

	/** How good the computer is, from 0 up to 1 at level 1000. */
	private float skill() {
		return Math.min(cpuLevel, 1000) / 1000f;
	}

	/** The computer's top speed in table lengths per second. */
	private float cpuSpeed() {
		return 1 + 5 * skill();
	}

	/**
	 * The computer sees the puck only every so often, sooner the higher its level. A slow puck on
	 * its half it strikes from behind towards the user's goal; a puck coming at it it meets on its
	 * way, turned towards that goal; else it guards its goal.
	 */
	private void aim(float dt) {
		cpuClock += dt;
		if (cpuClock >= 0.3f * (1 - skill()) + 0.02f) {
			cpuClock = 0;
			seenX = puckX;
			seenY = puckY;
			seenVX = puckVX;
			seenVY = puckVY;
		}
		float reach = MALLET_RADIUS + PUCK_RADIUS, meetY = length * 0.3f;
		if (seenY < length / 2 && Math.hypot(seenVX, seenVY) < 1) {
			float[] d = towardsGoal(seenX, seenY);
			float ax = seenX - malletX[1], ay = seenY - malletY[1];
			// Lined up behind the puck it drives through it, else it goes behind it first.
			float back = ax * d[0] + ay * d[1] > 0.9f * Math.hypot(ax, ay) ? -PUCK_RADIUS : reach * 1.2f;
			setTarget(1, seenX - d[0] * back, seenY - d[1] * back);
		} else if (seenVY < 0 && seenY > meetY) {
			// Where the puck crosses meetY, its side-rail bounces unfolded.
			float span = 1 - 2 * PUCK_RADIUS, u = (seenX + seenVX * (meetY - seenY) / seenVY - PUCK_RADIUS) / span;
			int bounces = (int)Math.floor(u);
			float x = PUCK_RADIUS + span * (bounces % 2 == 0 ? u - bounces : 1 - u + bounces);
			float vx = bounces % 2 == 0 ? seenVX : -seenVX, v = (float)Math.hypot(vx, seenVY);
			// The mallet stands where the puck bounces off it towards the goal.
			float[] d = towardsGoal(x, meetY);
			float nx = d[0] - vx / v, ny = d[1] - seenVY / v, n = (float)Math.hypot(nx, ny);
			setTarget(1, x - nx / n * reach, meetY - ny / n * reach);
		} else {
			setTarget(1, 0.5f + (seenX - 0.5f) / 3, MALLET_RADIUS * 2);
		}
	}

	/**
	 * The way from (x, y) to the user's goal; where the mallet could not get behind the puck for
	 * it, off the nearer side rail.
	 */
	private float[] towardsGoal(float x, float y) {
		float goalX = 0.5f;
		if (Math.abs(x - 0.5f) > 0.5f - MALLET_RADIUS - PUCK_RADIUS) goalX = x < 0.5f ? -0.5f + 2 * PUCK_RADIUS : 1.5f - 2 * PUCK_RADIUS;
		float dx = goalX - x, dy = length - y, d = (float)Math.hypot(dx, dy);
		return new float[] { dx / d, dy / d };
	}

	/** Keeps the mallet on its own half. */
	private void setTarget(int side, float x, float y) {
		float top = side == 0 ? length / 2 + MALLET_RADIUS : MALLET_RADIUS;
		float bottom = side == 0 ? length - MALLET_RADIUS : length / 2 - MALLET_RADIUS;
		targetX[side] = Math.max(MALLET_RADIUS, Math.min(1 - MALLET_RADIUS, x));
		targetY[side] = Math.max(top, Math.min(bottom, y));
	}

	/** Puts the puck at rest on that side's half. */
	private void serve(int side) {
		puckX = 0.5f;
		puckY = side == 0 ? length * 0.75f : length * 0.25f;
		puckVX = puckVY = 0;
	}

	private void goal(int scorer) {
		play(0);
		goals[scorer]++;
		serve(1 - scorer);
		if (goals[scorer] < GOALS_TO_WIN) return;
		games[scorer]++;
		tapped[0] = tapped[1] = false;
		if (games[scorer] <= matchGames / 2) {
			phase = GAME_OVER;
			return;
		}
		phase = MATCH_OVER;
		// The demo player (-2) has no file.
		if (players == 1 && playerId != -2) try {
			int level = new Player(context, playerId).level;
			double expected = 1 / (1 + Math.pow(10, (cpuLevel - level) / 400.0));
			Player.addNewMatch(context, playerId, cpuLevel, level + (int)Math.round(30 * ((scorer == 0 ? 1 : 0) - expected)));
		} catch (IOException e) {
		}
	}

	private void play(int first) {
		if (soundPool != null) soundPool.play(sounds[first + random.nextInt(4)], 1, 1, 0, 0, 1);
	}

	/**
	 * Every finger moves the mallet of the half it is on; with one player only the bottom half is
	 * the user's. Between games the taps answer the messages.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		synchronized (this) {
			if (paused || !started) return true;
			int action = ev.getActionMasked();
			for (int i = 0; i < ev.getPointerCount(); i++) {
				float x = ev.getX(i) / width, y = ev.getY(i) / height * length;
				int side = players == 1 || y >= length / 2 ? 0 : 1;
				if (phase == PLAYING) {
					if (players == 2 || y >= length / 2) setTarget(side, x, y);
				} else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && i == ev.getActionIndex()) {
					tapped[side] = true;
				}
			}
			boolean answered = players == 1 || phase == MATCH_OVER ? tapped[0] || tapped[1] : tapped[0] && tapped[1];
			if (phase == PLAYING || !answered || reported) return true;
			tapped[0] = tapped[1] = false;
			if (phase != MATCH_OVER) {
				if (phase == GAME_OVER) goals[0] = goals[1] = 0;
				phase = PLAYING;
				return true;
			}
			reported = true;
		}
		finisher.finishMatch(players, playerId, cpuLevel);
		return true;
	}

	private void draw(Canvas canvas) {
		canvas.drawBitmap(table, null, new Rect(0, 0, width, height), null);
		text.setColor(Color.DKGRAY);
		canvas.drawRect(width / 3f, 0, width * 2 / 3f, height / 60f, text);
		canvas.drawRect(width / 3f, height * 59 / 60f, width * 2 / 3f, height, text);
		drawDisc(canvas, puck, puckX, puckY, PUCK_RADIUS);
		for (int side = 0; side < 2; side++) drawDisc(canvas, mallet, malletX[side], malletY[side], MALLET_RADIUS);
		text.setColor(Color.BLACK);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(width / 12f);
		canvas.drawText(Integer.toString(goals[1]), width * 0.9f, height * 0.46f, text);
		canvas.drawText(Integer.toString(goals[0]), width * 0.9f, height * 0.54f + text.getTextSize(), text);
		text.setColor(Color.WHITE);
		text.setTextSize(width / 16f);
		drawMessage(canvas, 0);
		if (players == 1) return;
		// Player two reads theirs from the other end of the table.
		canvas.save();
		canvas.rotate(180, width / 2f, height / 2f);
		drawMessage(canvas, 1);
		canvas.restore();
	}

	private void drawDisc(Canvas canvas, Bitmap bitmap, float x, float y, float radius) {
		float px = x * width, py = y * height / length, rx = radius * width, ry = radius * height / length;
		canvas.drawBitmap(bitmap, null, new RectF(px - rx, py - ry, px + rx, py + ry), null);
	}

	/** The message for that side, on a panel over the bottom of the table. */
	private void drawMessage(Canvas canvas, int side) {
		String[] lines;
		if (paused) lines = new String[] { context.getString(R.string.paused) };
		else if (phase == READY) lines = new String[] { context.getString(R.string.tap_your_half_when_ready) };
		else if (phase == PLAYING) return;
		else {
			boolean won = goals[side] == GOALS_TO_WIN;
			lines = new String[] {
				context.getString(phase == MATCH_OVER ? (won ? R.string.you_win_the_match : R.string.you_lose_the_match)
						: (won ? R.string.you_win : R.string.you_lose)),
				context.getString(R.string.match_progress, games[side], games[1 - side]),
				context.getString(players == 1 || phase == MATCH_OVER ? R.string.tap_to_continue : R.string.tap_your_half_to_continue)
			};
		}
		canvas.save();
		canvas.clipRect(width * 0.05f, height * 0.6f, width * 0.95f, height * 0.9f);
		drawShadowedBackground(canvas);
		canvas.restore();
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], width / 2f, height * 0.68f + i * text.getTextSize() * 1.5f, text);
	}
}
