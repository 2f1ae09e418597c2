/*
 * Builds an equalizer screen for the audio session named in the starting intent: one seek bar per
 * band, a preset spinner with an extra custom entry, and an on/off switch. onCreate runs
 * createBands, setupPresets, updateEnabledState and restorePreset in that order, because each
 * later step reads the Equalizer or the bars made by the earlier ones. The spinner listener, the
 * bar listeners and the restore and save helpers all share the Equalizer, the bar list, minLevel
 * and bandCount. The on/off flag, the chosen preset index and the custom band levels live in
 * SettingsStore and are read back each time the screen opens.
 */
package com.evrirex.musicplayernew.MusicPlayer;

import android.content.Context;
import android.graphics.Typeface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrirex.musicplayernew.MusicPlayer.main.BaseMediaActivity;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.StringUtils;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;

public class EqualizerActivity extends BaseMediaActivity {
    /**
     * Band level bounds in millibels, as returned by getBandLevelRange; a bar's progress is always
     * a band level minus minLevel.
     */
    private short minLevel;
    private short maxLevel;
    public Typeface typeface;
    private LinearLayout bandsLayout;
    private Equalizer equalizer;
    /**
     * Spinner entries are one name per device preset followed by the custom entry, so the custom
     * entry's index equals the preset count.
     */
    private String[] presetNames;
    private SwitchCompat enableSwitch;
    private AppCompatSpinner presetSpinner;
    /**
     * One bar per band, indexed by band number in the order createBands adds them.
     */
    private ArrayList<AppCompatSeekBar> bandSeekBars = new ArrayList<>();
    private int audioSessionId;
    private short bandCount;
    /**
     * Holds the last split of the stored custom levels; only restoreBandLevels writes it.
     */
    private String[] savedLevels;

    /**
     * Creates the Equalizer at priority 0 on the session and applies the stored on/off flag. For
     * each band it adds a centre-frequency label, then a row holding a min dB label, a bar and a
     * max dB label. If the device reports no bands or no usable level range, no bars are built.
     */
    private void createBands() {
        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(SettingsStore.getInstance().loadEqualizer(this));

        bandCount = equalizer.getNumberOfBands();
        if (bandCount != 0) {
            final short[] levelRange = equalizer.getBandLevelRange();
            if (levelRange != null && levelRange.length >= 2) {
                minLevel = levelRange[0];
                maxLevel = levelRange[1];

                for (short i = 0; i < bandCount; i++) {
                    TextView freqLabel = new TextView(this);
                    freqLabel.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    freqLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    // getCenterFreq returns milliHertz, so integer division gives whole hertz:
                    // 60000 becomes "60 Hz".
                    freqLabel.setText(equalizer.getCenterFreq(i) / 1000 + " Hz");
                    freqLabel.setTextColor(getResources().getColor(R.color.black));
                    freqLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    bandsLayout.addView(freqLabel);

                    final LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    TextView minDbLabel = new TextView(this);
                    minDbLabel.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Levels are millibels, and dividing by 100 gives whole decibels truncated
                    // toward zero: -1500 becomes "-15 dB".
                    minDbLabel.setText(minLevel / 100 + " dB");
                    minDbLabel.setTextColor(getResources().getColor(R.color.black));
                    minDbLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

                    TextView maxDbLabel = new TextView(this);
                    maxDbLabel.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    maxDbLabel.setText(maxLevel / 100 + " dB");
                    maxDbLabel.setTextColor(getResources().getColor(R.color.black));
                    maxDbLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A weight of 1 lets the bar take the width left between the two dB labels.
                    layoutParams.weight = 1;
                    AppCompatSeekBar bar = new AppCompatSeekBar(this);
                    bar.setLayoutParams(layoutParams);
                    // Seek bars start at 0, so the level range is shifted: levels -1500..1500 give
                    // a bar running 0..3000.
                    bar.setMax(maxLevel - minLevel);

                    int level = equalizer.getBandLevel(i);
                    // In that range a band at 300 mB shows as progress 1800.
                    bar.setProgress(level - minLevel);

                    // Each listener keeps its own band index, so a bar only changes its own band.
                    bar.setOnSeekBarChangeListener(new BandSeekListener(i));
                    bandSeekBars.add(bar);

                    row.addView(minDbLabel);
                    row.addView(bar);
                    row.addView(maxDbLabel);

                    bandsLayout.addView(row);
                }
            }
        }
    }

    /**
     * Fills the spinner with the device's preset names plus the custom entry and wires up
     * selection. With no Equalizer or no presets, the spinner is hidden instead.
     */
    private void setupPresets() {
        if (equalizer != null) {
            short numOfPresets = equalizer.getNumberOfPresets();
            if (numOfPresets > 0) {
                // The extra last entry stands for the user's custom band levels.
                presetNames = new String[numOfPresets + 1];
                for (short i = 0; i < numOfPresets; i++) {
                    presetNames[i] = equalizer.getPresetName(i);
                }
                presetNames[numOfPresets] = getString(R.string.custom);

                PresetAdapter adapter = new PresetAdapter(this, R.layout.item_preset_name_player, presetNames, typeface);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                presetSpinner.setAdapter(adapter);
                presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The position is stored before it is applied, so restorePreset finds it
                        // the next time the screen opens.
                        SettingsStore.getInstance().saveEqualizerPreset(EqualizerActivity.this, String.valueOf(position));
                        // Any position below the last is a device preset, and the last is the
                        // custom entry, whose levels come from storage. With 5 presets, positions
                        // 0 to 4 call usePreset and position 5 restores the saved levels.
                        if (position < presetNames.length - 1) {
                            equalizer.usePreset((short) position);
                        } else {
                            restoreBandLevels();
                        }
                        // After either branch the bars are resynced from the Equalizer, so they
                        // show the levels now in force.
                        for (short i = 0; i < bandCount; i++) {
                            bandSeekBars.get(i).setProgress(equalizer.getBandLevel(i) - minLevel);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                presetSpinner.setVisibility(View.INVISIBLE);
            }
        } else {
            presetSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Treats the stored flag as the one source and pushes it to the spinner, the Equalizer, every
     * bar and the switch, so the switch handler has to save before calling this.
     */
    private void updateEnabledState() {
        boolean enabled = SettingsStore.getInstance().loadEqualizer(this);
        presetSpinner.setEnabled(enabled);
        if (equalizer != null) equalizer.setEnabled(enabled);
        if (bandSeekBars.size() > 0)
            for (int i = 0; i < bandSeekBars.size(); i++)
                bandSeekBars.get(i).setEnabled(enabled);
        enableSwitch.setChecked(enabled);
    }

    /**
     * Applies the stored preset and selects it in the spinner, but only when the stored value is a
     * numeric index of a device preset. Anything else, such as an empty value, text, a negative
     * number or the custom index equal to the preset count, falls through to the stored custom
     * levels.
     */
    private void restorePreset() {
        if (equalizer != null) {
            String savedPreset = SettingsStore.getInstance().loadEqualizerPreset(EqualizerActivity.this);
            if (!StringUtils.isEmpty(savedPreset) && (StringUtils.isNumeric(savedPreset))) {
                short presetId = Short.parseShort(savedPreset);
                short numOfPresets = equalizer.getNumberOfPresets();
                if (numOfPresets > 0 && presetId < numOfPresets && presetId >= 0) {
                    equalizer.usePreset(presetId);
                    presetSpinner.setSelection(presetId);
                    return;
                }
            }
            restoreBandLevels();
        }
    }

    /**
     * Reads the colon-separated custom levels and sets band i and bar i from the ith value, then
     * selects and stores the custom index. A stored "300:0:-200" sets bands 0, 1 and 2 to 300, 0
     * and -200 mB. If nothing is stored, nothing changes.
     */
    private void restoreBandLevels() {
        if (equalizer != null) {
            String savedParams = SettingsStore.getInstance().loadEqualizerParams(EqualizerActivity.this);
            if (!StringUtils.isEmpty(savedParams)) {
                savedLevels = savedParams.split(":");
                if (savedLevels.length > 0) {
                    for (int i = 0, len = savedLevels.length; i < len; i++) {
                        equalizer.setBandLevel((short) i, Short.parseShort(savedLevels[i]));
                        bandSeekBars.get(i).setProgress(Short.parseShort(savedLevels[i]) - minLevel);
                    }
                    int customPresetIndex = equalizer.getNumberOfPresets();
                    presetSpinner.setSelection(customPresetIndex);
                    SettingsStore.getInstance().saveEqualizerPreset(this, String.valueOf(customPresetIndex));
                }
            }
        }
    }

    /**
     * Stores the current level of every band and marks the custom entry as the stored choice.
     * Three bands at 300, 0 and -200 mB are stored as "300:0:-200", with no trailing colon.
     */
    private void saveBandLevels() {
        if (equalizer != null && bandCount > 0) {
            // Band levels are stored as a colon-separated list.
            String savedParams = "";
            for (short i = 0; i < bandCount; i++) {
                savedParams += equalizer.getBandLevel(i);
                if (i < bandCount - 1)
                    savedParams += ":";
            }
            SettingsStore.getInstance().saveEqualizerPreset(this, String.valueOf(equalizer.getNumberOfPresets()));
            SettingsStore.getInstance().saveEqualizerParams(this, savedParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_equalizer_player);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.equalizer));

        bandsLayout = (LinearLayout) findViewById(R.id.layout_bands);
        presetSpinner = (AppCompatSpinner) findViewById(R.id.list_preset);
        enableSwitch = (SwitchCompat) findViewById(R.id.switch1);
        // The handler saves the switch's new state first, because updateEnabledState reads it back
        // from storage.
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.getInstance().saveEqualizer(EqualizerActivity.this, enableSwitch.isChecked());
                updateEnabledState();
            }
        });

        // Falls back to 0 when the intent carries no session id.
        audioSessionId = getIntent().getIntExtra("audio_session_id", 0);

        createBands();
        setupPresets();
        updateEnabledState();
        restorePreset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // bandSeekBars is null after this. The screen's equalizer goes too; the player's own
        // applies the saved settings.
        if (equalizer != null) {
            equalizer.release();
        }
        if (bandSeekBars != null) {
            bandSeekBars.clear();
            bandSeekBars = null;
        }
    }

    /**
     * Back closes the screen and consumes the event; every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes a user's bar move to its band, stores all levels as custom and moves the spinner to
     * the custom entry.
     */
    class BandSeekListener implements SeekBar.OnSeekBarChangeListener {
        final short band;

        BandSeekListener(short band) {
            this.band = band;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            // Only moves made by the user count. Without this check, the setProgress calls made
            // while restoring or switching presets would save levels and flip the spinner to
            // custom.
            if (fromUser) {
                // Maps progress back to a level: progress 1800 with minLevel -1500 gives 300 mB.
                equalizer.setBandLevel(band, (short) (minLevel + value));
                saveBandLevels();
                presetSpinner.setSelection(equalizer.getNumberOfPresets());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Spinner adapter that shows each name in the given typeface; the drop-down rows use the
     * resource set through setDropDownViewResource.
     */
    public static class PresetAdapter extends ArrayAdapter<String> {
        private Context context;
        private String[] presetNames;
        private Typeface typeface;

        PresetAdapter(Context context, int textViewResourceId, String[] presetNames, Typeface typeface) {
            super(context, textViewResourceId, presetNames);
            this.context = context;
            this.presetNames = presetNames;
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is none to reuse, and a reused row carries its
            // holder as its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_preset_name_player, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The name view is looked up on every call, recycled or not, before this position's
            // name is set.
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.nameView.setText(presetNames[position]);
            holder.nameView.setTypeface(typeface);
            return convertView;
        }

        private static class ViewHolder {
            TextView nameView;
        }
    }
}
