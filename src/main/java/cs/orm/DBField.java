package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Поле, хранимое в столбце таблицы
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBField {
	/** Имя столбца */
	String name();

	/** Тип столбца; пустой - по типу поля */
	String type() default "";

	/** FieldHelper.class - без особого преобразования */
	Class<? extends FieldHelper> getter() default FieldHelper.class;

	Class<? extends FieldHelper> setter() default FieldHelper.class;
}
