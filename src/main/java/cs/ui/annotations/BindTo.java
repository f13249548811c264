package cs.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Связь поля объекта с представлением (см. UIBinder)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindTo {
    /** Идентификаторы представлений; 0 - само корневое представление */
    int[] ui() default {};

    boolean required() default false;

    String title() default "";

    /** Варианты выбора через ';' */
    String choice() default "";

    int UIOrder() default 0;

    /** DECIMAL:шаблон, DF:шаблон даты или шаблон String.format */
    String format() default "";

    /** Значение, которое показывается пустым */
    String ignore() default "";

    Class<? extends Validator> validate() default Validator.class;

    Class<? extends UIFieldHelper> onSet() default UIFieldHelper.class;

    Class<? extends UIValueGetter> getValue() default UIValueGetter.class;
}
