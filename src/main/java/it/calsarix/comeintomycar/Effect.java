package it.calsarix.comeintomycar;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

/**
 * Classe per la gestione gli effetti sonori dell'applicazione.
 * 
 *
 */
public class Effect {
	
	private static final int MAX_STREAMS = 10;
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int PRIORITY = 1;

	public static final int KISS = R.raw.kiss2;
	
	private float actVolume, maxVolume, volume;
	private AudioManager am;
	private SoundPool sound;	
	private int soundID;

	private Vibrator m_vibrator;
	
	/**
	 * Il costruttore, dato il contesto e il file da riprodurre si occupa
	 * di preparare il riproduttore di suoni.
	 * @param context Context
	 * @param resId Integer
	 */
	public Effect(Context context, int resId) {
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		actVolume = am.getStreamVolume(STREAM_TYPE);
		maxVolume = am.getStreamMaxVolume(STREAM_TYPE);
		// SoundPool loads asynchronously, so play() before loading finishes makes no sound.
		sound = new SoundPool(MAX_STREAMS, STREAM_TYPE, 0);
		soundID = sound.load(context, resId, PRIORITY);
		// The ratio is taken once at construction, e.g. 7/15 ≈ 0.47. Later changes to the stream
		// volume are not picked up.
		volume = actVolume / maxVolume;
		m_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Gestisce la modalità del telefono per per eseguire l'effetto
	 * sonoro oppure la vibrazione oppure nessuno dei due.
	 * Il suono è sempre eseguito una sola volta.
	 * La vibrazione è di 300ms
	 */
	public void play() {
		int ringMode = am.getRingerMode();
		// The phone vibrates in both vibrate and normal mode. Sound plays only in normal mode,
		// once, at normal rate.
		if(ringMode != AudioManager.RINGER_MODE_SILENT) {
			m_vibrator.vibrate(300);
		}
		if(ringMode != AudioManager.RINGER_MODE_SILENT && ringMode != AudioManager.RINGER_MODE_VIBRATE)
			sound.play(soundID, volume, volume, 1, 0, 1f);
	}
	
	/**
	 * Libera il riproduttore per l'effetto sonoro.
	 */
	public void release() {
		// After release this instance can no longer play.
		sound.release();
	}
}
