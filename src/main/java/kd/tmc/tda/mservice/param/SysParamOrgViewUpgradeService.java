/*
 * Copies the isenabledefaultorgview flag from old system parameter data into every row of
 * t_tda_sysparam, after the upgrade SQL runs. It reads fdata for the root org returned by
 * TmcOrgDataHelper and takes the flag from the first JSON that has the key. The flag defaults to
 * true when no row carries the key, and the chosen value is written as '1' or '0' by a single
 * update.
 */
package kd.tmc.tda.mservice.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 系统参数“启用资金默认组织视图”历史数据升级到 t_tda_sysparam
 */
public class SysParamOrgViewUpgradeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(SysParamOrgViewUpgradeService.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try (TXHandle txHandle = TX.requiresNew()) {
			logger.info("开始执行系统参数启用资金默认组织视图历史数据升级。");
			// The returned org id is concatenated directly into the query text below.
			String tmcRootOrg = TmcOrgDataHelper.getOrgRootId(8L);
			String oldParamSql = "select fdata from t_bas_sysparameter where fviewtypeid='08' and fdata like '%tda_parameter%' and fdata like '%isenabledefaultorgview%' and forgid ="
					+ tmcRootOrg;
			DataSet oldParamDataSet = DB.queryDataSet("newlargeBoard", new DBRoute("sys"),oldParamSql);
			// Stays true when the query returns no rows or no row's JSON has the key.
			Boolean isenabledefaultorgview = true;
			try (oldParamDataSet) {
				for(Row row :oldParamDataSet) {
					String param = row.getString("fdata");
					JSONObject jsonObj = JSON.parseObject(param);
					if(jsonObj != null && jsonObj.containsKey("isenabledefaultorgview")) {
						// The loop stops at the first row that carries the key, so later rows are
						// ignored.
						isenabledefaultorgview = jsonObj.getBoolean("isenabledefaultorgview");
						break;
					}
				}
			}
			String newParamSql;
			if(isenabledefaultorgview){
				newParamSql = "update t_tda_sysparam set fisenabledefaultorgview = '1'";
			}else {
				newParamSql = "update t_tda_sysparam set fisenabledefaultorgview = '0'";
			}
			// The update has no WHERE clause, so every row of t_tda_sysparam receives the same
			// value.
			DB.execute(new DBRoute("tmc"), newParamSql,null);
			// Success is set explicitly only after the update statement has run.
			result.setSuccess(true);
			logger.info("系统参数启用资金默认组织视图历史数据升级完毕。");
		}catch(Exception e) {
			// Any failure, in the query, the JSON parsing or the update, marks the result
			// unsuccessful and records the exception message.
			result.setErrorInfo(e.getMessage());
			result.setSuccess(Boolean.FALSE);
			logger.error(e);
			logger.error(result.getErrorInfo());
		}
		return result;
	}
}
