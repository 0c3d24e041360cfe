/*
 * Runs the liquidity and snapshot schedule tasks against seeded records. The tests check which
 * liquidity bills get their synthesis row and modify time, and what the snapshot task prints for
 * the enabled data services of a version. They also check that the snapshot latch is released even
 * when the task throws.
 */
package kd.tmc.tda.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.mservice.liquidity.task.LiquidityScheduleTask;
import kd.tmc.tda.mservice.snap.SnapScheduleTask;
import stub.Launcher;

class ScheduleTaskTest extends JobTestBase {

    /**
     * A bill for orgview 1 and org 2 in the accounting period monthsBack months ago.
     */
    private static String bill(int id, int monthsBack) {
        LocalDate month = LocalDate.now().minusMonths(monthsBack);
        return "{id:" + id + ", orgview:{id:1}, org:{id:2}, accountyear:" + month.getYear() + ", accountperiod:" + month.getMonthValue() + "}";
    }

    /**
     * Dated the first day of the month one later than the matching bill. With monthsBack 1, the
     * bill is last month's period and this row is dated the first of this month.
     */
    private static String synthesis(int id, int monthsBack) {
        return "{id:" + id + ", orgview:{id:1, number:'V'}, org:{id:2, number:'O'}, currency:{number:'CNY'}, bizdate:'"
                + LocalDate.now().minusMonths(monthsBack - 1).withDayOfMonth(1) + "'}";
    }

    @Test
    void liquidityBillsAreLinkedToTheirSynthesisRows() throws Exception {
        // Synthesis rows exist for bills 901 and 903 only, so 902 tests the case with no row.
        seed("tda_liquiditybill", bill(901, 1), bill(902, 2), bill(903, 3));
        seed("tda_synthesissumdata", synthesis(951, 1), synthesis(953, 3));
        Launcher.main(new String[]{LiquidityScheduleTask.class.getName()});
        assertEquals(951L, load("tda_liquiditybill", "id", 901).getLong("synthesissumdata"));
        assertEquals(953L, load("tda_liquiditybill", "id", 903).getLong("synthesissumdata"));
        assertNotNull(load("tda_liquiditybill", "id", 903).getDate("modifytime"));
        // A bill with no synthesis row is not saved, so its modify time stays unset.
        assertNull(load("tda_liquiditybill", "id", 902).get("modifytime"));
    }

    @Test
    void liquidityBillsOutsideTheThreeMonthsAreNotUpdated() {
        seed("tda_liquiditybill", bill(904, 4));
        seed("tda_synthesissumdata", synthesis(954, 4));
        // Called directly with no context or params; the bill four months back is outside the
        // window, even though its synthesis row exists.
        new LiquidityScheduleTask().execute(null, null);
        assertNull(load("tda_liquiditybill", "id", 904).get("synthesissumdata"));
    }

    @Test
    void snapshotHandsEnabledJobsWithVersionFiltersAndStampsVersion() throws Exception {
        seed("tda_snapschedule", "{id:1, reporttype:'dataservice', dataservice:[{fbasedataid_id:71}, {fbasedataid_id:72}]}");
        // Data service 72 is disabled, so no job for p.B may appear.
        seed("gbs_dataservice", "{id:71, plugin:'p.A', enable:true}", "{id:72, plugin:'p.B', enable:false}");
        seed("tda_decisanlsversion", "{id:31, number:'V1', orgview:{id:5}, org:{id:7}, querydate:'2026-11-30'}");
        seed("bos_org", "{id:7, number:'O7'}");
        sql("insert into t_tda_decisanlsversion values ('V1', null)");
        // Both the printed job text and the Log output go to System.out, which is captured here.
        // The finally block restores it, so a failure does not leave later tests writing into this
        // buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Launcher.main(new String[]{SnapScheduleTask.class.getName(), "tda_snapschedule", "1", "V1"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("data service batch V1 job {\"id\":71"), text);
        assertFalse(text.contains("p.B"), text);
        // orgview appears with its id only, while org appears with the number loaded from bos_org.
        assertTrue(text.contains("orgview = {\"id\":5}, org = {\"id\":7,\"number\":\"O7\"}, querydate = "), text);
        // The version row was inserted with a null modify time, so a value here shows the task
        // stamped it.
        assertNotNull(column("select fmodifytime from t_tda_decisanlsversion").get(0));
    }

    @Test
    void snapshotLatchIsCountedDownWhenVersionIsMissing() {
        seed("tda_snapschedule", "{id:1, reporttype:'snapschedule', snapschedule:[{fbasedataid_id:81}]}");
        seed("fcs_snapschedule", "{id:81, enable:'1'}");
        CountDownLatch latch = new CountDownLatch(1);
        // Version V9 has no record, which makes run throw.
        SnapScheduleTask task = new SnapScheduleTask(load("tda_snapschedule", "id", 1), null, null, "V9", null, latch);
        assertThrows(NullPointerException.class, task::run);
        // The latch still reaches zero, so a caller waiting on it is not left blocked by the
        // failed task.
        assertEquals(0, latch.getCount());
    }
}
