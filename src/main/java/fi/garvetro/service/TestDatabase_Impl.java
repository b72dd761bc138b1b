/*
 * The concrete Room database behind TestDatabase. createOpenHelper gives SQLite a callback that
 * creates the three tables in a new file and drops them on a destructive migration. On every open,
 * the callback checks that the existing tables still have the expected columns and keys.
 * clearAllTables empties all three tables in one transaction and then compacts the file.
 * getServerDao lazily builds one ServerDao_Impl and shares it with every caller.
 */
package fi.garvetro.service;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TestDatabase_Impl extends TestDatabase {
  // volatile lets the double-checked creation in getServerDao hand other threads a fully built
  // DAO.
  private volatile ServerDao _serverDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 1, matching @Database. A file with another version is
    // migrated or, with destructive fallback, dropped and recreated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Dates are INTEGER milliseconds and enums are TEXT, following Converters. Neither name
        // nor any other column is unique apart from server_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server` (`server_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `classification` TEXT, `name` TEXT, `first_seen` INTEGER, `last_seen` INTEGER, `country_code` TEXT, `isp` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `test_run` (`test_run_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER, `modified` INTEGER, `state` TEXT)");
        // The composite key stops a server from being linked to the same run twice. There are no
        // foreign keys, so deleting a server or a run leaves its links in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `test_run_server` (`test_run_id` INTEGER NOT NULL, `server_id` INTEGER NOT NULL, PRIMARY KEY(`test_run_id`, `server_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity hash that is passed to RoomOpenHelper below. Later opens
        // compare the two to detect a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2e7d321eb69a55a34ba3c30bd5a17142')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // There are no foreign keys, so the tables can be dropped in any order.
        _db.execSQL("DROP TABLE IF EXISTS `server`");
        _db.execSQL("DROP TABLE IF EXISTS `test_run`");
        _db.execSQL("DROP TABLE IF EXISTS `test_run_server`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the file is new, after createAllTables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps this connection for RoomDatabase and prepares the invalidation tracker on it. This
        // is what lets LiveData queries such as getAllRuns react to writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrating; no table here is declared as FTS.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // TableInfo.Column arguments are the name, the SQL type, the not-null flag and the
        // position in the primary key, where 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsServer = new HashMap<String, TableInfo.Column>(7);
        _columnsServer.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("classification", new TableInfo.Column("classification", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("first_seen", new TableInfo.Column("first_seen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("last_seen", new TableInfo.Column("last_seen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServer.put("isp", new TableInfo.Column("isp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServer = new TableInfo("server", _columnsServer, _foreignKeysServer, _indicesServer);
        // Reads the table's real shape from the open file. If it differs from the expected shape,
        // Room refuses to open the database and reports the expected and found descriptions.
        final TableInfo _existingServer = TableInfo.read(_db, "server");
        if (!_infoServer.equals(_existingServer)) {
          return new RoomOpenHelper.ValidationResult(false, "server(fi.garvetro.service.entity.Server).\n"
                  + " Expected:\n" + _infoServer + "\n"
                  + " Found:\n" + _existingServer);
        }
        final HashMap<String, TableInfo.Column> _columnsTestRun = new HashMap<String, TableInfo.Column>(4);
        _columnsTestRun.put("test_run_id", new TableInfo.Column("test_run_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestRun.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestRun.put("modified", new TableInfo.Column("modified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestRun.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTestRun = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTestRun = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTestRun = new TableInfo("test_run", _columnsTestRun, _foreignKeysTestRun, _indicesTestRun);
        final TableInfo _existingTestRun = TableInfo.read(_db, "test_run");
        if (!_infoTestRun.equals(_existingTestRun)) {
          return new RoomOpenHelper.ValidationResult(false, "test_run(fi.garvetro.service.entity.TestRun).\n"
                  + " Expected:\n" + _infoTestRun + "\n"
                  + " Found:\n" + _existingTestRun);
        }
        final HashMap<String, TableInfo.Column> _columnsTestRunServer = new HashMap<String, TableInfo.Column>(2);
        // Positions 1 and 2 follow the column order in PRIMARY KEY(test_run_id, server_id).
        _columnsTestRunServer.put("test_run_id", new TableInfo.Column("test_run_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTestRunServer.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTestRunServer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTestRunServer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTestRunServer = new TableInfo("test_run_server", _columnsTestRunServer, _foreignKeysTestRunServer, _indicesTestRunServer);
        final TableInfo _existingTestRunServer = TableInfo.read(_db, "test_run_server");
        if (!_infoTestRunServer.equals(_existingTestRunServer)) {
          return new RoomOpenHelper.ValidationResult(false, "test_run_server(fi.garvetro.service.entity.TestRunServerXref).\n"
                  + " Expected:\n" + _infoTestRunServer + "\n"
                  + " Found:\n" + _existingTestRunServer);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2e7d321eb69a55a34ba3c30bd5a17142", "a658b41fc7937afe51dc3097fe275ff6");
    // The name is the file name given to the builder, testdb in DBFactory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so only the three real tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "server","test_run","test_run_server");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `server`");
      _db.execSQL("DELETE FROM `test_run`");
      _db.execSQL("DELETE FROM `test_run_server`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This is in finally, so it runs even if a delete failed. A FULL checkpoint writes the WAL
      // contents into the main file, and the cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped while a caller holds
      // one. VACUUM rebuilds the file to give back the freed space.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ServerDao getServerDao() {
    // Fast path without a lock once the DAO exists.
    if (_serverDao != null) {
      return _serverDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock, so two threads that race here still create only one DAO.
        if(_serverDao == null) {
          _serverDao = new ServerDao_Impl(this);
        }
        return _serverDao;
      }
    }
  }
}
