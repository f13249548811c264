/*
 * Stores the object held in a field as one JSON string built from that object's own declared
 * instance fields. On reading, it copies the JSON values back into the object the field already
 * holds through FieldHelper.NONE, and it never creates a new object. If the field or the stored
 * value is null, nothing is changed.
 */
package cs.orm;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Хранит объект поля в одном текстовом столбце: собственные поля объекта записываются как JSON
 * и читаются обратно в объект, который уже находится в поле.
 */
public class ClassORMHelper implements FieldHelper {

	public static final ClassORMHelper INSTANCE = new ClassORMHelper();

	@Override
	public Object getFieldValue(Object obj, Field fld) throws Exception {
		Object value = fld.get(obj);
		if (value == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		// getDeclaredFields returns only the runtime class's own fields, so inherited fields are
		// neither saved nor restored.
		for (Field f : value.getClass().getDeclaredFields()) {
			if (!f.isSynthetic() && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				// org.json drops a key whose value is null, so null fields are left out of the
				// string and keep their current value on reading.
				json.put(f.getName(), f.get(value));
			}
		}
		return json.toString();
	}

	@Override
	public void setFieldValue(Object obj, Field fld, Object val) throws Exception {
		Object value = fld.get(obj);
		if (value == null || val == null) {
			return;
		}
		JSONObject json = new JSONObject(val.toString());
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			String name = it.next();
			// A key the class does not declare throws NoSuchFieldException, and the whole read
			// fails.
			Field f = value.getClass().getDeclaredField(name);
			f.setAccessible(true);
			FieldHelper.NONE.setFieldValue(value, f, json.get(name));
		}
	}
}
