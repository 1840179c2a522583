/*
 * Maps a media type to the matching player activity. For any type other than audio, it first sends
 * a stop action to AudioPlaybackService. playLast rebuilds the last played source from stored
 * preferences and launches it with the same "fileName" extra that the history screen uses.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.audio.AudioPlayerActivity;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

public class PlayerIntent
{
    /**
     * IMAGE and AUDIO each have their own activity. Every other type, including ANY, opens
     * VideoPlayerActivity.
     */
    public static Intent create(Context context, MediaType mediaType)
    {
        if(mediaType != MediaType.AUDIO)
        {
            stopAudioService(context);
        }

        switch (mediaType)
        {
            case IMAGE:
                return new Intent(context, ImagePlayerActivity.class);
            case AUDIO:
                return new Intent(context, AudioPlayerActivity.class);
            default:
                return new Intent(context, VideoPlayerActivity.class);
        }
    }


    public static boolean playLast(Context context)
    {
        // The default "any" maps to MediaType.ANY when nothing is stored, and in that case nothing
        // is launched.
        MediaType mediaType = MediaType.Companion.getType(
                        PreferencesHandler.getString(context,
                                context.getString(R.string.pref_key_player_lastplaysourcetype),
                                "any"));

        if(mediaType != MediaType.ANY)
        {
            String sample = PreferencesHandler.getString(context,
                    context.getString(R.string.pref_key_player_lastplaysource),
                    null);

            // Returns false only when building or starting the intent throws. A null stored source
            // is still passed as the extra, and the method still returns true.
            try
            {
                Intent intent = create(context, mediaType);

                Bundle bundle = new Bundle();
                bundle.putString("fileName", sample);

                intent.putExtras(bundle);

                context.startActivity(intent);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return true;
    }


    private static void stopAudioService(Context context)
    {
        Intent intent = new Intent(context, AudioPlaybackService.class);
        intent.setAction("com.dalbefen.nxplayer.player.STOP_SERVICE");
        // Sends the stop request as a startService call with a custom action, which the service
        // handles as a command.
        context.startService(intent);
    }
}
