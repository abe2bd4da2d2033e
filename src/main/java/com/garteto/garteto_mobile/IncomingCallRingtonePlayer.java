/*
 * Plays a bundled raw audio resource as a looping ringtone through one MediaPlayer kept in a
 * static field. start() builds, prepares and starts a new player, and it stores the player only
 * once all of that succeeds. stop() stops and releases whatever player is stored, then clears the
 * field. The error listener sends playback errors into stop(). Other classes, such as the dismiss
 * receiver, call stop() through INSTANCE to end the ringing.
 */
package com.garteto.garteto_mobile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 循环播放来电铃声，直到调用 stop() 或播放出错。
 */
public final class IncomingCallRingtonePlayer {
    private static final String LOG_TAG = "garteto_push";

    /**
     * The live player, or null when nothing is ringing. It is set only at the end of a successful
     * start(), every stop() clears it, and no lock guards it.
     */
    private static MediaPlayer mediaPlayer;

    public static final IncomingCallRingtonePlayer INSTANCE = new IncomingCallRingtonePlayer();

    private IncomingCallRingtonePlayer() {
    }

    public final void start(Context context) {
        MediaPlayer mp = null;
        try {
            MediaPlayer current = mediaPlayer;
            // If a stored player is still playing, start() does nothing, so repeated start calls
            // don't restart or layer the ringtone.
            if (current != null && current.isPlaying()) {
                return;
            }
            mp = new MediaPlayer();
            // Ringtone usage makes the sound follow the ringer volume and its audio policy rather
            // than the media volume.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // MediaPlayer keeps its own duplicate of the file descriptor, so the
            // try-with-resources can close the asset descriptor right after setDataSource without
            // cutting off playback.
            try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.garteto_call_incoming)) {
                // The new player has not been stored yet and no exception reaches the catch on
                // this path, so it must be released here.
                if (afd == null) {
                    Log.w(LOG_TAG, "IncomingCallRingtonePlayer start failed: afd=null");
                    mp.release();
                    return;
                }
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            // Looping means the player never completes on its own; the sound lasts until stop()
            // runs or an error triggers it.
            mp.setLooping(true);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return logPlayerError(mediaPlayer, what, extra);
                }
            });
            // prepare() is synchronous, so the resource is loaded on the calling thread before
            // start() is reached.
            mp.prepare();
            mp.start();
            // Stored only after prepare and start succeed. On an exception, the catch releases the
            // new player and stops whichever player was stored before.
            mediaPlayer = mp;
            Log.i(LOG_TAG, "IncomingCallRingtonePlayer started");
        } catch (Exception e) {
            Log.w(LOG_TAG, "IncomingCallRingtonePlayer start failed: " + e.getMessage());
            if (mp != null) {
                mp.release();
            }
            // After a failure, stop() also tears down any previously stored player, so the field
            // ends at null.
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call a
     * completion listener.
     */
    private static final boolean logPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(LOG_TAG, "IncomingCallRingtonePlayer error what=" + what + " extra=" + extra);
        INSTANCE.stop();
        return true;
    }

    public final void stop() {
        MediaPlayer current;
        try {
            current = mediaPlayer;
            if (current != null) {
                // stop and release sit in separate try blocks, so an exception from stop(), for
                // example an illegal-state error, still lets release() free the native player.
                current.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            current = mediaPlayer;
            if (current != null) {
                current.release();
            }
        } catch (Exception ignored) {
        }
        // The log line appears only when a player was actually stored, so stopping while idle
        // writes nothing.
        if (mediaPlayer != null) {
            Log.i(LOG_TAG, "IncomingCallRingtonePlayer stopped");
        }
        mediaPlayer = null;
    }
}
