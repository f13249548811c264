package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Таблица базы данных, в которой хранятся объекты класса
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTable {
	/** Имя таблицы; ORMHelper.DUMMY_TABLE - объекты не хранятся */
	String name();

	/** Поля уникального индекса */
	String[] unique() default {};
}
