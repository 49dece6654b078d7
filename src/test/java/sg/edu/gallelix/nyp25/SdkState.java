package sg.edu.gallelix.nyp25;

import com.veltabex.framework.arise.history.database.DbHelper;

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
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            if (old instanceof DbHelper) {
                ((DbHelper) old).close();
            }
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
