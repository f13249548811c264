package cs.ui.annotations;

import java.lang.reflect.Field;

/**
 * Вызывается после записи значения из представления в поле
 */
public interface UIFieldHelper {
    void onSet(Object data, Field field);
}
