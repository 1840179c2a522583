/*
 * Builds a dialog with three tabs, for bass boost, equalizer and loudness enhancer, that reads and
 * changes the audio effects of an IAudioEffectController. Each section first fills its widgets
 * from the controller, then attaches listeners. On every change a listener asks the optional
 * EventHandler for the current controller, applies the value to it and saves the value in
 * preferences. In movie mode the preference keys carry a "movie." prefix, so music and movie
 * settings are stored apart. Callers build the fragment with newInstance and may set an
 * EventHandler; the controller is not saved with the fragment state.
 */
package com.dalbefen.nxplayer.player;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.player.audioplayer.IAudioEffectController;

import java.util.ArrayList;
import java.util.List;

public class AudioEffectFragment extends DialogFragment {

    /**
     * Selects the preference key set: MODE_MUSIC uses the plain keys, any other value the "movie."
     * ones.
     */
    public static int MODE_MUSIC = 0;
    public static int MODE_MOVIE = 1;

    private IAudioEffectController mController;
    /**
     * Set until the spinner's first onItemSelected, which the spinner sends for its initial
     * selection and which is not a user choice.
     */
    private boolean mIsInitEqualizer = true;
    private int mMode;
    private TabHost mTabHost;
    private EventHandler mHandler = null;
    /**
     * The layout has seven band rows; the three id arrays below are indexed by band number and
     * hold that many entries.
     */
    private int MAX_SUPPORTED_BAND_COUNT = 7;

    private static int[] tablerows = {
            R.id.tablerow_band0,
            R.id.tablerow_band1,
            R.id.tablerow_band2,
            R.id.tablerow_band3,
            R.id.tablerow_band4,
            R.id.tablerow_band5,
            R.id.tablerow_band6,
    };

    private static int[] textviews = {
            R.id.textview_band0,
            R.id.textview_band1,
            R.id.textview_band2,
            R.id.textview_band3,
            R.id.textview_band4,
            R.id.textview_band5,
            R.id.textview_band6,
    };

    private static int[] seekbars = {
            R.id.seekbar_band0,
            R.id.seekbar_band1,
            R.id.seekbar_band2,
            R.id.seekbar_band3,
            R.id.seekbar_band4,
            R.id.seekbar_band5,
            R.id.seekbar_band6,
    };

    /**
     * A controller counts as usable only if it is present and lists at least one equalizer preset.
     */
    public static boolean isValid(IAudioEffectController controller) {
        return controller != null && controller.getEqualizerPresetsNames().size() > 0;
    }

    public static AudioEffectFragment newInstance(IAudioEffectController controller, int mode) {
        AudioEffectFragment f = new AudioEffectFragment();
        f.setController(controller, mode);
        return f;
    }

    private String getKey(int strId) {
        String key = getContext().getString(strId);
        // A key resource "eq" stays "eq" in music mode and becomes "movie.eq" in any other mode.
        return  mMode == MODE_MUSIC ? key : ("movie." + key);
    }

    private void setBassBoost(View v) {

        final Switch bbSwitch = v.findViewById(R.id.switch_bassboost);
        final SeekBar bbSeekbar = v.findViewById(R.id.seekbar_bassbooststrength);
        // Both the switch and the seekbar start from the controller's current state, not from
        // saved preferences.
        boolean enabled = mController.getBassBoostEnabled();

        bbSwitch.setChecked(enabled);
        if (enabled) {
            bbSwitch.setText(getContext().getString(R.string.on));
        } else {
            bbSwitch.setText(getContext().getString(R.string.off));
        }

        bbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    bbSwitch.setText(getContext().getString(R.string.on));
                } else {
                    bbSwitch.setText(getContext().getString(R.string.off));
                }
                bbSeekbar.setEnabled(isChecked);

                try {
                    // Each change fetches the controller again, so the dialog acts on whichever
                    // controller is live now. Errors from the controller are swallowed, but the
                    // preference below is still written.
                    if (mHandler != null) mController = mHandler.syncController();
                    if (mController != null) mController.setBassBoostEnabled(isChecked);
                } catch (Exception ignored) {}
                PreferencesHandler.putBoolean(getContext(), getKey(R.string.pref_key_audioeffects_enablebassboost), isChecked);
            }
        });

        bbSeekbar.setEnabled(enabled);
        // Bass boost strength runs from 0 to 1000. The progress is cast to short, which holds that
        // whole range.
        bbSeekbar.setMax(1000);
        bbSeekbar.setProgress(mController.getBassBoostStrength());
        bbSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (mHandler != null) mController = mHandler.syncController();
                    if (mController != null) mController.setBassBoostStrength((short) progress);
                } catch (Exception ignored) {}
                PreferencesHandler.putString(getContext(), getKey(R.string.pref_key_audioeffects_bassbooststrength), String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    private void setEqualizer(View v) {

        final Switch eqSwitch = v.findViewById(R.id.switch_equalizer);
        final Spinner eqSpinner = v.findViewById(R.id.spinner_equalizerpreset);
        // The controller gives a band level range, for example [-1500, 1500]. Seekbars cannot go
        // below 0, so each bar runs from 0 to max minus min, and every conversion adds or
        // subtracts minEQLevel.
        final short minEQLevel = mController.getEqualizerBandLevelRange()[0];
        final short maxEQLevel = mController.getEqualizerBandLevelRange()[1];
        final List<SeekBar> eqBandSeekbars = new ArrayList<>();
        boolean enabled = mController.getEqualizerEnabled();

        eqSwitch.setChecked(enabled);
        if (enabled) {
            eqSwitch.setText(getContext().getString(R.string.on));
        } else {
            eqSwitch.setText(getContext().getString(R.string.off));
        }

        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    eqSwitch.setText(getContext().getString(R.string.on));
                } else {
                    eqSwitch.setText(getContext().getString(R.string.off));
                }
                eqSpinner.setEnabled(isChecked);
                for (SeekBar seekbar : eqBandSeekbars) {
                    seekbar.setEnabled(isChecked);
                }

                try {
                    if (mHandler != null) mController = mHandler.syncController();
                    if (mController != null) mController.setEqualizerEnabled(isChecked);
                } catch (Exception ignored) {  }
                PreferencesHandler.putBoolean(getContext(), getKey(R.string.pref_key_audioeffects_enableequalizer), isChecked);
            }
        });

        // Bands beyond the seven rows the layout provides are not shown.
        short count = mController.getEqualizerNumberOfBands();
        if (count > MAX_SUPPORTED_BAND_COUNT) count = (short) MAX_SUPPORTED_BAND_COUNT;

        for (short i=0; i<count; ++i) {
            TableRow row = v.findViewById(tablerows[i]);
            row.setVisibility(View.VISIBLE);
            // set band frequency
            TextView tv = v.findViewById(textviews[i]);
            int freq;
            freq = mController.getEqualizerCenterFreq(i);
            // The center frequency is divided by 1000 before display. For example, 60000 gives 60,
            // shown as "60 Hz"; 14000000 gives 14000, shown as "14 kHz"; 3600000 gives 3600, shown
            // as "3.6 kHz".
            freq = freq / 1000;
            if (freq < 1000) {
                tv.setText(freq + " Hz");
            } else {
                if (freq%1000 == 0)
                    tv.setText((freq/1000) + " kHz");
                else {
                    double khz = freq;
                    khz = khz / 1000.0;
                    tv.setText(khz + " kHz");
                }
            }
            eqBandSeekbars.add((SeekBar) v.findViewById(seekbars[i]));
            eqBandSeekbars.get(i).setEnabled(enabled);
            eqBandSeekbars.get(i).setMax(maxEQLevel - minEQLevel);
            // With the range [-1500, 1500] the bar maximum is 3000, and a level of 0 sits at
            // progress 1500.
            eqBandSeekbars.get(i).setProgress(mController.getEqualizerBandLevel(i) - minEQLevel);
            final short band = i;
            eqBandSeekbars.get(band).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (mHandler != null) mController = mHandler.syncController();
                        if (mController != null) {
                            // After writing the level, the bar is set again from what the
                            // controller reports, so it shows the level that was actually applied.
                            mController.setEqualizerBandLevel(band, (short) (progress + minEQLevel));
                            seekBar.setProgress(mController.getEqualizerBandLevel(band) - minEQLevel);
                            // The settings of all bands are saved as one string from the
                            // controller, not one value per band.
                            PreferencesHandler.putString(getContext(), getKey(R.string.pref_key_audioeffects_equalizersettings), mController.getEqualizerProperties());
                        }
                    } catch (Exception ignored) { }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }

        eqSpinner.setEnabled(enabled);

        List<String> eqPresets = mController.getEqualizerPresetsNames();
        String preset = PreferencesHandler.getString(getContext(), getKey(R.string.pref_key_audioeffects_equalizertype), "0");
        // The saved preset index, "0" if none is stored, selects the spinner item. The string must
        // parse as a short.
        short value = Short.parseShort(preset);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.wg_spinner_item,
                eqPresets);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        eqSpinner.setAdapter(adapter);
        eqSpinner.setSelection(value);
        eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipping the initial callback keeps the dialog from applying the preset again on
                // opening, which would overwrite band levels the user had tuned.
                if (mIsInitEqualizer) {
                    mIsInitEqualizer = false;
                    return;
                }

                try {
                    if (mHandler != null) mController = mHandler.syncController();
                    if (mController != null) {
                        mController.setEqualizerPreset((short) position);
                        // Choosing a preset changes every band, so each visible bar is read back
                        // from the controller.
                        for (short i = 0; i < eqBandSeekbars.size(); i++) {
                            eqBandSeekbars.get(i).setProgress(mController.getEqualizerBandLevel(i) - minEQLevel);
                        }
                        PreferencesHandler.putString(getContext(), getKey(R.string.pref_key_audioeffects_equalizertype), String.valueOf(position));
                        // Both the preset index and the band levels it produced are saved, so
                        // either can be restored later.
                        PreferencesHandler.putString(getContext(), getKey(R.string.pref_key_audioeffects_equalizersettings), mController.getEqualizerProperties());
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setLoudnessEnhancer(View v) {

        final Switch llSwitch = v.findViewById(R.id.switch_loudnessenhancer);
        final SeekBar llSeekbar = v.findViewById(R.id.seekbar_loudnessenhancer);
        boolean enabled = mController.getLoudnessEnhancerEnabled();

        llSwitch.setChecked(enabled);
        if (enabled) {
            llSwitch.setText(getContext().getString(R.string.on));
        } else {
            llSwitch.setText(getContext().getString(R.string.off));
        }

        llSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llSwitch.setText(getContext().getString(R.string.on));
                } else {
                    llSwitch.setText(getContext().getString(R.string.off));
                }
                llSeekbar.setEnabled(isChecked);

                try {
                    if (mHandler != null) mController = mHandler.syncController();
                    if (mController != null) mController.setLoudnessEnhancerEnabled(isChecked);
                } catch (Exception ignored) {}
                PreferencesHandler.putBoolean(getContext(), getKey(R.string.pref_key_audioeffects_enableloudnessenhancer), isChecked);
            }
        });

        llSeekbar.setEnabled(enabled);
        llSeekbar.setMax(10000);
        // The target gain is passed through int and short casts before it becomes the bar
        // position, on a scale of 0 to 10000.
        llSeekbar.setProgress((short) (int) mController.getLoudnessEnhancerTargetGain());
        llSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (mHandler != null) mController = mHandler.syncController();
                    // The raw progress is passed on as the gain, so the bar and the controller use
                    // the same scale.
                    if (mController != null) mController.setLoudnessEnhancerTargetGain(progress);
                } catch (Exception ignored) {}
                PreferencesHandler.putString(getContext(), getKey(R.string.pref_key_audioeffects_loudnessenhancergain), String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setController(IAudioEffectController controller, int mode) {
        mController = controller;
        mMode = mode;
    }

    private void setupView(View v) {

        // If any setup step throws, the rest of the tab setup is skipped. The close button below
        // is wired in any case, so the dialog can always be closed.
        try {
            mTabHost = v.findViewById(R.id.tabhost);
            mTabHost.setup();

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(R.string.bassboost));
            tabSpec.setContent(R.id.tab1).setIndicator(getString(R.string.bassboost));
            mTabHost.addTab(tabSpec);
            // Each tab's widgets are filled right after the tab is added, and each fill reads
            // mController, which must not be null at this point.
            setBassBoost(v);

            tabSpec = mTabHost.newTabSpec(getString(R.string.equalizer));
            tabSpec.setContent(R.id.tab2).setIndicator(getString(R.string.equalizer));
            mTabHost.addTab(tabSpec);
            setEqualizer(v);

            tabSpec = mTabHost.newTabSpec(getString(R.string.loudnessenhancer));
            tabSpec.setContent(R.id.tab3).setIndicator(getString(R.string.loudnessenhancer));
            mTabHost.addTab(tabSpec);
            setLoudnessEnhancer(v);

            // Remove tab padding
            for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                // Each child of the tab widget is one tab indicator.
                final View tabView = mTabHost.getTabWidget().getChildAt(i);
                tabView.setPadding(0, 0, 0, 0);
            }


        } catch (Exception ignored) { }

        Button closeButton = v.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Recreated by the system without its controller, the dialog closes; the effects button
        // opens it again.
        if (mController == null) dismissAllowingStateLoss();
        // The dialog is built even when dismissal was just requested above; setupView's try block
        // catches the failures a missing controller causes in the tab setup.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fm_dialog_audioeffect, null);
        setupView(v);
        builder.setTitle(R.string.audioeffects).setView(v);
        final AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        return dialog;
    }

    /**
     * Optional. Without a handler, the listeners keep using the controller given to newInstance.
     */
    public void setEventHandler(EventHandler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Gives the dialog the controller that is current now, as the player may replace it while the
     * dialog is open.
     */
    public interface EventHandler {
        IAudioEffectController syncController();
    }

}
