package com.dalbefen.nxplayer.player.audioplayer;

import java.util.List;

/**
 * Controls the audio effects attached to one playback session. Getters report neutral values when
 * an effect is unavailable.
 */
public interface IAudioEffectController {

    boolean getBassBoostEnabled();

    short getBassBoostStrength();

    boolean getBassBoostStrengthSupported();

    boolean getEqualizerEnabled();

    short getEqualizerBandLevel(short band);

    /**
     * Returns {min, max} in millibels, or null when there is no equalizer.
     */
    short[] getEqualizerBandLevelRange();

    int getEqualizerCenterFreq(short band);

    short getEqualizerNumberOfBands();

    short getEqualizerPreset();

    List<String> getEqualizerPresetsNames();

    String getEqualizerProperties();

    boolean getLoudnessEnhancerEnabled();

    float getLoudnessEnhancerTargetGain();

    /**
     * Applies the newly stored value of the changed preference key to the matching effect.
     */
    void handlePreferenceChanged(String key);

    /**
     * Enable/disable the BassBoost
     * <p/>
     * If {@code enabled} is {@code true}, the BassBoost is enabled and will be applied to the audio at the time of the call.
     * <p>Note that the BassBoost is an audio post-processor and thus is not activated at the stage
     * of the playback engine but only at the audio output mixer stage.
     *
     * @param enabled boolean
     */
    void setBassBoostEnabled(boolean enabled);

    /**
     * Sets the BassBoost strength
     *
     * @param strength accepted value is 0 - 1000
     */
    void setBassBoostStrength(short strength);

    /**
     * Sets the gain for the given equalizer band.
     *
     * @param band  band index; must be continuous numbers.
     * @param level the gain value for this band in millibels.
     */
    void setEqualizerBandLevel(short band, short level);

    /**
     * Enable/disable the equalizer.
     *
     * @param enabled true for enable this equalizer.
     */
    void setEqualizerEnabled(boolean enabled);

    /**
     * Preset index, from 0 up to the number of presets the equalizer reports.
     */
    void setEqualizerPreset(short preset);

    /**
     * Applies equalizer settings.
     *
     * @param properties string from get
     */
    void setEqualizerProperties(String properties);

    /**
     * Enable/disable Loudness Enhancer
     *
     * @param enabled true for enable
     */
    void setLoudnessEnhancerEnabled(boolean enabled);

    /**
     * @param gain difference between the target gain of the loudness enhancer and the output level of
     *             the sound source in millibels.
     */
    void setLoudnessEnhancerTargetGain(int gain);
}
