/*
 * Sets up each test's storage and supplies the helpers that all job tests share. Before every
 * test, newStore writes the store file path and the H2 URL into the system properties stub.data
 * and stub.jdbc. BusinessDataServiceHelper, TXHandle and DB read those properties again on each
 * call. So seed, load, sql, column and the code under test all reach the same per-test data, with
 * nothing carried over from an earlier test.
 */
package kd.tmc.tda.mservice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives each test a new store file and a new in-memory database, and seeds and reads both through
 * the stand-in.
 */
public abstract class JobTestBase {
    /**
     * JUnit creates a new temporary directory for each test method and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void newStore() {
        // The file is not created here; until the first save, readStore treats the store as empty.
        System.setProperty("stub.data", dir.resolve("data.json").toString());
        // The random UUID gives each test its own database, and DB runs the schema script once per
        // new URL. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between DB's short-lived
        // connections; without it, the schema and the inserted rows would be lost when each
        // connection closed.
        System.setProperty("stub.jdbc", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    protected static void seed(String entity, String... records) {
        for (String record : records) {
            // fastjson accepts the relaxed syntax used in the tests (unquoted keys, single
            // quotes). Records are saved one call each, in the order given.
            SaveServiceHelper.update(new DynamicObject[]{new DynamicObject(entity, JSON.parseObject(record, Feature.OrderedField))});
        }
    }

    protected static DynamicObject load(String entity, String property, Object value) {
        // Returns the first matching record, or null if none match. The stored value is cast to
        // the type of value, so an int 1 matches a stored 1.
        return BusinessDataServiceHelper.loadSingle(entity, property, new QFilter(property, "=", value).toArray());
    }

    protected static void sql(String sql) {
        DB.execute(new DBRoute("tmc"), sql, null);
    }

    /**
     * The column name is taken as the second word of the SQL. For "select fid from
     * t_gbs_largeboard order by fid" that word is fid, so each query must select one lowercase
     * column; DB lowercases column labels to match. Values come back as strings, for example "1"
     * for a numeric id.
     */
    protected static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", new DBRoute("tmc"), sql)) {
            values.add(row.getString(sql.split(" ")[1]));
        }
        return values;
    }
}
