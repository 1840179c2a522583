/*
 * Registers fake codecs with Robolectric's codec list, starts CodecInfoActivity and checks the
 * text it shows. Both decoders, audio and video, must appear with their MIME types, the encoder
 * must not, and the action bar title must be the mediainfo string.
 */
package com.dalbefen.nxplayer.codecinfo;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CodecInfoActivityTest {
    /**
     * Color formats are set only for video MIME types, here YUV420 flexible; audio codecs get
     * null.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, MediaFormat format) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(format.getString(MediaFormat.KEY_MIME)
                                .startsWith("video") ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build()).build();
    }

    @Test
    public void listsAudioAndVideoDecoders() {
        ShadowMediaCodecList.addCodec(codec("test.mp3.decoder", false, MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)));
        ShadowMediaCodecList.addCodec(codec("test.avc.decoder", false, MediaFormat.createVideoFormat("video/avc", 1920, 1080)));
        // The encoder is registered only so its absence from the text can be checked.
        ShadowMediaCodecList.addCodec(codec("test.aac.encoder", true, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)));

        CodecInfoActivity activity = Robolectric.setupActivity(CodecInfoActivity.class);
        String text = ((TextView) activity.findViewById(R.id.textCodecInfo)).getText().toString();
        assertTrue(text, text.contains("test.mp3.decoder") && text.contains("audio/mpeg"));
        assertTrue(text, text.contains("test.avc.decoder") && text.contains("video/avc"));
        // The substring "encoder" does not occur in "decoder", so this fails only if the encoder's
        // name is listed.
        assertFalse(text.contains("encoder"));
        assertEquals(activity.getString(R.string.mediainfo), activity.getSupportActionBar().getTitle());
    }
}
