/*
 * Opens the application's SQLite file at version 1 with empty create and upgrade callbacks, so the
 * helper itself defines no schema.
 */
package rs.selderix.print;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * База данных приложения. Таблицы создаёт ORMHelper при первом обращении.
 */
public class DB extends SQLiteOpenHelper {
    private static final String NAME = "printers.db";
    /**
     * Raising this value calls onUpgrade, which does nothing, so existing tables would keep their
     * old columns.
     */
    private static final int VERSION = 1;

    public DB(Context ctx) {
        super(ctx, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
