/*
 * Maps annotated Java objects to SQLite tables and to JSON by reflection. Callers first pass an
 * SQLiteOpenHelper to setSQLiteHelper. Each public static method then gets a cached ClassHelper
 * for the object's class, which holds one ClassFieldHelper per DBField field and one
 * ListFieldHelper per DBCollection field. Loading runs a SELECT built from KeyPair filters, fills
 * each row into a new instance, then queries each collection's child table by its link column.
 * Saving inserts or updates the row in one transaction, deletes child rows no longer in the
 * collection and saves every item; tables are created on first use from the field types.
 */
package cs.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import gnu.trove.list.array.TLongArrayList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ORMHelper {

	/**
	 * Table name that marks a class as JSON-only: load returns null, loadAll returns an empty
	 * list, save and delete return false without touching the database, and buildTableIfNeeded
	 * never creates it.
	 */
	public static final String DUMMY_TABLE = "DUMMY";
	
	/**
	 * Source of every database handle used here; it must be set before any load, save or delete,
	 * because those call it without a null check. toJSON and readJSON do not use it.
	 */
	private static SQLiteOpenHelper  _HELPER;

	/**
	 * Filled by the ClassHelper constructor itself and only emptied of an entry when construction
	 * fails, so each class is introspected once. A subclass gets its own entry even when the
	 * DBTable annotation sits on its superclass.
	 */
	private static HashMap<Class<?>,ClassHelper> HELPERS = new HashMap<>();
	
	public static void setSQLiteHelper(SQLiteOpenHelper helper) {
		_HELPER = helper;
	}
	
	private ORMHelper() {
	}

	private static ClassHelper buildClassHelper(Class<?> clazz) throws Exception {
		// Helpers are cached per concrete class. The DBTable annotation may sit on any superclass.
		// Null is returned when no class in the chain has one. A helper caches itself before it
		// builds its collections, so an item class that leads back to it finds it; one that fails
		// to build is dropped again.
		ClassHelper helper = HELPERS.get(clazz);
		if(helper == null) {
		    Class<?> c = clazz;
		    while (c != Object.class) {
		        if (c.isAnnotationPresent(DBTable.class)) {
	                try {
	                    // The helper is built for clazz, not for c, so the field walk starts at
	                    // the concrete class. The annotation of the nearest annotated ancestor
	                    // names the table.
	                    helper = new ClassHelper(clazz,c.getAnnotation(DBTable.class));
	                } catch (Exception e) {
	                    HELPERS.remove(clazz);
	                    throw e;
	                }
	                // The nearest annotation wins: if B extends A and both carry DBTable, B's
	                // table name is used.
	                break;
		        }
		        c = c.getSuperclass();
		    }
		}
		return helper;
	}

	/**
	 * Load all persisted objects of given class from DB.
	 * Optional set of key pairs may be provided to select only known objects
	 * @param clazz	class of object to load
	 * @param keyset pairs of fields to select object like in {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
	 * @return	list of objects found into DB
	 */
	public static <T> List<T> loadAll(Class<T> clazz, KeyPair ... keyset) {
		// Never null; errors are logged rather than thrown, so on a failure part way through the
		// list holds the rows read before it.
		ArrayList<T> result = new ArrayList<>();
		Cursor c = null;
		
		try {
			ClassHelper helper = buildClassHelper(clazz);
			if( helper  != null ) {
				if (!ORMHelper.DUMMY_TABLE.equals(helper._tableInfo.name()) ) {
					SQLiteDatabase db = _HELPER.getReadableDatabase();
					
					// An empty keyset selects every row of the table; the table is created first
					// if it does not exist yet.
					c = helper.load(db,keyset);
	
					if (c.moveToFirst()) {
						do {
							T o = null;
							// A CREATOR may build the instance from the row; if it returns null,
							// that row is skipped by the check below.
							if (helper.CREATOR != null) {
								o = (T) helper.CREATOR.newInstance(c);
							} else {
								o = clazz.newInstance();
							}
							if (o != null) {
								// readObject still runs after a CREATOR, so every DBField column
								// present in the row overwrites what the CREATOR set, and
								// collections are then loaded with extra queries.
								helper.readObject(c, o);
								result.add(o);
							}
						} while (c.moveToNext());
					}
				}
			}
		}catch (Exception e) {
			// Swallowed here, unlike load(), which lets the exception reach the caller.
			Log.e("ORM","loadAll()",e);
		}finally {
			// Closed on both paths, so a failure inside the row loop does not leave the cursor
			// open.
			if( c != null ) {
				c.close();
			}
		}

		return result;
	}
	
	/**
	 * Load persisted object of given class return object filled with fields loaded from The DB
	 * 
	 * @param clazz	class of object to load
	 * @param keyset keypairs to select objects 
	 * @return Object selected from DB
	 * @throws Exception
	 */
	public static <T> T load(Class<T> clazz,KeyPair...keyset) throws Exception {
		ClassHelper helper = buildClassHelper(clazz);
		
		if( helper  == null ) {
			throw new Exception("No defined storage for class '" + clazz.getName() + "'");
		}
		
		// Only the first matching row is read. Null means either no match or a DUMMY table.
		return ( DUMMY_TABLE.equals(helper._tableInfo.name()) ? null : (T) helper.load(keyset));
	}
	
	/**
	 * Read object fields with values from current cursor row
	 * @param o			Object to fill
	 * @param c			Cursor which holds values for table record
	 * @return			true for success
	 * @throws Exception
	 */
	public static boolean read(Object o,Cursor c) throws Exception {
		// False only when o or c is null; every other failure is logged and rethrown.
		boolean result = false;
		
		if(o != null && c != null ) {
			try {
				ClassHelper h = buildClassHelper(o.getClass());
				
				if( h  == null ) {
					throw new Exception("No defined storage for class '" + o.getClass().getName() + "'");
				}
				
				// Reads the cursor's current row, so the caller positions it first. Collections
				// are still fetched with separate queries through the shared database helper.
				h.readObject(c, o);
				result = true;
			}catch (Exception e) {
				Log.e("ORM","Read error of " + o.getClass().getName(),e);
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Get or load object from JSON content
	 * @param o			Object to read
	 * @param json 		JSON with object data
	 * @throws Exception	Something wrong
	 */
	public static void readJSON(Object o,JSONObject json) throws Exception {
		if(o != null && json != null ) {
			ClassHelper h = buildClassHelper(o.getClass());

        	if( h  == null ) {
        		throw new Exception("No defined storage for class '" + o.getClass().getName() + "'");
        	}
        	
			// Fields whose key is absent keep their value. Collection items from the JSON arrays
			// are added to whatever the lists already hold.
			h.readObject(json, o);
		}
	}
	
	/**
	 * Get JSON object from data object
	 * @throws Exception
	 */
	public static JSONObject toJSON(Object o) throws Exception {
		// Stays null only for a null input object.
		JSONObject result = null;
		
		if( o != null ) {
			result = new JSONObject();
			
			ClassHelper h = buildClassHelper(o.getClass());

        	if( h  == null ) {
        		throw new Exception("No defined storage for class '" + o.getClass().getName() + "'");
        	}
        	try {
        	    // DBFields are written under their column names and collections as arrays under
        	    // the Java field name, which is the layout readJSON expects.
        	    h.writeObject(result, o);
        	}catch (Exception e) {
        	    Log.e("ORM","Store '" + o.getClass().getName() +"' to JSON:" , e);
        	    throw e;
        	}
        }
		
		return result;
	}
	
	/**
	 * Store an object into the DB.<br>
	 * In case of successful store new object will have new {@link DBIDField} value, object is updated in the DB.
	 * An exception is thrown In case of insertion error
	 * 
	 * @return true for success
	 * @throws Exception in case of error storing to DB
	 */
	public static boolean save(Object o) throws Exception {
		// Stays false for a DUMMY table; a null object also returns false.
		boolean result = false;
		
		if( o != null ) {
			try {
				ClassHelper h = buildClassHelper(o.getClass());

	        	if( h  == null ) {
	        		throw new Exception("No defined storage for class '" + o.getClass().getName() + "'");
	        	}
	        	
				if (!ORMHelper.DUMMY_TABLE.equals(h._tableInfo.name())) {
    				// The table must exist before the insert or update below.
    				h.buildTableIfNeeded();

    				// An ID of 0 marks an object that has never been stored. After an insert the
    				// new ID is read again, so the child rows below are queried with the row's own
    				// link value.
    				Number idValue = (Number) h.ID_FIELD._f.get(o);

    				// The ID column is left out, so an insert lets AUTOINCREMENT assign it and an
    				// update never rewrites it. Null field values are still put, as SQL NULL.
    				ContentValues cv = new ContentValues();
    				for (ClassFieldHelper f : h.FIELD_HELPERS.values()) {
    					if (h.ID_FIELD != f) {
    						f.getValue(cv, o);
    					}
    				}

    				SQLiteDatabase db = _HELPER.getWritableDatabase();
    				try {
    					db.beginTransaction();
    					if (idValue.longValue() == 0) {
    						// insertOrThrow returns the new row ID as a long, which is boxed and
    						// set by reflection, so the ID field's type must accept a Long value,
    						// such as long.
    						h.ID_FIELD._f.set(o, db.insertOrThrow(h._tableInfo.name(), null, cv));
    						idValue = (Number) h.ID_FIELD._f.get(o);
    					} else {
    						// Matched on the ID column; if no row has that ID, nothing is changed
    						// and no error is raised.
    						db.update(h._tableInfo.name(), cv, h.ID_FIELD._fieldInfo
    								.name()
    								+ "=?", new String[] { idValue.toString() });
    					}
    					
    					// Runs after the row is written but before the collections, still inside
    					// the transaction.
    					if( o instanceof DBObject ) {
    					    ((DBObject)o).onStored();
    					}

    					// Save items for collections
    					for (ListFieldHelper f : h.COLLECTIONS) {
    					    
    					    // The child table is created if needed so that the SELECT below cannot
    					    // fail on a missing table.
    					    f._h.buildTableIfNeeded();
    					    
    					    TLongArrayList toDelete = new TLongArrayList();
    					    
    					    f._f.setAccessible(true);
    					    // The collection must not be null, since it is iterated below, and its
    					    // items must be DBObjects so their id() can be compared.
    					    Collection<DBObject> list = (Collection<DBObject>)f._f.get(o);
    					    
    					    // Read IDs for all collection's items
                            Cursor c = db.rawQuery("SELECT `_id` FROM `" + f._h._tableInfo.name() + "` WHERE `" + f._cInfo.linkField() + "`=?", new String[]{idValue.toString()});
                            if( c.moveToFirst() ) {
                                do {
                                    
                                    long iId = c.getLong(0);
                                    
                                    // Remember missing rows in collection 
                                    
                                    boolean needDelete = true;
                                    for(DBObject item : list) {
                                        if( item.id() == iId) {
                                            needDelete = false;
                                            break;
                                        }
                                    }
                                    
                                    if( needDelete ) {
                                        toDelete.add(iId);
                                    }
                                }while( c.moveToNext() );
                            }
                            c.close();
                            
                            // Delete all from table that has no records in a collection
                            if( !toDelete.isEmpty() ) {
                                // Builds a comma-separated ID list such as "11,14" for the IN
                                // clause.
                                String ids = "";
                                for(int i=0;i < toDelete.size();i++) {
                                    if( !ids.isEmpty() ) {
                                        ids += ",";
                                    }
                                    ids += String.valueOf(toDelete.get(i));
                                }
                                db.execSQL("DELETE FROM `" +  f._h._tableInfo.name() + "` WHERE `_id` IN ("+ids+")");
                            }
    					    
    						// Each item is saved recursively, so new items are inserted and their
    						// own collections are synced too. Nothing here sets the link column;
    						// it comes from the item's own field values.
    						for(DBObject item : list) {
    							save(item);
    						}
    					}

    					// Only reached when every step above succeeded; otherwise endTransaction
    					// rolls back the row, the deletions and the item saves.
    					db.setTransactionSuccessful();
    					result = true;
    				} finally {
    					db.endTransaction();
    				}

    			}
			}catch (Exception e) {
				Log.e("ORM","On store " + o.getClass().getName(),e);
				// Logged with the class name, then rethrown so the caller sees the failure.
				throw e;
			}
		}
		
		return result;
	}

	/**
	 * Delete an object from The DB.<br>
	 * Tries delete all collections of given object.
	 * 
	 * @param o object to delete
	 * @return true if object removed or has no record in the DB
	 * @throws Exception in case of error storing to DB
	 */
	public static boolean delete(Object o) throws Exception {
		boolean result = false;
		
		if( o != null ) {
			ClassHelper h = buildClassHelper(o.getClass());

        	if( h  == null ) {
        		throw new Exception("No defined storage for class '" + o.getClass().getName() + "'");
        	}

    		if (!ORMHelper.DUMMY_TABLE.equals(h._tableInfo.name())) {
				Number idValue = (Number) h.ID_FIELD._f.get(o);

				// An object that was never stored counts as deleted, and the database is not
				// touched.
				if (idValue.longValue() == 0) {
				    result = true;
				} else {
					SQLiteDatabase db = _HELPER.getWritableDatabase();
					try {
						db.beginTransaction();
						// The parent row is removed by its ID column. Only direct child rows are
						// removed below; rows belonging to the children's own collections stay.
						db.delete(h._tableInfo.name(),
								h.ID_FIELD._fieldInfo.name() + "=?",
								new String[] { idValue.toString() });

						for (ListFieldHelper f : h.COLLECTIONS) {
						    f._h.buildTableIfNeeded();
						    
							String SQL = "DELETE FROM `" +  f._h._tableInfo.name() + "` WHERE `" + f._cInfo.linkField() + "`="
									+ idValue.toString();
							db.execSQL(SQL);
						}

						db.setTransactionSuccessful();
                        // True only after both the row and its child rows were deleted in the
                        // committed transaction.
                        result = true;
					} finally {
						db.endTransaction();
					}

				}
			}
		}
		
		return result;
	}
	
	/**
	 * Binds one DBField-annotated field to its column, reading and writing it through the optional
	 * setter and getter hooks.
	 */
	private static class ClassFieldHelper {
		Field _f;
		DBField _fieldInfo;
		FieldHelper _setter;
		FieldHelper _getter;
		
		ClassFieldHelper(Field f) throws Exception {
			_f = f;
			_f.setAccessible(true);
			
			_fieldInfo = _f.getAnnotation(DBField.class);
			
			// FieldHelper.class is the value that means no custom hook, so the NONE helper is used
			// instead.
			if( _fieldInfo.setter() == FieldHelper.class ) {
				_setter = FieldHelper.NONE;
			}else{
				try {
					// In Kotlin for this case object may not be declared static
					_setter = (FieldHelper)_fieldInfo.setter().getDeclaredField("INSTANCE").get(null);
				}catch (Exception e) {
					_setter = _fieldInfo.setter().newInstance();
				}
			}
			
			if( _fieldInfo.getter() == FieldHelper.class ) {
				_getter = FieldHelper.NONE;
			}else{
				try {
					// In Kotlin for this case object may not be declared static
					_getter = (FieldHelper)_fieldInfo.getter().getDeclaredField("INSTANCE").get(null);
				}catch (Exception e) {
					_getter = _fieldInfo.getter().newInstance();
				}
			}
		}
		
		/**
		 * The cursor getter is chosen by the field's declared type: integer-like primitives, enums
		 * and classes annotated HasID or DBTable come out as a Long, byte[] as a blob, and float
		 * or double as a Double. Any other type is read as a blob if the column holds one, or else
		 * as a string. For an int field holding 7, the setter receives Long 7 and must convert it.
		 */
		public void set(Cursor c,int index,Object owner) throws Exception {
			Object o = (_f.getType() == boolean.class || 
						_f.getType() == byte.class || 
						_f.getType() == short.class || 
						_f.getType() == int.class || 
						_f.getType() == long.class || _f.getType().isAnnotationPresent(HasID.class) || _f.getType().isAnnotationPresent(DBTable.class) || _f.getType().isEnum() ? 
						    (Long)c.getLong(index) : 
						    (_f.getType() == byte[].class ? c.getBlob(index) :
						            (_f.getType() == float.class || _f.getType() == double.class ? c.getDouble(index) : 
						                (_f.getType().isEnum() ? c.getInt(index) : (c.getType(index) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(index) : c.getString(index)))
						            )));
			_setter.setFieldValue(owner,_f, o);
		}

		public void set(JSONObject json,Object owner) throws Exception {
			// A missing key (toJSON writes none for a null value) leaves the field as it is.
			if( !json.has(_fieldInfo.name()) ) return;
			// The same type rules as the cursor path, except that byte[] is Base64-decoded from a
			// string, matching what getValue(JSONObject) writes.
			Object o = (_f.getType() == boolean.class || 
						_f.getType() == byte.class || 
						_f.getType() == short.class || 
						_f.getType() == int.class || 
						_f.getType() == long.class || 
						_f.getType().isAnnotationPresent(HasID.class) || 
						_f.getType().isAnnotationPresent(DBTable.class) || 
						_f.getType().isEnum() ? 
						    (Long)json.getLong(_fieldInfo.name()) 
						    : 
						    (_f.getType() == float.class || _f.getType() == double.class ? json.getDouble(_fieldInfo.name()) : 
						       ( _f.getType().isEnum() ? json.getInt(_fieldInfo.name())
						               : (_f.getType() == byte[].class ? Base64.decode(json.getString(_fieldInfo.name()), Base64.DEFAULT )
						                       : json.getString(_fieldInfo.name()))
						       )
						    )
						   );
			_setter.setFieldValue(owner,_f, o);
		}
		
		public void getValue(JSONObject json,Object o) throws Exception {
			Object value = _getter.getFieldValue(o, _f);
			// Written in the forms set(JSONObject) reads back: booleans as 1 or 0, bytes as Base64.
			if( value instanceof Boolean ) {
				value = ((Boolean) value) ? 1 : 0;
			}else if( value instanceof byte[] ) {
				value = Base64.encodeToString((byte[]) value, Base64.DEFAULT);
			}
			json.put(_fieldInfo.name(),value);
		}
		
		/**
		 * Boxed primitives are mapped by exact class to the matching ContentValues overload,
		 * Boolean becoming 1 or 0. Any other class, including String and enums, is stored as its
		 * toString().
		 */
		public void getValue(ContentValues cv,Object o) throws Exception {
			Object value = _getter.getFieldValue(o, _f);
			
			if( value != null ) {
				if( value.getClass() == Boolean.class ) {
					cv.put(_fieldInfo.name(), ((Boolean)value) ? 1 : 0);
				}else if( value.getClass() == Byte.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).byteValue());
				}else if( value.getClass() == Short.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).shortValue());
				}else if( value.getClass() == Integer.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).intValue());
				}else if( value.getClass() == Long.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).longValue());
				}else if( value.getClass() == Float.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).floatValue());
				}else if( value.getClass() == Double.class ) {
					cv.put(_fieldInfo.name(), ((Number)value).doubleValue());
				}else if( value.getClass() == byte[].class ) {
					cv.put(_fieldInfo.name(), (byte[])value);
				}else{
					cv.put(_fieldInfo.name(), value.toString());
				}
			}else{
				// Null is put explicitly so that an update clears the column instead of keeping
				// its old value.
				cv.put(_fieldInfo.name(), (String)null);
			}
			
		}
	}

	/**
	 * Per-class metadata: fields keyed by column name, sorted collections, the ID field, an
	 * optional CREATOR, and whether the table is known to exist.
	 */
	static class ClassHelper {
		/**
		 * Keyed by column name; because the walk goes from subclass to superclass, a superclass
		 * field with the same column name replaces the subclass's entry.
		 */
		Map<String, ClassFieldHelper> FIELD_HELPERS = new HashMap<String, ClassFieldHelper>();
		List<ListFieldHelper> COLLECTIONS = new ArrayList<ListFieldHelper>();
		DBTable _tableInfo;
		/**
		 * Set to the DBIDField met last in the walk, which is the one highest in the class chain.
		 */
		ClassFieldHelper ID_FIELD;
		Class<?> clazz;
        /**
         * Taken only from a static field named CREATOR declared on the concrete class itself;
         * inherited fields are not looked up.
         */
        ClassCreator<?> CREATOR;
		private boolean _hasTable;
		
		public ClassHelper(Class<?> clazz,DBTable tableInfo) throws Exception {
			_tableInfo = tableInfo;
			this.clazz = clazz;
			HELPERS.put(clazz, this);
			
			// Try to get static CREATOR from a class
			{
	            try {
    	            Field f = clazz.getDeclaredField("CREATOR");
    	            if( ClassCreator.class.isAssignableFrom(f.getType()) ) {
    	                // A non-static or inaccessible CREATOR makes this line throw, and the
    	                // catch below ignores it.
    	                CREATOR = (ClassCreator)f.get(null);
    	            }
	            }catch(Exception e) {
	                // Ignore if no CREATOR field
	            }
			}

			{
    			Class<?> c = clazz;
    			while( c != Object.class ) {
    				for (Field f : c.getDeclaredFields()) {
    					if (f.isAnnotationPresent(DBField.class)) {
    					    DBField fieldInfo = f.getAnnotation(DBField.class);
    						
    						f.setAccessible(true);
    						
    						ClassFieldHelper cf = new ClassFieldHelper(f);

    						if (f.isAnnotationPresent(DBIDField.class)) {
    							ID_FIELD = cf;
    						}
    						
    						FIELD_HELPERS.put(fieldInfo.name(), cf);
    					}else if( f.isAnnotationPresent(DBCollection.class) ) {
    						// The declaring class is passed so that the item constructor taking an
    						// owner of that type can be found.
    						COLLECTIONS.add(new ListFieldHelper(f,c));
    					}
    				}
    				c = c.getSuperclass();
    			}
			}
			
			// Collections are saved and read in ascending order() of their annotation.
			Collections.sort(COLLECTIONS, new Comparator<ListFieldHelper>(){
                @Override
                public int compare( ListFieldHelper lhs, ListFieldHelper rhs) {
					return lhs._cInfo.order() - rhs._cInfo.order();
				}
			});
		}
		
		/**
		 * Example: keys ("name","Bo%") and ("parent",null) give SELECT * FROM `T` WHERE `name`LIKE
		 * ? AND `parent` IS NULL. A value ending in % selects LIKE, and a null value needs no
		 * placeholder.
		 */
		private String buildLoadSQL(KeyPair ... keyset) {
			String SQL = "SELECT * FROM `" + _tableInfo.name() + "`";
			
			String WHERE = "";
			
			for(int i=0; i < keyset.length;i++) {
				if( !WHERE.isEmpty() ) {
					WHERE += " AND ";
				}
				
				WHERE += "`" + keyset[i].first + "`";
				
				if( keyset[i].second != null ) {
					if( keyset[i].second.toString().endsWith("%") ) {
						WHERE += "LIKE ?";
					}else {
						WHERE += "=?";
					}
				}else {
					WHERE += " IS NULL";
				}
			}
			
			if( !WHERE.isEmpty() )  {
				SQL += " WHERE " + WHERE;
			}
			
			return SQL;
		}
		
		Cursor load(SQLiteDatabase db,KeyPair ... keyset) throws Exception {
		    // Creates the table on first use so that the SELECT does not fail on a new database.
		    if( !_hasTable ) {
		        buildTableIfNeeded();
		    }
		    
			String[] args = null;
			if( keyset.length > 0 ) {
				int aIndex = 0;
				args = new String[keyset.length];
				// Only non-null values get arguments, in key order, so they line up with the
				// placeholders from buildLoadSQL.
				for(int i=0; i < keyset.length;i++) {
					if( keyset[i].second != null ) {
						args[aIndex++] = keyset[i].second.toString();
					}
				}
				
				// The array is shrunk to the values actually filled: keys (a,1),(b,null),(c,2)
				// give ["1","2"], and all-null keys give null, meaning no bind arguments.
				if( aIndex != args.length) {
					String[] a = null;
					if( aIndex > 0 ) {
						a = new String[aIndex];
						System.arraycopy(args, 0, a, 0, aIndex);
					}
					args = a;
				}
			}
			
			return db.rawQuery(buildLoadSQL(keyset),args);
		}
		
		Object load(KeyPair ... keyset) throws Exception {
			SQLiteDatabase db = _HELPER.getReadableDatabase();
			
			Cursor c = load(db,keyset);
			
			try {
    			// Only the first row is used; the finally block closes the cursor on every path.
    			if( c.moveToFirst() ) {
    			    Object o = null;
    			    if( CREATOR != null ) {
    			        o = CREATOR.newInstance(c);
    			    }else{
    			        o = clazz.newInstance();
    			    }
    			    
    			    if( o != null ) {
    			        readObject(c, o);
    			        return o;
    			    }
    			}
			}finally {
				c.close();
			}
			
			return null;
		}
		
		private void readObject(JSONObject json,Object o) throws Exception {
			for(ClassFieldHelper fh : FIELD_HELPERS.values()) {
				fh.set(json,o);
			}
			
			for(ListFieldHelper lh : COLLECTIONS) {
				lh.read(json,o);
			}
		}
		
		/**
		 * Columns missing from the cursor are skipped, so a query that returns only some columns
		 * leaves the other fields as they were.
		 */
		private void readObject(Cursor c,Object o) throws Exception {
			for(String field : FIELD_HELPERS.keySet()) {
				int cIndex = c.getColumnIndex(field);
				
				if( cIndex != -1 ) {
					ClassFieldHelper helper = FIELD_HELPERS.get(field);
					helper.set(c,cIndex,o);
				}
			}
			
			// onLoaded runs after the plain fields are set but before any collection is filled.
			if( o instanceof DBObject ) {
			    ((DBObject)o).onLoaded();
			}

			// Field.getLong accepts only primitive types, so the ID field must be a primitive
			// integer type here.
			long idValue = ID_FIELD._f.getLong(o);
			
			// Read collections
			for(ListFieldHelper f : COLLECTIONS) {
				f._f.setAccessible(true);
				
				f._h.buildTableIfNeeded();
				
				// Child rows are matched on the link column equal to this object's ID, the same
				// rule save and delete use.
				String SQL = "SELECT * FROM `" + f._h._tableInfo.name() + "` WHERE `" + f._cInfo.linkField() + "`=" + idValue;
				Cursor ch = _HELPER.getReadableDatabase().rawQuery(SQL, null);
				
				@SuppressWarnings("unchecked")
                Collection<Object> col = (Collection<Object>)f._f.get(o);
				
                // The collection must already exist; it is cleared so repeated loads do not
                // duplicate items.
                col.clear();
				
				if( ch.moveToFirst() ) {
					do {
						Object item = f.newInstance(o);
						// The item class's own readObject runs, so nested collections are loaded
						// recursively with further queries.
						f._h.readObject(ch, item);
						col.add(item);
					}while( ch.moveToNext() );
				}
				
				ch.close();
			}
		}
		
		public void buildTableIfNeeded() throws Exception {
		    if( !_hasTable && !ORMHelper.DUMMY_TABLE.equals(_tableInfo.name()) ) {
    			// Check whether the table already exists
    			String SQL = "PRAGMA table_info(" + _tableInfo.name() + ")";
    			
    			SQLiteDatabase db = _HELPER.getWritableDatabase();
    			
    			Cursor c = null;
    			try {
    				c = db.rawQuery(SQL,null);
    				
    				// Table already exists
    				if( c.moveToFirst() ) {
                        _hasTable = true;
    				    return;
    				}
    				
    				SQL = "CREATE TABLE `" + _tableInfo.name() + "` (";
    				
    				String FIELDS = "";
    				for(String field : FIELD_HELPERS.keySet()) {
    					if( !FIELDS.isEmpty() ) {
    						FIELDS += ",";
    					}
    					FIELDS += "`" + field + "` ";
    					
    					// Determine a DB type of field
    					ClassFieldHelper helper = FIELD_HELPERS.get(field);
    					
    					// An explicit type in the annotation wins over the mapping derived from
    					// the Java type.
    					if( !helper._fieldInfo.type().isEmpty() ) {
    						FIELDS += helper._fieldInfo.type();
    					}else if( helper._f.getType() == boolean.class || 
    							helper._f.getType() == byte.class || 
    							helper._f.getType() == short.class || 
    							helper._f.getType() == int.class || 
    							helper._f.getType() == long.class) {
    						FIELDS += " INTEGER";
    					}else if( helper._f.getType() == byte[].class ) {
    						FIELDS += " BLOB";
    					}else if( helper._f.getType() == float.class || 
    							helper._f.getType() == double.class   ) {
    						FIELDS += " REAL";
    					}else if (CharSequence.class.isAssignableFrom(helper._f.getType())) {
    						FIELDS += " TEXT";
    					}else if( helper._f.getType().isEnum() ) {
    					    FIELDS += " INTEGER";
    					}else if (helper._f.getType().isAnnotationPresent(DBTable.class)
    							|| helper._f.getType().isAnnotationPresent(HasID.class)) {
    						FIELDS += " INTEGER";
    					}else {
    						FIELDS += " TEXT";
    					}
    					
    					// The ID column becomes the AUTOINCREMENT key that insertOrThrow fills in
    					// save().
    					if( field.equals(ID_FIELD._fieldInfo.name()) ) {
    						FIELDS += " NOT NULL PRIMARY KEY AUTOINCREMENT";
    					}
    					
    				}
    				
    				SQL += FIELDS + ")";
    	
    				db.execSQL(SQL);
    				
    				// Create unique index
    				if( _tableInfo.unique().length > 0 ) {
    					// The index is named after the table with the suffix _IDX0. Names in
    					// unique() that match no field are dropped, and no index is made if none
    					// match.
    					SQL = "CREATE UNIQUE INDEX " + _tableInfo.name() + "_IDX0 ON `" + _tableInfo.name() + "` (";
    					
    					FIELDS = "";
    					for(String uniq : _tableInfo.unique()) {
    						if( FIELD_HELPERS.containsKey(uniq) ) {
    							if( !FIELDS.isEmpty() ) {
    								FIELDS += ",";
    							}
    							FIELDS += "`" + uniq + "`";
    						}
    					}
    					
    					if( !FIELDS.isEmpty() ) {
    						db.execSQL(SQL + FIELDS + ")");
    					}
    				}
    			    // Set only after the CREATE statements succeeded, so a failed attempt is tried
    			    // again on the next call.
    			    _hasTable = true;
    			}finally {
    				if( c != null ) {
    					c.close();
    				}
    			}
		    }
		}

		public void writeObject(JSONObject json,Object o) throws Exception {
			for(ClassFieldHelper fh : FIELD_HELPERS.values()) {
				fh.getValue(json,o);
			}
			
			for(ListFieldHelper lh : COLLECTIONS) {
				lh.write(json,o);
			}
		}
	}

	/**
	 * Describes one DBCollection field: its annotation, the helper for the item class, and how new
	 * items are constructed.
	 */
	static class ListFieldHelper {
		Field _f;
		DBCollection _cInfo;
		ClassHelper _h;
		Constructor<?> _ctor;
		boolean _hasParam;
		
		Object newInstance(Object owner) throws Exception {
			// Passes the owner when the item class has a constructor taking the owner's type, so
			// items can refer back to their parent.
			return (_hasParam ? _ctor.newInstance(owner) : _ctor.newInstance());
		}

		ListFieldHelper(Field f,Class<?> owner) throws Exception {
			_f = f;

			_cInfo = _f.getAnnotation(DBCollection.class);
			_h = ORMHelper.buildClassHelper(_cInfo.itemClass());
			
			try {
				// getConstructor finds only a public constructor whose single parameter is exactly
				// the declaring class; failing that, a public no-arg constructor is required.
				_ctor = _cInfo.itemClass().getConstructor(owner);
				_hasParam = true;
			}catch(Exception e) {
				_ctor = _cInfo.itemClass().getConstructor();
			}
		}
		
		public void read(JSONObject json,Object o) throws Exception {
			// The JSON key is the Java field name, not a column name, matching write().
			if (json.has(_f.getName())) {
				_f.setAccessible(true);

				JSONArray a = json.getJSONArray(_f.getName());

				// The field must hold a List here; a null field gets a new ArrayList before items
				// are added.
				List<Object> list = (List<Object>) _f.get(o);
				if (list == null) {
					list = new ArrayList<>();
					_f.set(o, list);
				}

				for (int i = 0; i < a.length(); i++) {
					Object item = newInstance(o);
					_h.readObject(a.getJSONObject(i), item);
					list.add(item);
				}

			}
		}
		
		public void write(JSONObject json,Object o) throws Exception {
			_f.setAccessible(true);
			
			JSONArray a = new JSONArray();
			List<Object> list = (List<Object>)_f.get(o);
			// A null or empty list still writes an empty array, so the key is always present in
			// the output.
			if( list != null && !list.isEmpty() ) {
				for(Object item : list) {
					JSONObject iJson = new JSONObject();
					_h.writeObject(iJson,item);
					a.put(iJson);
				}
			}
			
			json.put(_f.getName(), a);
		}
	}
}
