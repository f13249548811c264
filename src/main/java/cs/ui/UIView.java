package cs.ui;

/**
 * Представление, которое узнаёт о привязке объекта и о чтении значений в него
 */
public interface UIView {
    void onBound(Object data);

    void onObtain(Object data) throws Exception;
}
