/*
 * Reports operating-system figures of the JVM reached through the shared JMX connection and
 * returns them as a JSON string. Each call builds a proxy for the remote
 * java.lang:type=OperatingSystem MXBean. Every name in the comma-separated attrName parameter that
 * matches a check below is read through the proxy and put into one insertion-ordered object. That
 * object becomes the only element of the "data" array in the envelope from
 * HTTPUtils.getJsonObject. Unknown names are skipped, and with no attrName the object is empty.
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
public class HTTPOperationDetail implements HTTPService {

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
		JSONObject systemDetailJson = new JSONObject(new LinkedHashMap());
		// The com.sun.management interface, unlike the java.lang.management one, exposes the
		// memory, swap and CPU getters. Each getter call on the proxy is a separate remote
		// attribute read, so only requested names cost a round trip.
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
		if (attrNameList.contains("Name")) {
			systemDetailJson.put("Name", operatingSystemMXBean.getName());
		}
		if (attrNameList.contains("Arch")) {
			systemDetailJson.put("Arch", operatingSystemMXBean.getArch());
		}
		if (attrNameList.contains("AvailableProcessors")) {
			// Numeric values are stored as JSON numbers here, not as strings as in the monitoring
			// config service.
			systemDetailJson.put("AvailableProcessors", operatingSystemMXBean.getAvailableProcessors());
		}
		if (attrNameList.contains("CommittedVirtualMemorySize")) {
			systemDetailJson.put("CommittedVirtualMemorySize", operatingSystemMXBean.getCommittedVirtualMemorySize());
		}
		if (attrNameList.contains("FreePhysicalMemorySize")) {
			systemDetailJson.put("FreePhysicalMemorySize", operatingSystemMXBean.getFreePhysicalMemorySize());
		}
		if (attrNameList.contains("FreeSwapSpaceSize")) {
			systemDetailJson.put("FreeSwapSpaceSize", operatingSystemMXBean.getFreeSwapSpaceSize());
		}
		if (attrNameList.contains("ObjectName")) {
			systemDetailJson.put("ObjectName", operatingSystemMXBean.getObjectName());
		}
		if (attrNameList.contains("ProcessCpuLoad")) {
			// Under the platform MXBean contract, CPU load figures are fractions from 0.0 to 1.0,
			// or negative when the value is unavailable. They are passed through unscaled.
			systemDetailJson.put("ProcessCpuLoad", operatingSystemMXBean.getProcessCpuLoad());
		}
		if (attrNameList.contains("ProcessCpuTime")) {
			systemDetailJson.put("ProcessCpuTime", operatingSystemMXBean.getProcessCpuTime());
		}
		if (attrNameList.contains("SystemCpuLoad")) {
			systemDetailJson.put("SystemCpuLoad", operatingSystemMXBean.getSystemCpuLoad());
		}
		if (attrNameList.contains("SystemLoadAverage")) {
			// SystemLoadAverage is negative where the platform cannot supply a load average, and
			// that negative value is reported as is.
			systemDetailJson.put("SystemLoadAverage", operatingSystemMXBean.getSystemLoadAverage());
		}
		if (attrNameList.contains("TotalPhysicalMemorySize")) {
			systemDetailJson.put("TotalPhysicalMemorySize", operatingSystemMXBean.getTotalPhysicalMemorySize());
		}
		if (attrNameList.contains("TotalSwapSpaceSize")) {
			systemDetailJson.put("TotalSwapSpaceSize", operatingSystemMXBean.getTotalSwapSpaceSize());
		}
		if (attrNameList.contains("Version")) {
			systemDetailJson.put("Version", operatingSystemMXBean.getVersion());
		}
		jsonDataArray.add(systemDetailJson);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
	
}
