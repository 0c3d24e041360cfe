/*
 * Fills the dataservice reference of gbs_diagram records from their plugin name during an upgrade.
 * It maps each gbs_dataservice plugin name to its id. It then loads diagrams whose dataservice is
 * 0 and whose pluginname is not a single space, sets the id found for the plugin and saves them in
 * one update.
 */
package kd.tmc.tda.mservice.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataServiceUpgradeService implements IUpgradeService{
	private static final Log logger = LogFactory.getLog(DataServiceUpgradeService.class);
	
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		// The result keeps its default success state unless the catch block sets it to false.
		result.setEl("warning");
		
		try {
			/**
			 * 获取 联调数据服务 ds单据信息
			 */
			DataSet dataServiceDs = QueryServiceHelper.queryDataSet("DataServiceUpgradeService",
					"gbs_dataservice", "id,plugin", new QFilter("1", "=", 1).toArray(), null);
			// 插件名 -> 数据服务id
			Map<String, Long> dataServiceMap = new HashMap<>(200);
			// If two data services share a plugin name, the id from the later row overwrites the
			// earlier one.
			try (dataServiceDs) {
				for(Row dataService : dataServiceDs) {
					dataServiceMap.put(dataService.getString("plugin"), dataService.getLong("id"));
				}
			}

			/**
			 * 为图表补充数据服务id
			 */
			if (dataServiceMap.size() > 0) {
				List<DynamicObject> updateDiagrams = new ArrayList<>(10);
				// 查询数据服务插件 不为空，但是数据服务id为空的单据。
				QFilter upgradeFilter = new QFilter("dataservice", "=", 0);
				upgradeFilter.and("pluginname", "!=", " ");
				DynamicObject[] diagrams = BusinessDataServiceHelper.load("gbs_diagram", "id,pluginname,dataservice", upgradeFilter.toArray());
				for(DynamicObject diagram : diagrams){
					String pluginName = diagram.getString("pluginname");
					// A plugin name with no entry in the map sets the reference to null.
					diagram.set("dataservice", dataServiceMap.get(pluginName));
					updateDiagrams.add(diagram);
				}
				
				// Only the dataservice field was loaded and changed, and all collected diagrams
				// are sent in a single update call.
				SaveServiceHelper.update(updateDiagrams.toArray(new DynamicObject[0]));
			}
		}catch(Exception e) {
			// The error is recorded in the result, so the upgrade framework sees a failed step
			// rather than a thrown exception.
			result.setErrorInfo(e.getMessage());
			result.setSuccess(Boolean.FALSE);
			logger.info(e.getMessage());
			logger.info(result.getErrorInfo());
		}
		
		return result;
	}

}
