/*
 * Gives the whole app one shared Room database file named testdb. It is built the first time it is
 * asked for and reused after that.
 */
package fi.garvetro.service;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class DBFactory {

    private static TestDatabase db;

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE server ADD COLUMN firstSeen INTEGER");
            database.execSQL("ALTER TABLE server ADD COLUMN lastSeen INTEGER");
        }
    };

    public static TestDatabase getDatabase(Context context) {
        if (db == null) {
            // The context is used only on this first call. Main-thread queries are allowed, and a
            // version with no migration drops and recreates the tables, losing their rows.
            db = Room.databaseBuilder(context, TestDatabase.class, "testdb")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return db;
    }
}
