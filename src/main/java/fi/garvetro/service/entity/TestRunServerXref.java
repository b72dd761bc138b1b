package fi.garvetro.service.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * Links a scan run to a server it saw.
 */
@Entity(tableName = "test_run_server", primaryKeys = {"test_run_id", "server_id"})
public class TestRunServerXref {
    @ColumnInfo(name = "test_run_id")
    public long testRunId;

    @ColumnInfo(name = "server_id")
    public long serverId;
}
