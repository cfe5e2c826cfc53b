/*
 * Runs a soundboard audio service on top of AudioService. Intents that reach onStartCommand are
 * routed by action string to the inherited playback methods. Playing while a sound is already
 * playing seeks back to the start before the inherited play runs. Once the player is prepared, the
 * state becomes Playing, the notification shows the title and playback starts. Audio focus is
 * requested on the music stream only when it is not already held.
 */
package com.draletro.dosendev;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final int getStartMode() { return START_STICKY; }

    @Override
    final int getStopMode() { return START_NOT_STICKY; }

    @Override
    final void updateAudioFocus()
    {
        // The checks short-circuit, so requestFocus is called only when focus is not held and a
        // controller exists; if the request fails, audioFocus keeps its old value.
        if ((this.audioFocus != AudioFocus.Focused) && (this.controller != null) && (this.controller.requestFocus(AudioManager.STREAM_MUSIC)))
            this.audioFocus = AudioFocus.Focused;
    }

    /**
     * The soundboard takes no extra action on any of these player events.
     */
    @Override
    protected final void onSourceChanged(String url) {}
    @Override
    protected final void onTrackUpdate(String track, long timestamp) {}
    @Override
    protected final void onBufferingUpdate() {}
    @Override
    protected final void onPlaybackComplete() {}
    @Override
    protected final void onPlaybackError() {}
    @Override
    protected final void onPlayerReset() {}

    /**
     * These strings must match the ones tested in onStartCommand, or an intent built from a getter
     * will not be dispatched.
     */
    @Override
    public final String getPlayAction() { return "com.draletro.dosendev.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.draletro.dosendev.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.draletro.dosendev.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.draletro.dosendev.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.draletro.dosendev.soundboard.action.REWIND"; }

    @Override
    final void play(Intent intent)
    {
        // Restart from the beginning when a sound is already playing
        boolean restart = state == PlaybackState.Playing;

        // If the player cannot seek, super.play runs without rewinding first.
        if (restart && this.player != null && this.player.canPerform(MediaCommands.Command.SEEK_TO))
            this.player.seekTo(0);

        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // With the title "Bell", the notification reads "Bell (" plus the playing string plus ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(SoundboardService.this.getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is possible when the system restarts the service, and then nothing is
        // dispatched.
        if (intent != null)
        {
            String action = intent.getAction();

            // Any other action, including null, matches no branch and is ignored; URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter.
            if ("com.draletro.dosendev.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.draletro.dosendev.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.draletro.dosendev.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.draletro.dosendev.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.draletro.dosendev.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.draletro.dosendev.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.draletro.dosendev.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.draletro.dosendev.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // Returned for every intent, whatever action it carried.
        return START_NOT_STICKY;
    }
}
