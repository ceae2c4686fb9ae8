package vlc.player;

import org.videolan.libvlc.util.HWDecoderUtil;

import java.lang.reflect.Method;

/** What the player needs to know about the device: its system properties and the hardware decoder libVLC knows for it. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** A system property (android.os.SystemProperties), or null when it isn't set or can't be read. */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure
            // there returns null.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            // An unset property comes back empty, which is treated the same as null.
            return value == null || value.length() == 0 ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /** The decoder libVLC lists for this device, or null when the device isn't in its list. */
    public static HWDecoderUtil.Decoder getHwDecoder() {
        HWDecoderUtil.Decoder decoder = HWDecoderUtil.getDecoderFromDevice();
        // UNKNOWN is turned into null, so callers test one case.
        return decoder == HWDecoderUtil.Decoder.UNKNOWN ? null : decoder;
    }
}
