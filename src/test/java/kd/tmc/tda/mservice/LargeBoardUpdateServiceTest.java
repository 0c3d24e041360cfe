/*
 * Checks that running the large-board upgrade twice fills the gbs tables from the tda ones without
 * duplicates. Only the zh_CN title row is carried over, and the data service plugin is copied.
 */
package kd.tmc.tda.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.mservice.upgrade.LargeBoardUpdateService;

class LargeBoardUpdateServiceTest extends JobTestBase {

    @Test
    void copiesMissingRowsOnceAndLeavesOtherLocalesBehind() {
        sql("insert into t_tda_largeboard (fid, fname) values (1, 'b1'), (2, 'b2')");
        // Board 1 is already in the target table and board 2 is not, so only board 2 is missing.
        sql("insert into t_gbs_largeboard (fid, fname) values (1, 'b1')");
        sql("insert into t_tda_diagram_l (fpkid, fid, flocaleid, ftitle) values (11, 5, 'zh_CN', 't'), (12, 5, 'en_US', 'e')");
        sql("insert into t_tda_dataservice (fid, fplugin) values (3, 'p.A')");
        assertTrue(new LargeBoardUpdateService().afterExecuteSqlWithResult(null, null, null, null).isSuccess());
        // A second run, through the hand-update entry point; the next assertion sees each id once,
        // so neither run duplicates a row.
        new LargeBoardUpdateService().executeForHandUpdate();
        assertEquals(List.of("1", "2"), column("select fid from t_gbs_largeboard order by fid"));
        // The en_US title of the same diagram is left behind.
        assertEquals(List.of("zh_CN"), column("select flocaleid from t_gbs_diagram_l"));
        assertEquals(List.of("p.A"), column("select fplugin from t_gbs_dataservice"));
    }
}
