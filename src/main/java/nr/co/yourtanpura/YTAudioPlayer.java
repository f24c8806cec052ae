/*
 * Runs as a bound and started service holding one MediaPlayer, which plays a looping asset chosen
 * by MainActivity. playSong resets the player, loads the named .flac asset and prepares it
 * asynchronously; onPrepared then starts it, and playSong records the index and a playing flag in
 * default shared preferences. The player is released and set to null on unbind and on a permanent
 * loss of audio focus; playSong and a focus gain create a new one through initPlayer. Audio focus
 * is requested once in onCreate and given up in onDestroy.
 */
package nr.co.yourtanpura;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class YTAudioPlayer extends Service implements 
MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, 
MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener{

	//media player
	private MediaPlayer player;
	
	/**
	 * One binder, returned to every client that binds.
	 */
	private final IBinder musicBind = new MusicBinder();

	
	//binder
	public class MusicBinder extends Binder {
		/**
		 * Returns the service object itself, which a client can use only from the same process.
		 */
		YTAudioPlayer getService() { 
			return YTAudioPlayer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return musicBind;
	}
		
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes later binds call onRebind. The released player is dropped, so
		// playSong creates a new one.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		return true;
	}
	
	public void onCreate(){
		//create the service
		super.onCreate();

		initPlayer();
		
		//focus
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d("YTAudioPlayer","Couldn't get focus");

		
	}
	
	/**
	 * The partial wake lock keeps the CPU running so playback goes on with the screen off. The
	 * three listeners send preparation, completion and error events back to this service.
	 */
	public void initPlayer() {
		//create player
		player = new MediaPlayer();
		
		player.setWakeMode(getApplicationContext(), 
		PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mplayer) {
		///start playback
		mplayer.start();
	}

	/**
	 * Nothing happens here: looping is on, so playback does not complete normally.
	 */
	@Override	
	public void onCompletion(MediaPlayer mplayer) {
		
 	}
	
	@Override
	public boolean onError(MediaPlayer mplayer, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error.
		return false;
	}

	public void playSong(int row, String fileName)
	{
		// A released player was dropped; a new one is created.
		if (player == null) initPlayer();
		// reset returns the player to the idle state from any state, and setDataSource needs that
		// state.
		player.reset();
		try {
			// A fileName of "05-C" opens the asset "05-C.flac". The descriptor points inside the
			// app package, so its offset and length are passed along.
			String filePath = String.format("%s.flac",fileName);
		    AssetFileDescriptor descriptor = getAssets().openFd(filePath);
		    player.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		    descriptor.close();
		} catch (Exception e) {
			Log.e("YTAudioPlayer", "Error setting data source", e);
		}
		
		player.setLooping(true);
		// Returns at once; playback begins in onPrepared when the player is ready.
		player.prepareAsync();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// MainActivity.setupNumberPicker reads this saved index back.
		prefs.edit().putInt("value", row).commit();
		prefs.edit().putBoolean("playing", true).commit();
	}

	public void stopSong()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("playing", false).commit();
		// After stop the player needs preparing again; the next playSong resets it anyway.
		if (player != null) player.stop();
	}

	public boolean isPlaying()
	{
		return player != null && player.isPlaying();
	}

	public void changeVolume(int volume)
	{
		Log.d("YTAudioPlayer","Volume:" + volume);
		// A slider progress of 5 becomes 0.5f on both channels.
		float vol = volume/10f;
		if (player != null) player.setVolume(vol, vol);
	}

    
	@Override
	public void onAudioFocusChange(int focusChange) {
	    switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            // After a permanent loss the player was released, so one is created again. A new
            // player has no source until playSong. A drone the user stopped is not restarted.
            if (player == null) initPlayer();
            else if (!player.isPlaying() && PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("playing", false)) player.start();
            player.setVolume(1.0f, 1.0f);
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            // player stays null until focus is gained again or playSong runs.
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Pausing keeps the playback position, so a later focus gain can resume with start.
            if (player.isPlaying()) player.pause();
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Lowers the volume to 0.1; a later focus gain sets it back to 1.0.
            if (player.isPlaying()) player.setVolume(0.1f, 0.1f);
            break;
		}
		
	}
		
	@Override
	public void onDestroy(){
		// Gives up the focus requested in onCreate.
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}
	
}
