/*
 * Plays one raw audio resource at a time through a single MediaPlayer that this object owns. Each
 * play call first releases any earlier player through stop and then builds a new one. When
 * playback completes, the completion listener releases the player again, so isPlaying reports
 * false once a clip has finished or been stopped.
 */
package android.taxi.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayer {

    private static String TAG = "AudioPlayer";

    private MediaPlayer mMediaPlayer;

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void play(Context c, int rid, float volume) {
        stop();

        mMediaPlayer = MediaPlayer.create(c, rid);
        // Volume is a percentage, and -1 (the value the two-argument play passes) keeps the
        // player's own volume; for example, 40 becomes 0.4 on both channels.
        if(volume > -1)
        {
            float temp = volume / 100;
            mMediaPlayer.setVolume(temp, temp);
        }
        mMediaPlayer.setOnCompletionListener(mp -> {
            Log.d(TAG, "onCompletion()");
            stop();
        });

        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.d(TAG, "onError()");
            return false;
        });

        mMediaPlayer.setOnPreparedListener(mp -> {
            mMediaPlayer.start();
            Log.d(TAG, "onPrepared()");
        });
        mMediaPlayer.start();
    }

    public void play(Context c, int rid) {
        play(c, rid, -1);
    }

    public boolean isPlaying(){
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
}
