/*
 * Loads four sound effects into a SoundPool, keyed by the SOUND_ constants, and plays them at the
 * music stream's current share of its maximum volume, unless the "sounds" preference is 0. The
 * constructor stores itself and the activity in static fields, and stopSound and release work on
 * them. release stops every sound, frees the pool and clears both statics. On Lollipop and later
 * the pool is built with game audio attributes; earlier versions use the older constructor.
 */
package com.tormetia.solitaire;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

public class SoundManager
{
	private SoundPool soundPool;
	private SparseArray<Integer> soundIds;
	private SparseArray<Integer> streamIds = new SparseArray<>();
	private AudioManager audioManager;
	/**
	 * Keys into both soundIds and streamIds.
	 */
	public static int SOUND_KNIP = 1;
	public static int SOUND_WIN = 2;
	public static int SOUND_SLIDE = 3;
	public static int SOUND_INVALID = 4;

	private static SoundManager instance = null;
	private static GameActivity activity = null;

	public SoundManager(Context context)
	{
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			initSoundPool();
		else
			initLegacySoundPool();

		activity = (GameActivity)context;
		instance = this;
		soundIds = new SparseArray<>();
		// Loads the four sounds in order, each with priority 1.
		soundIds.put(SOUND_KNIP, this.soundPool.load(context, R.raw.knip, 1));
		soundIds.put(SOUND_WIN, this.soundPool.load(context, R.raw.win, 1));
		soundIds.put(SOUND_SLIDE, this.soundPool.load(context, R.raw.slide, 1));
		soundIds.put(SOUND_INVALID, this.soundPool.load(context, R.raw.invalid, 1));
	}

	public static void stopSound(int sound)
	{
		// Stops the stream that play() last started for the sound; 0, for a sound never played,
		// stops nothing.
		instance.soundPool.stop(instance.streamIds.get(sound, 0));
	}

	public static void release()
	{
		if (instance != null)
		{
			// The sound keys run from 1 to size.
			for (int sound = 1; sound <= instance.soundIds.size(); sound++)
				stopSound(sound);

			instance.soundPool.release();
			// Cleared so the released pool and maps are not used again.
			instance.soundPool = null;
			instance.audioManager = null;
			instance.soundIds = null;
		}

		instance = null;
		activity = null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void initSoundPool()
	{
		AudioAttributes attr = new AudioAttributes.Builder().
				setUsage(AudioAttributes.USAGE_GAME).
				setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
				build();
		this.soundPool = new SoundPool.Builder().setAudioAttributes(attr).build();
	}

	public void play(final int sound, final int loop)
	{
		SharedPreferences preferences = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
		// When the preference is unset, the default of 1 keeps sounds on.
		int sounds = preferences.getInt("sounds", 1);
		if (sounds == 0)
			return;

		activity.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// Any exception, such as one caused after release has cleared the fields, is
				// ignored and nothing plays.
				try
				{
					float maxVolume = SoundManager.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float streamVolumeCurrent = SoundManager.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// A current volume of 6 out of a maximum of 15 plays at 0.4.
					float volume = streamVolumeCurrent / maxVolume;

					SoundPool pool = SoundManager.this.soundPool;
					Integer id = SoundManager.this.soundIds.get(sound);
					// Keeps the latest stream id so stopSound can stop it; a loop of 0 plays once
					// and -1 repeats until stopped.
					SoundManager.this.streamIds.put(sound, pool.play(id, volume, volume, 1, loop, 1));
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	protected void initLegacySoundPool()
	{
		// Allows at most 5 streams at once on the music stream.
		this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}}
