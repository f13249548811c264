package cs.orm;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new database but keeps static state, so ORMHelper's cache of
 * classes whose table is known to exist is dropped before each test.
 */
public final class OrmReset {
    private OrmReset() {
    }

    public static void reset() throws Exception {
        Field f = ORMHelper.class.getDeclaredField("HELPERS");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }
}
