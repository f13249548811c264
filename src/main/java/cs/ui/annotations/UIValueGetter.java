package cs.ui.annotations;

/**
 * Значение поля для показа в представлении
 */
public interface UIValueGetter {
    Object getValueOf(Object data, Object value);
}
