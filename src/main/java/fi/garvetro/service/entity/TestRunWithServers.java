package fi.garvetro.service.entity;

import androidx.room.Embedded;
import androidx.room.Junction;
import androidx.room.Relation;

import java.util.List;

/**
 * A scan run with the servers linked to it through test_run_server.
 */
public class TestRunWithServers {
    @Embedded
    public TestRun testRun;

    @Relation(parentColumn = "test_run_id", entityColumn = "server_id",
            associateBy = @Junction(TestRunServerXref.class))
    public List<Server> servers;
}
