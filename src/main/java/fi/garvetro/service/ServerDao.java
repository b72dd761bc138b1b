/*
 * Room data-access interface for servers, test runs and the link table between them, used by the
 * scan screen and the server list.
 */
package fi.garvetro.service;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import fi.garvetro.service.entity.Server;
import fi.garvetro.service.entity.TestRun;
import fi.garvetro.service.entity.TestRunServerXref;
import fi.garvetro.service.entity.TestRunWithServers;

import java.util.List;
import java.util.Set;

@Dao
public interface ServerDao {

    @Query("SELECT * FROM test_run")
    List<TestRun> getAllTestRuns();

    @Query("SELECT * FROM server")
    List<Server> getAllServers();

    /**
     * Rows with no matching link have a null xref.test_run_id, so the WHERE clause removes them
     * and only servers linked to the run are returned.
     */
    @Query("SELECT * FROM server s " +
            "LEFT JOIN test_run_server xref ON s.server_id = xref.server_id " +
            "WHERE xref.test_run_id = :testRunId")
    List<Server> findServersByTestRunId(long testRunId);

    /**
     * name has no unique constraint. Room returns null when no row matches and the first row when
     * several do.
     */
    @Query("SELECT * FROM server s " +
            "WHERE s.name = :name")
    Server findServerByName(String name);

    /**
     * Room expands the set into one bound parameter per name.
     */
    @Query("SELECT * FROM server s " +
            "WHERE s.name IN (:names)")
    List<Server> findServersByNames(Set<String> names);

    /**
     * The run and its related servers are read in one transaction, so both come from the same
     * snapshot.
     */
    @Transaction
    @Query("SELECT * FROM test_run WHERE test_run_id = :testRunId")
    TestRunWithServers findTestRunWithServersByTestRunId(long testRunId);

    @Query("SELECT * FROM test_run WHERE test_run_id = :testRunId")
    TestRun findTestRunById(long testRunId);

    /**
     * The LiveData re-runs this query when the test_run table changes, newest run first.
     */
    @Query("SELECT * FROM test_run ORDER BY date DESC")
    LiveData<List<TestRun>> getAllRuns();

    @Insert
    void insertAll(Server... server);

    @Update
    void update(Server server);

    @Update
    void update(TestRun testRun);

    @Insert
    void insertAll(TestRunServerXref... xrefs);

    @Insert
    long insert(Server server);

    /**
     * Returns the new row id, which is the autoincrement test_run_id.
     */
    @Insert
    long insert(TestRun testRun);

    @Delete
    void delete(Server server);

    @Delete
    void delete(TestRun... testRuns);
}
