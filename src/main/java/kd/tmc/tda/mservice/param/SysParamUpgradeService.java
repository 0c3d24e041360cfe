/*
 * Migrates stored system-parameter JSON before the upgrade SQL runs, folding several old boolean
 * flags into two comma-delimited code strings. It loads every parameter record whose data mentions
 * tda_parameter and rewrites its JSON in place. Each changed record is saved on its own, and the
 * cached parameters are then dropped. Progress and failure are reported through the returned
 * UpgradeResult.
 */
package kd.tmc.tda.mservice.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 *
 * 升级描述：将系统参数中账户范围与资金业务的旧布尔项合并为新字段，同时清空参数缓存。
 *
 **/
public class SysParamUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SysParamUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to "warning" before any work, so it applies whether the migration
        // succeeds or fails.
        result.setEl("warning");
        // The new transaction scope is closed in the finally block, also after the catch below.
        TXHandle handle = TX.requiresNew();
        try {
            result.setLog(ResManager.loadKDString("开始执行系统参数历史数据升级。", "SysParamUpgradeService_0", "tmc-tda-mservice",new Object[0]));
            // The "like" pattern with wildcards on both sides matches any record whose data
            // contains tda_parameter anywhere, not only as a key.
            QFilter qFilter = new QFilter("fdata", "like", "%tda_parameter%");
            DynamicObject[] tdaSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata", qFilter.toArray());
            result.setLog(ResManager.loadKDString("系统参数历史数据有“%s”条。", "SysParamUpgradeService_1", "tmc-tda-mservice",tdaSysParams.length));
            for (DynamicObject sysParam : tdaSysParams) {
                String param = sysParam.getString("fdata");
                JSONObject jsonObj = JSON.parseObject(param);
                // Each selected code is followed by a comma. For example, trdacct=true and
                // othacct=true give "4,999,".
                StringBuilder acct = new StringBuilder();
                Boolean trdacct = jsonObj.getBoolean("trdacct");
                if (trdacct != null && trdacct) {
                    acct.append("4").append(",");
                }
                // The old key is removed whatever its value. The removal only persists if the
                // record is saved below, so records with no true flag keep their old keys.
                jsonObj.remove("trdacct");
                Boolean settle = jsonObj.getBoolean("settle");
                if (settle != null && settle) {
                    acct.append("1").append(",");
                }
                jsonObj.remove("settle");
                Boolean othacct = jsonObj.getBoolean("othacct");
                if (othacct != null && othacct) {
                    acct.append("999").append(",");
                }
                jsonObj.remove("othacct");
                // 资金业务参数
                StringBuilder finance = new StringBuilder();
                Boolean enablecompdata = jsonObj.getBoolean("enablecompdata");
                // A null or false value adds nothing. Only an explicit true contributes a code.
                if (enablecompdata!= null && enablecompdata) {
                    finance.append("company").append(",");
                }
                jsonObj.remove("enablecompdata");
                Boolean containzerorate = jsonObj.getBoolean("containzerorate");
                if (containzerorate != null && containzerorate) {
                    finance.append("zerorate").append(",");
                }
                jsonObj.remove("containzerorate");
                Boolean containsettlefin = jsonObj.getBoolean("containsettlefin");
                if (containsettlefin != null && containsettlefin) {
                    finance.append("settlefin").append(",");
                }
                jsonObj.remove("containsettlefin");
                // 两者均为空则无需更新
                if ((StringUtils.isBlank(acct.toString())) && (StringUtils.isBlank(finance.toString()))) {
                    // Records where every flag is false or absent are left untouched and not
                    // saved.
                    continue;
                }
                if (!StringUtils.isBlank(acct.toString())) {
                    // The extra leading comma wraps every code in commas. For example, "4,999,"
                    // becomes ",4,999,".
                    jsonObj.put("acctrange", "," + acct);
                }
                if (!StringUtils.isBlank(finance.toString())) {
                    jsonObj.put("financebiz", "," + finance);

                }

                sysParam.set("fdata", jsonObj.toJSONString());
                // The record is saved immediately, one update per record inside the loop.
                SaveServiceHelper.update(new DynamicObject[]{sysParam});
            }
            //清理参数缓存
            ParameterCache.removeParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            // Both the single and the batch parameter caches are cleared after the loop, so later
            // reads load the rewritten data.
            ParameterCache.removeBatchParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
            result.setLog(ResManager.loadKDString("系统参数历史数据升级完毕。", "SysParamUpgradeService_2", "tmc-tda-mservice",new Object[0]));
        } catch (Exception e) {
            // The message of the first exception ends the loop. Records already saved before it
            // are rolled back.
            handle.markRollback();
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        } finally {
            handle.close();
        }

        return result;
    }

}
