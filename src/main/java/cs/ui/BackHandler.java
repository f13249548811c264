package cs.ui;

/**
 * Фрагмент, который решает, что делать при нажатии "назад"
 */
public interface BackHandler {
    /**
     * @return false - нажатие обработано, true - продолжить возврат
     */
    boolean onBackPressed();
}
