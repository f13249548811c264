package cs.orm;

import android.database.Cursor;

/**
 * Создание объекта по строке таблицы (статическое поле CREATOR класса)
 */
public interface ClassCreator<T> {
	T newInstance(Cursor c);
}
