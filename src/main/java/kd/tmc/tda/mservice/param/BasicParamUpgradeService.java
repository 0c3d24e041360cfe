/*
 * Copies values from stored system parameters into basic-parameter records during an upgrade. Each
 * bos_svc_sysparameter row whose fdata mentions tda_parameter is parsed as JSON. When any key of a
 * group is present, a new object of that group's entity is filled and serialized to JSON by
 * saveSrcBill. buildSaveBasicParam then writes the JSON into the tda_param_basic record named
 * after the entity, creating the record under the matching tree node if it is missing. Parameter
 * caches are cleared afterwards, and any exception is reported through the UpgradeResult.
 */
package kd.tmc.tda.mservice.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 系统参数历史数据升级到基础参数，修改源单数据
 */
public class BasicParamUpgradeService implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(BasicParamUpgradeService.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The result stays at "warning" level and is marked unsuccessful only in the catch block.
		result.setEl("warning");
		// All reads and writes run inside one transaction opened with TX.requiresNew. A failure
		// marks it for rollback, and the finally block closes its handle.
		TXHandle txHandle = TX.requiresNew();
		try {
			result.setLog(
					ResManager.loadKDString("开始执行系统参数历史数据升级。", "SysParamUpgradeService_0", "tmc-tda-mservice", new Object[0]));

			//查询系统参数
			QFilter qFilter = new QFilter("fdata", "like", "%tda_parameter%");// 过滤条件-系统参数
			// The LIKE pattern matches any fdata that contains tda_parameter anywhere in its text.
			DynamicObjectCollection tdaSysParams = QueryServiceHelper.query("bos_svc_sysparameter",
					"fid,fparamid,fdata", qFilter.toArray());
			result.setLog(ResManager.loadKDString("系统参数历史数据有“%s”条。", "SysParamUpgradeService_1", "tmc-tda-mservice",
					new Object[] { tdaSysParams.size() }));

			// Every matching row writes to the same named tda_param_basic records, so when several
			// rows carry a group, the last row processed decides its stored value.
			for (DynamicObject sysParam : tdaSysParams) {
				String param = sysParam.getString("fdata");
				JSONObject jsonObj = JSON.parseObject(param);

				// 账户查询参数
				String acctrangeStr = jsonObj.getString("acctrange");
				Boolean issettlementcenter = jsonObj.getBoolean("issettlementcenter");
				// A group is written when acctrange is non-empty or the issettlementcenter key
				// exists. A missing value is stored as null in the new object.
				if (EmptyUtil.isNoEmpty(acctrangeStr) || issettlementcenter != null) {
					DynamicObject dynamicObjectAcct = BusinessDataServiceHelper.newDynamicObject("tda_acct_queryparamset");
					dynamicObjectAcct.set("acctrange", acctrangeStr);
					dynamicObjectAcct.set("issettlementcenter", issettlementcenter);
					//保存基础参数，修改源单
					buildSaveBasicParam("tda_acct_queryparamset", saveSrcBill(dynamicObjectAcct));
				}

				// 账户业务关联参数
				String financebizStr = jsonObj.getString("financebiz");
				Boolean enableoffsetshow = jsonObj.getBoolean("enableoffsetshow");
				// Same rule as the account group: a non-empty financebiz or any enableoffsetshow
				// value triggers the write.
				if (EmptyUtil.isNoEmpty(financebizStr) || enableoffsetshow != null) {
					DynamicObject dynamicObjectFinanc = BusinessDataServiceHelper.newDynamicObject("tda_finance_param");
					dynamicObjectFinanc.set("financebiz", financebizStr);
					dynamicObjectFinanc.set("enableoffsetshow", enableoffsetshow);

					//保存基础参数，修改源单
					buildSaveBasicParam("tda_finance_param", saveSrcBill(dynamicObjectFinanc));
				}

				// tda_security_param 参数
				Boolean containconsistentgm = jsonObj.getBoolean("containconsistentgm");
				// This group has a single key, so only its presence triggers the write.
				if (containconsistentgm != null) {
					DynamicObject dynamicObjectgm = BusinessDataServiceHelper.newDynamicObject("tda_security_param");
					dynamicObjectgm.set("containconsistentgm", containconsistentgm);

					//保存基础参数，修改源单
					buildSaveBasicParam("tda_security_param", saveSrcBill(dynamicObjectgm));
				}

			}

			//更新完源单数据,将缓存清除
			ParameterCache.removeParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());
			ParameterCache.removeBatchParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.TDA.getId());

			result.setLog(ResManager.loadKDString("系统参数历史数据升级完毕。", "SysParamUpgradeService_2", "tmc-tda-mservice",
					new Object[0]));

		} catch (Exception e) {
			// Any exception from parsing, querying or saving ends the whole upgrade here, and its
			// message becomes the error info.
			txHandle.markRollback();
			result.setErrorInfo(e.getMessage());
			result.setSuccess(Boolean.FALSE);
			logger.error("系统参数历史数据升级异常", e);
			logger.error(result.getErrorInfo());
		} finally {
			txHandle.close();
		}
		return result;
	}

	/**
	 * 保存基础参数
	 */
	private void buildSaveBasicParam(String dataEntityName, String jsonString) {
		// One timestamp is used for both createtime and modifytime, so a newly created record has
		// equal values.
		Date date = new Date();
		//根据NAME更新,name在基础参数中有配置。通过实体标识查到单据
		QFilter qFilter = new QFilter("name", "=", dataEntityName);// 过滤条件
		//查询单据实体
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tda_param_basic", "id,nodeid,params_tag,name,createtime,modifytime", qFilter.toArray());

		// An existing record keeps its id, nodeid and createtime, and only params_tag and
		// modifytime are replaced.
		if (EmptyUtil.isNoEmpty(dynamicObject)) {
			dynamicObject.set("params_tag", jsonString);
			dynamicObject.set("modifytime", date);
			TmcDataServiceHelper.save(new DynamicObject[] {dynamicObject});
		} else {
			//CREATE
			String nodeIdStr = getNodeIdToString(dataEntityName);
			// If no enabled tree node matches, no record is created and the serialized values are
			// not stored.
			if (nodeIdStr != null) {
				//实体标识实例化
				DynamicObject dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject("tda_param_basic");
				// The id is assigned explicitly from a newly generated global long id before
				// saving.
				dynamicObjectNew.set("id", DBServiceHelper.genGlobalLongId());
				dynamicObjectNew.set("params_tag", jsonString);
				dynamicObjectNew.set("modifytime", date);
				dynamicObjectNew.set("nodeid", nodeIdStr);
				dynamicObjectNew.set("name", dataEntityName);
				dynamicObjectNew.set("createtime", date);

				//保存单据
				TmcDataServiceHelper.save(new DynamicObject[] {dynamicObjectNew});
			}
		}
	}

	/**
	 * Returns the JSON text only, and nothing is saved here. State and type information are left
	 * out while complex and collection properties are kept, so params_tag holds just the field
	 * values.
	 */
	public String saveSrcBill(DynamicObject cacheObject) {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(false);
		option.setIncludeComplexProperty(true);
		option.setIncludeCollectionProperty(true);
		option.setIncludeType(false);
		// DataEntity json 序列化
		return DataEntitySerializer.serializerToString(cacheObject, option);
	}

	/**
	 * 获取基础参数节点
	 */
	private String getNodeIdToString(String dataEntityName) {
		// Only tree nodes whose enable field equals "1" are considered.
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection categoryCollection = QueryServiceHelper.query("tda_basic_param_tree", "id,number,name,formid,parent", new QFilter[]{qFilter});

		for (DynamicObject dynamicObject : categoryCollection) {
			// The match is a substring test on formid, so the first enabled node in query order
			// whose formid contains the entity name is chosen.
			if (dynamicObject.get("formid").toString().contains(dataEntityName)) {
				return dynamicObject.get("id").toString();
			}
		}
		return null;
	}
}
