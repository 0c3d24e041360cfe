/*
 * Checks the four parameter upgrade services against records seeded as JSON, some of them holding
 * JSON text in fdata. The tests cover folding true flags into comma-wrapped code lists and writing
 * per-node basic parameter records. They also cover linking diagrams to data services by plugin
 * name and copying the default org view flag from the root org. On a record whose fdata cannot be
 * parsed, a failure result is expected and the rows before it are undone.
 */
package kd.tmc.tda.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.tda.mservice.param.BasicParamUpgradeService;
import kd.tmc.tda.mservice.param.DataServiceUpgradeService;
import kd.tmc.tda.mservice.param.SysParamOrgViewUpgradeService;
import kd.tmc.tda.mservice.param.SysParamUpgradeService;

class ParamUpgradeTest extends JobTestBase {

    @Test
    void sysParamFoldsTrueFlagsIntoCodes() {
        // Three flags are true and settle is false. The asserted codes come out wrapped in commas,
        // and both trdacct and settle are removed whatever their value.
        seed("bos_svc_sysparameter", "{id:1, fdata:\"{'tda_parameter':1,'trdacct':true,'settle':false,'othacct':true,'enablecompdata':true}\"}");
        assertTrue(new SysParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());
        JSONObject data = JSON.parseObject(load("bos_svc_sysparameter", "id", 1).getString("fdata"));
        assertEquals(",4,999,", data.getString("acctrange"));
        assertEquals(",company,", data.getString("financebiz"));
        assertFalse(data.containsKey("trdacct") || data.containsKey("settle"));
    }

    @Test
    void sysParamWithNoTrueFlagIsNotSaved() {
        seed("bos_svc_sysparameter", "{id:1, fdata:\"{'tda_parameter':1,'trdacct':false}\"}");
        new SysParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        // With no true flag the record is left alone, so the old key is still present.
        assertTrue(load("bos_svc_sysparameter", "id", 1).getString("fdata").contains("trdacct"));
    }

    @Test
    void basicParamCreatesRecordUnderMatchingNode() {
        seed("bos_svc_sysparameter", "{id:1, fdata:\"{'tda_parameter':1,'acctrange':',4,','issettlementcenter':true}\"}");
        // An enabled tree node whose formid names the basic parameter record that should be
        // created.
        seed("tda_basic_param_tree", "{id:501, formid:'tda_acct_queryparamset', enable:'1'}");
        new BasicParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        DynamicObject basic = load("tda_param_basic", "name", "tda_acct_queryparamset");
        assertEquals("501", basic.getString("nodeid"));
        // Compared as parsed JSON, so key order does not matter; tda_parameter is not carried
        // over.
        assertEquals(JSON.parseObject("{'acctrange':',4,','issettlementcenter':true}"), JSON.parseObject(basic.getString("params_tag")));
    }

    @Test
    void basicParamKeepsExistingRecordAndNeedsEnabledNode() {
        seed("bos_svc_sysparameter", "{id:1, fdata:\"{'tda_parameter':1,'financebiz':',company,','containconsistentgm':true}\"}");
        seed("tda_basic_param_tree", "{id:502, formid:'tda_finance_param', enable:'0'}");
        // An existing record whose id and createtime must survive the upgrade.
        seed("tda_param_basic", "{id:601, name:'tda_security_param', createtime:'2020-01-01 00:00:00'}");
        new BasicParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        DynamicObject security = load("tda_param_basic", "name", "tda_security_param");
        assertEquals(601L, security.getLong("id"));
        assertEquals("2020-01-01 00:00:00", security.getString("createtime"));
        // Compared as an exact string, so params_tag holds only this key.
        assertEquals("{\"containconsistentgm\":true}", security.getString("params_tag"));
        // Its only tree node has enable '0', and no record is created for it.
        assertNull(load("tda_param_basic", "name", "tda_finance_param"));
    }

    @Test
    void failedParamUpgradeRollsBackEarlierRows() {
        // Record 2 contains tda_parameter but its fdata is not valid JSON, so processing fails
        // after record 1 could already have been handled.
        seed("bos_svc_sysparameter", "{id:1, fdata:\"{'tda_parameter':1,'acctrange':',4,','trdacct':true}\"}", "{id:2, fdata:'tda_parameter {'}");
        seed("tda_basic_param_tree", "{id:501, formid:'tda_acct_queryparamset', enable:'1'}");
        assertFalse(new BasicParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());
        // Neither service leaves record 1's change behind: no basic record exists and the trdacct
        // flag is still present.
        assertNull(load("tda_param_basic", "name", "tda_acct_queryparamset"));
        assertFalse(new SysParamUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());
        assertTrue(load("bos_svc_sysparameter", "id", 1).getString("fdata").contains("trdacct"));
    }

    @Test
    void dataServiceIsSetFromPluginNameAndClearedForUnknownOne() {
        seed("gbs_dataservice", "{id:71, plugin:'p.A'}");
        // Diagram 81 holds dataservice as a plain 0, while 82 holds it as an object with id 0;
        // both forms are covered.
        seed("gbs_diagram", "{id:81, pluginname:'p.A', dataservice:0}", "{id:82, pluginname:'p.X', dataservice:{id:0}}");
        new DataServiceUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        assertEquals(71L, load("gbs_diagram", "id", 81).getLong("dataservice"));
        // p.X matches no data service, so the link is cleared to null rather than left at id 0.
        assertNull(load("gbs_diagram", "id", 82).get("dataservice"));
    }

    @Test
    void orgViewFlagIsCopiedFromRootOrgParameter() {
        // Org 100 has no parent and is the root; 101 is its child.
        seed("bos_org", "{id:100}", "{id:101, parent:{id:100}}");
        sql("insert into t_bas_sysparameter values ('08', 101, '{\"tda_parameter\":1,\"isenabledefaultorgview\":true}')");
        // The child enables the flag and the root disables it, so the result shows which org is
        // read.
        sql("insert into t_bas_sysparameter values ('08', 100, '{\"tda_parameter\":1,\"isenabledefaultorgview\":false}')");
        sql("insert into t_tda_sysparam values ('1'), ('1')");
        assertTrue(new SysParamOrgViewUpgradeService().afterExecuteSqlWithResult(null, null, null, null).isSuccess());
        // Both rows started at '1' and both become '0', so the root's value is applied to every
        // row.
        assertEquals(List.of("0", "0"), column("select fisenabledefaultorgview from t_tda_sysparam"));
    }

    @Test
    void orgViewFlagDefaultsToEnabledAndReportsFailure() {
        seed("bos_org", "{id:100}");
        sql("insert into t_tda_sysparam values ('0')");
        new SysParamOrgViewUpgradeService().afterExecuteSqlWithResult(null, null, null, null);
        // With no parameter row for the root, the flag is set to '1' even over a stored '0'.
        assertEquals(List.of("1"), column("select fisenabledefaultorgview from t_tda_sysparam"));

        // Unparseable data for the root must make the step fail and carry error info.
        sql("insert into t_bas_sysparameter values ('08', 100, 'tda_parameter isenabledefaultorgview')");
        UpgradeResult result = new SysParamOrgViewUpgradeService().afterExecuteSqlWithResult(null, null, null, null);
        assertFalse(result.isSuccess());
        assertNotNull(result.getErrorInfo());
    }
}
