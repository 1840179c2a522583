/*
 * Builds, for each decoder on the device, a CodecInfo holding a text description of its audio or
 * video capabilities per supported MIME type, and turns ID3v1 genre numbers into names. The two
 * public list methods pass a MIME prefix to getDecoderInfo, which walks MediaCodecList and calls
 * describe for each matching type. getGenre only reads the GENRES table.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's decoders from MediaCodecList, and ID3 genre names.
 */
public class CodecUtils {
    // ID3v1 genres, by their number
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge",
            "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
            "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient",
            "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
            "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
            "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
            "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
            "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
            "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
            "Hard Rock"};

    public static List<CodecInfo> getAudioDecoderInfo(Context context) {
        return getDecoderInfo("audio/");
    }

    public static List<CodecInfo> getVideoDecoderInfo(Context context) {
        return getDecoderInfo("video/");
    }

    /**
     * Encoders are skipped. A decoder enters the list once, with one capability per type that
     * starts with the prefix, and a decoder with no such type is left out.
     */
    private static List<CodecInfo> getDecoderInfo(String mimePrefix) {
        List<CodecInfo> list = new ArrayList<>();
        // ALL_CODECS lists every codec on the device, not only those that
        // MediaCodecList.REGULAR_CODECS gives for regular playback.
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder())
                continue;
            CodecInfo info = null;
            for (String type : codec.getSupportedTypes()) {
                if (!type.startsWith(mimePrefix))
                    continue;
                // The CodecInfo is created at the first matching type, so info still being null
                // after the loop marks a codec with no type of this kind.
                if (info == null)
                    info = new CodecInfo(codec.getName());
                info.addCapability(type, describe(codec.getCapabilitiesForType(type)));
            }
            if (info != null)
                list.add(info);
        }
        return list;
    }

    /**
     * Audio capabilities are checked first: an audio type is described by its maximum input
     * channel count and bitrate range, a video type by its width, height and bitrate ranges, each
     * Range printed through its toString. Any exception, or a type with neither, leaves the text
     * empty.
     */
    private static String describe(MediaCodecInfo.CodecCapabilities capabilities) {
        String desc = "";
        try {
            if (capabilities.getAudioCapabilities() != null) {
                MediaCodecInfo.AudioCapabilities audio = capabilities.getAudioCapabilities();
                desc = "Channels: " + audio.getMaxInputChannelCount() + "\nBitrate: " + audio.getBitrateRange();
            } else if (capabilities.getVideoCapabilities() != null) {
                MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                desc = "Width: " + video.getSupportedWidths() + "\nHeight: " + video.getSupportedHeights()
                        + "\nBitrate: " + video.getBitrateRange();
            }
        } catch (Exception ignored) {
        }
        return desc;
    }

    /**
     * "17" or "(17)" gives "Rock"; any other text is already a name and stays; null stays null.
     */
    public static String getGenre(String genre) {
        if (genre == null)
            return null;
        // This strips one pair of parentheses around a bare number, so " (17) " becomes "17". Text
        // like "(17)Rock" does not match, fails the parse below and is returned unchanged.
        String code = genre.trim().replaceAll("^\\((\\d+)\\)$", "$1");
        try {
            int index = Integer.parseInt(code);
            // A number outside the table, such as "-1" or "999", returns the original untrimmed
            // text rather than the code.
            return index >= 0 && index < GENRES.length ? GENRES[index] : genre;
        } catch (NumberFormatException e) {
            return genre;
        }
    }
}
