/*
 * Room maps each Server to one row of the server table. The id is left at zero before insert so
 * Room assigns it.
 */
package fi.garvetro.service.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A DNS server seen in a scan.
 */
@Entity(tableName = "server")
public class Server {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "server_id")
    public long id;

    @ColumnInfo(name = "classification")
    public Classification classification;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "first_seen")
    public Date firstSeen;

    /**
     * ScanTest expects lastSeen to match firstSeen after a first scan and to move later on each
     * repeat.
     */
    @ColumnInfo(name = "last_seen")
    public Date lastSeen;

    @ColumnInfo(name = "country_code")
    public String countryCode;

    @ColumnInfo(name = "isp")
    public String isp;
}
