/*
 * Room maps each TestRun to a test_run row with an assigned id. Scans are awaited while state is
 * STARTED.
 */
package fi.garvetro.service.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * One scan run.
 */
@Entity(tableName = "test_run")
public class TestRun {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "test_run_id")
    public long id;

    @ColumnInfo(name = "date")
    public Date date;

    @ColumnInfo(name = "modified")
    public Date modified;

    @ColumnInfo(name = "state")
    public State state;
}
