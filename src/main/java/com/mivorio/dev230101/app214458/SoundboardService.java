/*
 * A soundboard audio service built on AudioService. onStartCommand sends each start intent to
 * play, pause, skip, stop, rewind or a conditional action by its action string. Audio focus uses
 * an AudioFocusRequest on API 26 and later, or the stream-based call on older versions. focusState
 * guards each request and release so they only act on a real change. While the service is alive, a
 * receiver listens for the audio-becoming-noisy broadcast and feeds a pause intent straight into
 * onStartCommand.
 */
package com.mivorio.dev230101.app214458;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final void play(Intent intent) {
		// If a clip is already playing and the player can seek, it is moved back to position 0
		// before super.play handles the intent.
		if(PlaybackState.Playing.equals(playbackState) && player != null && player.supports(PlayerAdapter.Feature.SEEK_TO)) {
			player.seekTo(0);
		}

		super.play(intent);
	}
	
	@Override
	public final String getPlayAction() {
		// onStartCommand compares incoming actions against these strings, and noisyReceiver uses
		// the pause string.
		return "com.mivorio.dev230101.app214458.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev230101.app214458.soundboard.action.PAUSE";
	}

    @Override
    public final String getStopAction() {
    	return "com.mivorio.dev230101.app214458.soundboard.action.STOP"; 
    }

    @Override
    public final String getSkipAction() {
    	return "com.mivorio.dev230101.app214458.soundboard.action.SKIP"; 
    }

    @Override
    public final String getRewindAction() {
    	return "com.mivorio.dev230101.app214458.soundboard.action.REWIND"; 
    }
	

    @Override
	final int getPlayerKind() {
		return 1;
	}
    
    @Override
	final int getPauseKind() {
    	return 2;
	}

    /**
     * Built lazily and then reused, so requestFocus and releaseFocus pass the same object.
     */
    protected AudioFocusRequest focusRequest = null;
	
	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		// AudioFocusRequest exists only on API 26 and later. The only callers are the SDK_INT >= O
		// branches below.
		if(focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		
		return focusRequest;
	}
	
	@Override
	final void requestFocus()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes Focused only if the listener exists and reports success.
			// Otherwise it stays as it was, and a later call tries again.
			if(focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if(focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}
	
	@Override
	final void releaseFocus()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Mirrors requestFocus: the state becomes Unfocused only after the abandon succeeds.
			if(focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
				focusState = FocusState.Unfocused;
			}
		} else {
			if(focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.Unfocused;
			}
		}
	}

    @Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		
        // Registered on the application context. Any failure is swallowed so that service creation
        // still finishes.
        try {
        	IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        	getApplicationContext().registerReceiver(noisyReceiver, intentFilter);
        } catch(Exception e) {
		}
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();

        try {
        	// If registration failed earlier, unregisterReceiver throws IllegalArgumentException,
        	// and that is swallowed here.
        	getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch(Exception e) {
		}
	}
	
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent uses the pause action, so onStartCommand takes its pause branch.
				// Because it is called directly rather than through startService, it runs at once
				// on this instance.
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev230101.app214458.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
        }
    };

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If there is no intent (for example after a restart) or no action, nothing is done.
		// START_NOT_STICKY tells the system not to recreate the service after it is killed.
		if(intent == null || intent.getAction() == null)
			return Service.START_NOT_STICKY;
		
		final String action = intent.getAction();
	    // The first matching action wins, and unknown actions are ignored. Every path still
	    // returns START_NOT_STICKY.
	    if(getPlayAction().equals(action)) {
	    	play(intent);
        } else if (getPauseAction().equals(action)) {
	    	pause(true);
        } else if (getSkipAction().equals(action)) {
	    	skip();
        } else if (getStopAction().equals(action)) {
	    	stop();
        } else if (getRewindAction().equals(action)) {
	    	rewind();
        } else if ("com.mivorio.dev230101.app214458.soundboard.action.URL".equals(action)) {
        	changeUrl(intent);
        } else if ("com.mivorio.dev230101.app214458.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        	pauseIfPlaying();
        } else if ("com.mivorio.dev230101.app214458.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        	playIfPaused(intent);
	    }
	    
		return Service.START_NOT_STICKY;
	}

    @Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the player starts. For example, if title() is "Bell",
		// the notification title becomes "Bell (" plus the playing string resource plus ")".
		setPlaybackState(PlaybackState.Playing);
		setContentTitle(title() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	protected final void onProgress(String url, long position) {
		// Doesn't do anything currently.
	}
	
	@Override
	protected final void onUrlChanged(String url)
	{
	}

	/**
	 * Like onProgress and onUrlChanged, these hooks are final and empty, so pause, stop, skip and
	 * rewind events do no extra work here.
	 */
	@Override
	protected final void onPlaybackPaused() {
		// ignore
	}

	@Override
	protected final void onPlaybackStopped() {
		// ignore
	}

	@Override
	protected final void onPlaybackSkipped() {
		// ignore
	}

	@Override
	protected final void onPlaybackRewound() {
		// ignore
	}
}
