package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Коллекция дочерних объектов, связанных с владельцем через столбец linkField
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBCollection {
	String linkField();

	Class<?> itemClass();

	/** Порядок сохранения и чтения коллекций */
	int order() default 0;
}
