/*
 * Computes CPU and physical-memory usage percentages for the host of the JVM behind the JMX
 * connection, using its OperatingSystem MXBean. The figures are selected by attrName and returned
 * inside the "data" array of the HTTPUtils envelope.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Service;

@Service
public class HTTPOperationUsage implements HTTPService {

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		if (paramMap.get("attrName") != null) {
			attrName = ((String)paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String)paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String)paramMap.get("pathValue")).split(",");
		}
		//get MBeanProxy
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		List<String> attrNameList = Arrays.asList(attrName);
		JSONObject systemUsageJson = new JSONObject(new LinkedHashMap());
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
		if (attrNameList.contains("CpuPercent")) {
			double cpuload = operatingSystemMXBean.getSystemCpuLoad();
			// The load fraction is scaled and truncated toward zero, so 0.237 becomes 23. An
			// unavailable load is negative; for example, -1.0 yields -100.
			systemUsageJson.put("CpuPercent", (int)(cpuload * 100));
		}
		if (attrNameList.contains("MemPercent")) {
			// Both sizes are held as doubles so the ratio below uses floating-point division.
			// Integer division would truncate to 0 for any free size smaller than the total.
			double totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			double freePhysicalMemorySize = operatingSystemMXBean.getFreePhysicalMemorySize();
			// Used share is one minus the free fraction. For example, 16 GiB total and 4 GiB free
			// give (1 - 0.25) * 100 = 75.
			systemUsageJson.put("MemPercent", (int)((1 - freePhysicalMemorySize / totalPhysicalMemorySize) * 100));
		}
		jsonDataArray.add(systemUsageJson);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
