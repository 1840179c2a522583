package com.dalbefen.nxplayer.player.audioplayer;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.PreferencesHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps BassBoost, Equalizer and LoudnessEnhancer for one audio session. Any effect may be null if
 * the device could not create it, and every accessor then returns a neutral value (false, 0, null
 * or an empty list) instead of throwing.
 */
public class AudioFxController implements IAudioEffectController {

    /**
     * In MODE_MUSIC preference keys are used as they are. Any other mode prefixes them with
     * "movie.", so the two modes keep separate settings.
     */
    public static int MODE_MUSIC = 0;
    public static int MODE_MOVIE = 1;

    private int mAudioSessionId;
    private Context mContext;
    private int mMode;
    private BassBoost mBassBoost;
    private Equalizer mEqualizer;
    private LoudnessEnhancer mLoudnessEnhancer;

    public AudioFxController(Context context, int audioSessionId, int mode, boolean init) {
        mMode = mode;
        mContext = context;
        mAudioSessionId = audioSessionId;

        // Each effect is created in its own try block, so one unsupported effect still leaves the
        // others usable. All use priority 0.
        try {
            mBassBoost = new BassBoost(0, mAudioSessionId);
        } catch (Exception e) {
        }

        try {
            mEqualizer = new Equalizer(0, mAudioSessionId);

        } catch (Exception e) {
        }

        try {
            mLoudnessEnhancer = new LoudnessEnhancer(mAudioSessionId);
        } catch (Exception e) {
        }

        // When init() fails, the failure is only logged, so construction still succeeds with
        // whatever effects exist.
        if (init) {
            try {
                init();
            } catch (Exception e) {
                Log.d("AudioFxController", "This device cannot init Audio Effect");
            }
        }
    }

    /**
     * if {@code true}, the BassBoost is enabled and will be applied to the audio at the time of the call.
     * <p>Note that the BassBoost is an audio post-processor and thus is not activated at the stage
     * of the playback engine but only at the audio output mixer stage.
     *
     * @return true or false
     */
    @Override
    public boolean getBassBoostEnabled() {
        return mBassBoost != null && mBassBoost.getEnabled();
    }

    /**
     * Returns the current BassBoost effect strength
     *
     * @return short 0 - 1000
     */
    @Override
    public short getBassBoostStrength() {
        // The range is 0 to 1000. A missing BassBoost also reports 0, which callers cannot tell
        // apart from zero strength.
        return (mBassBoost != null) ? mBassBoost.getRoundedStrength() : 0;
    }

    /**
     * Returns whether setting strength is supported.
     * <p/>
     * If this method returns false, use of
     * {@link #getBassBoostStrength} will return the only available strength.
     *
     * @return True if setting strength is supported, false otherwise.
     */
    @Override
    public boolean getBassBoostStrengthSupported() {
        return mBassBoost != null && mBassBoost.getStrengthSupported();
    }

    /**
     * @return true if the equalizer engine is enabled
     * and processing.
     */
    @Override
    public boolean getEqualizerEnabled() {
        return mEqualizer != null && mEqualizer.getEnabled();
    }

    @Override
    public short getEqualizerBandLevel(short band) {
        return mEqualizer != null ? mEqualizer.getBandLevel(band) : 0;
    }

    /**
     * Returns {min, max} boost levels supported by this
     * equalizer in millibels.
     */
    @Override
    public short[] getEqualizerBandLevelRange() {
        // Null when there is no equalizer, so callers must check before indexing.
        return mEqualizer != null ? mEqualizer.getBandLevelRange() : null;
    }

    @Override
    public int getEqualizerCenterFreq(short band) {
        return mEqualizer != null ? mEqualizer.getCenterFreq(band) : 0;
    }

    @Override
    public short getEqualizerNumberOfBands() {
        return mEqualizer != null ? mEqualizer.getNumberOfBands() : 0;
    }

    @Override
    public short getEqualizerPreset() {
        return mEqualizer != null ? mEqualizer.getCurrentPreset() : 0;
    }

    /**
     * Without an equalizer, or if reading any name fails, the caught exception leaves an empty
     * list rather than a partial one.
     */
    @Override
    public List<String> getEqualizerPresetsNames() {
        List<String> preset = new ArrayList<>();
        try {
            short presets = mEqualizer.getNumberOfPresets();
            if (presets > 0) {
                for (short i = 0; i < presets; i++) {
                    preset.add(mEqualizer.getPresetName(i));
                }
            }
        } catch (Exception e) {
            preset.clear();
        }
        return preset;
    }

    @Override
    public String getEqualizerProperties() {
        // Settings.toString() produces the format that setEqualizerProperties parses back through
        // Equalizer.Settings(String).
        return mEqualizer != null ? mEqualizer.getProperties().toString() : null;
    }

    /**
     * For example, key "bass" becomes "movie.bass" in movie mode.
     */
    public String getKey(String key) {
        if (mMode == MODE_MUSIC) {
            return key;
        } else {
            return "movie." + key;
        }
    }

    @Override
    public boolean getLoudnessEnhancerEnabled() {
        return mLoudnessEnhancer != null && mLoudnessEnhancer.getEnabled();
    }

    @Override
    public float getLoudnessEnhancerTargetGain() {
        return mLoudnessEnhancer != null ? mLoudnessEnhancer.getTargetGain() : 0;
    }

    /**
     * The key is the full stored key, so it is compared against each resource key after the mode
     * prefix is added. Numeric values are parsed with parseShort or parseInt, and a non-numeric
     * stored string throws NumberFormatException.
     */
    @Override
    public void handlePreferenceChanged(String key) {
        if (getKey(mContext.getString(R.string.pref_key_audioeffects_enablebassboost)).equals(key)) {
            setBassBoostEnabled(PreferencesHandler.getBoolean(mContext, key, false));

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_bassbooststrength)).equals(key)) {
            setBassBoostStrength(Short.parseShort(PreferencesHandler.getString(mContext, key, "0")));

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_equalizertype)).equals(key)) {
            // After a preset is applied, the saved band settings are overwritten with its result,
            // so the next init() restores this preset.
            setEqualizerPreset(Short.parseShort(PreferencesHandler.getString(mContext, key, "0")));
            PreferencesHandler.putString(mContext, getKey(mContext.getString(
                    R.string.pref_key_audioeffects_equalizersettings)), getEqualizerProperties());

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_equalizersettings)).equals(key)) {
            setEqualizerProperties(PreferencesHandler.getString(mContext, key, ""));

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_enableequalizer)).equals(key)) {
            setEqualizerEnabled(PreferencesHandler.getBoolean(mContext, key, false));

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_enableloudnessenhancer)).equals(key)) {
            setLoudnessEnhancerEnabled(PreferencesHandler.getBoolean(mContext, key, false));

        } else if (getKey(mContext.getString(R.string.pref_key_audioeffects_loudnessenhancergain)).equals(key)) {
            setLoudnessEnhancerTargetGain(Integer.parseInt(PreferencesHandler.getString(mContext, key, "0")));

        }
    }

    /**
     * Reapplies all stored settings for the current mode. The bass strength defaults to 1000 here
     * but to 0 in handlePreferenceChanged. The preset branch is skipped without an equalizer,
     * and any exception stops the remaining steps.
     */
    public void init() {
        Context context = mContext;

        setBassBoostEnabled(PreferencesHandler.getBoolean(context, getKey(context.getString(
                R.string.pref_key_audioeffects_enablebassboost)), false));

        setBassBoostStrength(Short.parseShort(PreferencesHandler.getString(context,
                getKey(context.getString(R.string.pref_key_audioeffects_bassbooststrength)), "1000")));

        setEqualizerEnabled(PreferencesHandler.getBoolean(context,
                getKey(context.getString(R.string.pref_key_audioeffects_enableequalizer)), false));

        String equalizerProperties = PreferencesHandler.getString(context,
                getKey(context.getString(R.string.pref_key_audioeffects_equalizersettings)), "");
        // Saved band settings take priority over the preset. An empty string means none were
        // saved.
        if (!equalizerProperties.isEmpty()) {
            setEqualizerProperties(equalizerProperties);
        } else if (mEqualizer != null) {
            // No saved settings: apply the stored preset (defaulting to the current one)
            // and save the resulting equalizer settings.
            Short oldType = mEqualizer.getCurrentPreset();
            setEqualizerPreset(Short.parseShort(PreferencesHandler.getString(context,
                    getKey(context.getString(R.string.pref_key_audioeffects_equalizertype)),
                    String.valueOf(oldType))));
            PreferencesHandler.putString(context, getKey(context.getString(
                    R.string.pref_key_audioeffects_equalizersettings)), getEqualizerProperties());
        }

        setLoudnessEnhancerEnabled(PreferencesHandler.getBoolean(context,
                getKey(context.getString(R.string.pref_key_audioeffects_enableloudnessenhancer)), false));

        setLoudnessEnhancerTargetGain(Integer.parseInt(PreferencesHandler.getString(context,
                getKey(context.getString(R.string.pref_key_audioeffects_loudnessenhancergain)), "0")));
    }

    /**
     * Each effect is released once and then nulled. Later getters return neutral values, and a
     * second release does nothing.
     */
    public void release() {
        if (mBassBoost != null) {
            mBassBoost.release();
            mBassBoost = null;
        }

        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }

        if (mLoudnessEnhancer != null) {
            mLoudnessEnhancer.release();
            mLoudnessEnhancer = null;
        }
    }

    /**
     * Enable/disable the BassBoost
     * <p/>
     * If {@code enabled} is {@code true}, the BassBoost is enabled and will be applied to the audio at the time of the call.
     * <p>Note that the BassBoost is an audio post-processor and thus is not activated at the stage
     * of the playback engine but only at the audio output mixer stage.
     *
     * @param enabled boolean
     */
    @Override
    public void setBassBoostEnabled(boolean enabled) {
        if (mBassBoost != null) {
            mBassBoost.setEnabled(enabled);
        }
    }

    /**
     * Sets the BassBoost strength
     *
     * @param strength accepted value is 0 - 1000
     */
    @Override
    public void setBassBoostStrength(short strength) {
        // Values outside 0 to 1000 are ignored and the current strength is kept. For example, 1500
        // changes nothing.
        if (mBassBoost != null && strength >= 0 && strength <= 1000) {
            mBassBoost.setStrength(strength);
        }
    }

    /**
     * Sets the gain for the given equalizer band.
     *
     * @param band  band index; must be continuous numbers.
     * @param level the gain value for this band in millibels.
     */
    @Override
    public void setEqualizerBandLevel(short band, short level) {
        if (mEqualizer != null) {
            mEqualizer.setBandLevel(band, level);
        }
    }

    /**
     * Enable/disable the equalizer.
     *
     * @param enabled true for enable this equalizer.
     */
    @Override
    public void setEqualizerEnabled(boolean enabled) {
        if (mEqualizer != null) {
            mEqualizer.setEnabled(enabled);
        }
    }

    @Override
    public void setEqualizerPreset(short preset) {
        if (mEqualizer != null) {
            // An index outside 0 to getNumberOfPresets() - 1 is ignored.
            if (preset >= 0 && preset < mEqualizer.getNumberOfPresets()) {
                mEqualizer.usePreset(preset);
            }
        }
    }

    /**
     * Applies equalizer settings.
     *
     * @param properties string from get
     */
    @Override
    public void setEqualizerProperties(String properties) {
        if (mEqualizer != null) {
            // Expects a string in the format returned by getEqualizerProperties.
            mEqualizer.setProperties(new Equalizer.Settings(properties));
        }
    }

    /**
     * Enable/disable Loudness Enhancer
     *
     * @param enabled true for enable
     */
    @Override
    public void setLoudnessEnhancerEnabled(boolean enabled) {
        if (mLoudnessEnhancer != null) {
            mLoudnessEnhancer.setEnabled(enabled);
        }
    }

    /**
     * @param gain difference between the target gain of the loudness enhancer and the output level of
     *             the sound source in millibels.
     */
    @Override
    public void setLoudnessEnhancerTargetGain(int gain) {
        if (mLoudnessEnhancer != null) {
            // Gain is in millibels, so 1000 means +10 dB.
            mLoudnessEnhancer.setTargetGain(gain);
        }
    }
}
