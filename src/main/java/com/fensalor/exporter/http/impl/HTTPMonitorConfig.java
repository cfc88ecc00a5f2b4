/*
 * Reads monitoring settings from the AMX monitoring-service MBean of server-config over a JMX
 * connection and returns them as a JSON string. The comma-separated attrName parameter selects
 * which of four top-level attributes are read. The result is a single object placed as the only
 * element of a "data" array in the envelope from HTTPUtils.getJsonObject. Without attrName, the
 * default array holds one null entry that matches no name, so the response carries one empty
 * object. Each read is a remote call, and any JMX failure propagates as an exception instead of
 * giving a partial result.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;

@Service
public class HTTPMonitorConfig implements HTTPService {

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String pathValue = null;
		// Splitting is exact. "MonitoringEnabled,MbeanEnabled" yields both names, but
		// "MonitoringEnabled, MbeanEnabled" yields " MbeanEnabled" with a leading space, which the
		// contains checks below never match.
		if (paramMap.get("attrName") != null) {
			attrName = ((String)paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String)paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = (String)paramMap.get("pathValue");
		}
		// MonitorConfig信息
		List<String> attrNameList = Arrays.asList(attrName);
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		ObjectName monitorObjectName = new ObjectName(
				"amx:pp=/domain/configs/config[server-config],type=monitoring-service");

		// Backing the JSON object with a LinkedHashMap keeps keys in insertion order, so the
		// output lists attributes in the order of these checks rather than in hash order.
		JSONObject monitorJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
		if (attrNameList.contains("MonitoringEnabled")) {
			// Values are stored as strings via toString, so this read needs a non-null attribute
			// value.
			monitorJsonObject.put("MonitoringEnabled", mbsc.getAttribute(monitorObjectName, "MonitoringEnabled").toString());
		}
		if (attrNameList.contains("MbeanEnabled")) {
			monitorJsonObject.put("MbeanEnabled", mbsc.getAttribute(monitorObjectName, "MbeanEnabled").toString());
		}
		if (attrNameList.contains("DtraceEnabled")) {
			monitorJsonObject.put("DtraceEnabled", mbsc.getAttribute(monitorObjectName, "DtraceEnabled").toString());
		}

		if (attrNameList.contains("ModuleMonitoringLevels")) {
			// The ModuleMonitoringLevels attribute holds the name of another MBean. Its string
			// form is parsed again as an ObjectName so the per-module levels can be read from that
			// MBean.
			String monitorLevel = mbsc.getAttribute(monitorObjectName, "ModuleMonitoringLevels").toString();
			ObjectName monitorLevelObjectName = new ObjectName(monitorLevel);
			// Once ModuleMonitoringLevels is requested, all 21 module levels below are read
			// whatever else attrName holds. They are nested as one object under that key.
			JSONObject monitorLevelJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			monitorLevelJsonObject.put("ConnectorService",
					mbsc.getAttribute(monitorLevelObjectName, "ConnectorService").toString());

			monitorLevelJsonObject.put("ConnectorConnectionPool",
					mbsc.getAttribute(monitorLevelObjectName, "ConnectorConnectionPool").toString());
			monitorLevelJsonObject.put("JdbcConnectionPool",
					mbsc.getAttribute(monitorLevelObjectName, "JdbcConnectionPool").toString());
			monitorLevelJsonObject.put("Jvm", mbsc.getAttribute(monitorLevelObjectName, "Jvm").toString());
			monitorLevelJsonObject.put("Jersey", mbsc.getAttribute(monitorLevelObjectName, "Jersey").toString());
			monitorLevelJsonObject.put("Jpa", mbsc.getAttribute(monitorLevelObjectName, "Jpa").toString());
			monitorLevelJsonObject.put("WebServicesContainer",
					mbsc.getAttribute(monitorLevelObjectName, "WebServicesContainer").toString());
			monitorLevelJsonObject.put("Deployment",
					mbsc.getAttribute(monitorLevelObjectName, "Deployment").toString());
			monitorLevelJsonObject.put("ThreadPool",
					mbsc.getAttribute(monitorLevelObjectName, "ThreadPool").toString());
			monitorLevelJsonObject.put("EjbContainer",
					mbsc.getAttribute(monitorLevelObjectName, "EjbContainer").toString());
			monitorLevelJsonObject.put("Orb", mbsc.getAttribute(monitorLevelObjectName, "Orb").toString());
			monitorLevelJsonObject.put("HttpService",
					mbsc.getAttribute(monitorLevelObjectName, "HttpService").toString());
			monitorLevelJsonObject.put("WebContainer",
					mbsc.getAttribute(monitorLevelObjectName, "WebContainer").toString());
			monitorLevelJsonObject.put("Security", mbsc.getAttribute(monitorLevelObjectName, "Security").toString());
			monitorLevelJsonObject.put("TransactionService",
					mbsc.getAttribute(monitorLevelObjectName, "TransactionService").toString());
			monitorLevelJsonObject.put("JmsService",
					mbsc.getAttribute(monitorLevelObjectName, "JmsService").toString());
			monitorLevelJsonObject.put("CloudElasticity",
					mbsc.getAttribute(monitorLevelObjectName, "CloudElasticity").toString());
			monitorLevelJsonObject.put("CloudVirtAssemblyService",
					mbsc.getAttribute(monitorLevelObjectName, "CloudVirtAssemblyService").toString());
			monitorLevelJsonObject.put("CloudTenantManager",
					mbsc.getAttribute(monitorLevelObjectName, "CloudTenantManager").toString());
			monitorLevelJsonObject.put("Cloud", mbsc.getAttribute(monitorLevelObjectName, "Cloud").toString());
			monitorLevelJsonObject.put("CloudOrchestrator",
					mbsc.getAttribute(monitorLevelObjectName, "CloudOrchestrator").toString());

			monitorJsonObject.put("ModuleMonitoringLevels", monitorLevelJsonObject);
		}
		
		// The single object is added even when it is empty, so callers see a "data" array of
		// length one.
		jsonDataArray.add(monitorJsonObject);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
