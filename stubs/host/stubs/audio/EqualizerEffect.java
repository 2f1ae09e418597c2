/*
 * Stands for the device's equalizer effect, of which Robolectric's shadow knows only the band count
 * (it fails reading an unset band level and keeps values per object): one effect per audio
 * session, shared by every Equalizer opened on that session as on a device, with five bands
 * centred on 60 Hz .. 14 kHz, levels from -1500 to 1500 mB starting at 0, and three presets
 * (Normal, Bass, Treble) whose use sets their band levels. Use with
 * {@code @Config(shadows = EqualizerEffect.class)}.
 */
package stubs.audio;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(Equalizer.class)
public class EqualizerEffect extends ShadowEqualizer {
    private static final Map<Integer, Map<ByteBuffer, byte[]>> SESSIONS = new HashMap<>();
    /**
     * This stub has five fixed centre frequencies. On a device, the number of bands and their
     * centres come from the equalizer engine and vary from device to device.
     */
    private static final int[] CENTER_MHZ = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Bass", "Treble"};
    /**
     * These are fixed band levels for the three presets here. On a device, the presets, their
     * names and their levels are defined by its engine.
     */
    private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {600, 300, 0, 0, 0}, {0, 0, 0, 300, 600}};
    private static final ByteBuffer ENABLED = ByteBuffer.wrap(new byte[]{-1});

    @RealObject
    private Equalizer real;
    private Map<ByteBuffer, byte[]> effect;

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        effect = SESSIONS.computeIfAbsent(audioSession, s -> new HashMap<>());
        Shadow.invokeConstructor(Equalizer.class, real, from(int.class, priority), from(int.class, audioSession));
    }

    @Resetter
    public static void reset() {
        SESSIONS.clear();
    }

    @Implementation
    @Override
    protected int native_setEnabled(boolean enabled) {
        effect.put(ENABLED, new byte[]{(byte) (enabled ? 1 : 0)});
        return AudioEffect.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean native_getEnabled() {
        return effect.containsKey(ENABLED) && effect.get(ENABLED)[0] == 1;
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        effect.put(ByteBuffer.wrap(Arrays.copyOf(param, psize)), Arrays.copyOf(value, vsize));
        if (AudioEffect.byteArrayToInt(param, 0) == Equalizer.PARAM_CURRENT_PRESET) {
            short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value, 0)];
            for (int band = 0; band < levels.length; band++) {
                effect.put(ByteBuffer.wrap(AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL),
                        AudioEffect.intToByteArray(band))), AudioEffect.shortToByteArray(levels[band]));
            }
        }
        return AudioEffect.SUCCESS;
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        byte[] stored = effect.get(ByteBuffer.wrap(Arrays.copyOf(param, psize)));
        if (stored == null) stored = byDefault(AudioEffect.byteArrayToInt(param, 0),
                psize >= 8 ? AudioEffect.byteArrayToInt(param, 4) : 0);
        if (stored == null || stored.length > vsize) return AudioEffect.ERROR_BAD_VALUE;
        System.arraycopy(stored, 0, value, 0, stored.length);
        return stored.length;
    }

    private static byte[] byDefault(int which, int arg) {
        switch (which) {
            case Equalizer.PARAM_NUM_BANDS:
                return AudioEffect.shortToByteArray((short) CENTER_MHZ.length);
            case Equalizer.PARAM_LEVEL_RANGE:
                return AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                        AudioEffect.shortToByteArray((short) 1500));
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return AudioEffect.shortToByteArray((short) 0);
            case Equalizer.PARAM_CENTER_FREQ:
                return AudioEffect.intToByteArray(CENTER_MHZ[arg]);
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return AudioEffect.shortToByteArray((short) PRESETS.length);
            case Equalizer.PARAM_GET_PRESET_NAME:
                return Arrays.copyOf(PRESETS[arg].getBytes(StandardCharsets.ISO_8859_1), PRESETS[arg].length() + 1);
            default:
                return null;
        }
    }
}
