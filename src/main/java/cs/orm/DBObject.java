package cs.orm;

/**
 * Базовый класс сохраняемых в базе данных объектов
 */
public abstract class DBObject {

    /**
     * Primary key
     * Число-идентификатор типа long
     */
    @DBField(name="_id")
    @DBIDField
    private long _id;

    /**
     * Every new object starts as used; only setUsed changes this.
     */
    @DBField(name="USED")
    private boolean _used = true;

    public DBObject() {
	}

	/**
	 * Copies only the id; USED keeps its default of true.
	 */
	protected DBObject(DBObject src) {
		_id = src._id;
	}

    /**
     * Идентификатор объекта
     */
    public long id() {
        return _id;
    }

    /**
     * Обработчик сохранения объекта в базе данных
     */
    public void onStored() {}

    /**
     * Метод, вызываемый после чтения объекта из базы данных
     */
    public void onLoaded() {}

    // Управление объектом - удаление/восстановление

    public void setUsed( boolean val ) {
        _used = val;
    }

    public boolean isUsed() {
        return _used;
    }

    /**
     * Сохранение объекта в базе данных
     */
    public boolean store() {
        boolean result = false;
        try {
            // Any exception from saving is swallowed and reported as false, the same as a failed
            // save.
            result = ORMHelper.save(this);
        }
        catch( Exception ex ) {
        }
        return result;
    }

    /**
     * delete object from database
     */
    public boolean delete() {
        boolean result = false;
        try {
            result = ORMHelper.delete(this);
        }
        catch(Exception ex) {
		}
        return result;
    }

}
