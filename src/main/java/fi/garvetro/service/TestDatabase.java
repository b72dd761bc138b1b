/*
 * Room database over the server, test_run and test_run_server tables at schema version 1. The
 * Converters apply to every DAO and entity in it.
 */
package fi.garvetro.service;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import fi.garvetro.service.entity.Server;
import fi.garvetro.service.entity.TestRun;
import fi.garvetro.service.entity.TestRunServerXref;

@Database(entities = {Server.class, TestRun.class, TestRunServerXref.class},
        version = 1,
        exportSchema = true)
@TypeConverters(Converters.class)
public abstract class TestDatabase extends RoomDatabase {
    public abstract ServerDao getServerDao();
}
