/*
 * Converts field values between objects and their stored form by reflection. On read, NONE turns
 * an enum into its ordinal and turns an object of a HasID or DBTable type into the result of its
 * id method. On write, a Number is narrowed to the primitive type of the field, or used as an enum
 * ordinal. Any other value is set directly.
 */
package cs.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface FieldHelper {

	Object getFieldValue(Object obj, Field fld) throws Exception;
	void setFieldValue(Object obj, Field fld, Object val) throws Exception;

	FieldHelper NONE = new FieldHelper() {

		@Override
		public Object getFieldValue(Object obj, Field fld) throws Exception {
			Object res = fld.get(obj);
			if (res == null) {
				// a null value is returned as it is
			}
			else if (fld.getType().isEnum()) {
				try {
					// If the ordinal lookup fails, the exception is swallowed and the enum object
					// itself is returned.
					Method ordinal = res.getClass().getMethod("ordinal");
					res = ordinal.invoke(res);
				}
				catch (Exception ex) {
				}
			}
			else if (fld.getType().isAnnotationPresent(HasID.class) || fld.getType().isAnnotationPresent(DBTable.class)) {
				try {
					// If no id method is found, findMethod returns null, invoke throws, and the
					// catch leaves the referenced object as the result.
					Method id = findMethod(fld.getType(), "id");
					res = id.invoke(res);
				}
				catch (Exception ex) {
				}
			}
			return res;
		}

		private Method findMethod(Class<?> type, String name, Class<?>... params) {
			Method m = null;
			// Walks up from the given type so that an id declared in a superclass is found. The
			// loop stops before Object.
			for (Class<?> cls = type; cls != Object.class; cls = cls.getSuperclass()) {
				try {
					m = cls.getDeclaredMethod(name, params);
					m.setAccessible(true);
					break;
				}
				catch (Exception ex) {
					// next...
				}
			}
			return m;
		}


		@Override
		public void setFieldValue(Object obj, Field fld, Object val) throws Exception {
			// Numbers arrive for primitive and enum fields. A Number for any other field type,
			// boxed wrappers included, matches no branch and leaves the field unchanged.
			if ( val instanceof Number ) {
				Number nVal = (Number) val;
				if ( fld.getType() == boolean.class) {
					// Only positive values map to true. For example, 1 gives true, while 0 and -1
					// give false.
					fld.set(obj, nVal.intValue() > 0);
				}
				else if ( fld.getType() == byte.class ) {
					fld.set(obj, nVal.byteValue());
				}
				else if ( fld.getType() == short.class ) {
					fld.set(obj, nVal.shortValue());
				}
				else if ( fld.getType() == int.class ) {
					fld.set(obj, nVal.intValue());
				}
				else if ( fld.getType() == long.class ) {
					fld.set(obj, nVal.longValue());
				}
				else if ( fld.getType() == float.class ) {
					fld.set(obj, nVal.floatValue());
				}
				else if ( fld.getType() == double.class ) {
					fld.set(obj, nVal.doubleValue());
				}
				else if ( fld.getType().isEnum()) {
					try {
						Method values = fld.getType().getDeclaredMethod("values");
						Object[] vs = (Object[]) values.invoke(null);
						// An out-of-range ordinal is ignored. For example, 5 for an enum with 3
						// constants leaves the field as it was.
						if ( nVal.intValue() >=0 && nVal.intValue() < vs.length ) {
							fld.set(obj, vs[nVal.intValue()]);
						}
					}
					catch (Exception ignored) {
					}

				}
			}
			else {
				fld.set(obj, val);
			}
		}
	};

}
