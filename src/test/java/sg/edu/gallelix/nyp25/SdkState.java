/*
 * Puts the SDK's static singletons back to their process-start state so that tests do not share
 * state. Each static field is found by its name and set by reflection, either to null or to a new
 * instance made with the class's private no-argument constructor. A DbHelper that is being
 * replaced is closed first. The configs are remade before the location manager, as at process
 * start.
 */
package sg.edu.gallelix.nyp25;

import com.veltabex.framework.arise.barcode.BarcodeMatcher;
import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionManager;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.veltabex.framework.arise.tracking.SALocationManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps the SDK's process-wide singletons: a
 * test that needs a fresh process calls {@link #reset()} first.
 */
public final class SdkState {

    private SdkState() {
    }

    public static void reset() {
        set(DbHelper.class, "sInstance", null);
        set(DeviceInfo.class, "sDeviceInfo", null);
        // The scanner, the matcher and the recognition manager hold the last screen's listener
        // (and the manager its time-out, which only grows).
        set(BarcodeScanner.class, "sScanner", create(BarcodeScanner.class));
        set(BarcodeMatcher.class, "sMatcher", create(BarcodeMatcher.class));
        set(ImageRecognitionManager.class, "manager", null);
        newConfigs();
        // Made after the configs, as at process start: it reads whether location is allowed.
        set(SALocationManager.class, "sManager", create(SALocationManager.class));
    }

    /** A new SAConfigs, made as at process start (it reads the device's ABI then). */
    public static void newConfigs() {
        set(SAConfigs.class, "sharedInstance", create(SAConfigs.class));
    }

    /**
     * Takes the declared no-argument constructor even when it is private. Any reflective failure,
     * such as a missing constructor, becomes an IllegalStateException so that the test fails at
     * once.
     */
    private static <T> T create(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The field must be static, since it is read and written with a null target. A field the SDK
     * has renamed surfaces here as an IllegalStateException wrapping NoSuchFieldException.
     */
    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            // Once the field is overwritten, nothing else can reach the old helper, so it is
            // closed here.
            if (old instanceof DbHelper) {
                ((DbHelper) old).close();
            }
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
