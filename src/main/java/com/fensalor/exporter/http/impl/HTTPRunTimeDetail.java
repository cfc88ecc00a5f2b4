/*
 * Exposes runtime details of the JVM at the other end of the JMX connection as JSON. Each call
 * creates a RuntimeMXBean proxy, and each name in the comma-separated attrName parameter picks one
 * property. The chosen values are gathered in one insertion-ordered object, which is the sole
 * entry of the "data" array in the envelope from HTTPUtils.getJsonObject. Most values are copied
 * as returned, but input arguments are flattened to one string and system properties become an
 * array of single-key objects.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Service;

@Service
public class HTTPRunTimeDetail implements HTTPService {

	/**
	 * The unchecked warnings come from the raw LinkedHashMap used to back the JSON objects.
	 */
	@SuppressWarnings("unchecked")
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
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		List<String> attrNameList = Arrays.asList(attrName);
		JSONObject runtimeJson = new JSONObject(new LinkedHashMap());
		// The runtime of the JVM behind the JMX connection.
		RuntimeMXBean runtimeMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=Runtime", RuntimeMXBean.class);
		if (attrNameList.contains("Name")) {
			runtimeJson.put("Name", runtimeMXBean.getName());
		}
		if (attrNameList.contains("ObjectName")) {
			runtimeJson.put("ObjectName", runtimeMXBean.getObjectName());
		}
		if (attrNameList.contains("BootClassPath")) {
			// Under the RuntimeMXBean contract, getBootClassPath throws
			// UnsupportedOperationException when isBootClassPathSupported is false, and that
			// exception ends the request. Requesting BootClassPathSupported as well shows which
			// case applies.
			runtimeJson.put("BootClassPath", runtimeMXBean.getBootClassPath());
		}
		if (attrNameList.contains("BootClassPathSupported")) {
			runtimeJson.put("BootClassPathSupported", runtimeMXBean.isBootClassPathSupported());
		}
		if (attrNameList.contains("ClassPath")) {
			runtimeJson.put("ClassPath", runtimeMXBean.getClassPath());
		}
		if (attrNameList.contains("InputArguments")) {
			// The list is rendered as one bracketed, comma-separated string rather than a JSON
			// array, for example "[-Xmx512m, -Dfile.encoding=UTF-8]".
			runtimeJson.put("InputArguments", Arrays.toString(runtimeMXBean.getInputArguments().toArray()));
		}
		if (attrNameList.contains("LibraryPath")) {
			runtimeJson.put("LibraryPath", runtimeMXBean.getLibraryPath());
		}
		if (attrNameList.contains("ManagementSpecVersion")) {
			runtimeJson.put("ManagementSpecVersion", runtimeMXBean.getManagementSpecVersion());
		}
		if (attrNameList.contains("SpecName")) {
			runtimeJson.put("SpecName", runtimeMXBean.getSpecName());
		}
		if (attrNameList.contains("SpecVendor")) {
			runtimeJson.put("SpecVendor", runtimeMXBean.getSpecVendor());
		}
		if (attrNameList.contains("SpecVersion")) {
			runtimeJson.put("SpecVersion", runtimeMXBean.getSpecVersion());
		}
		if (attrNameList.contains("StartTime")) {
			// StartTime is in epoch milliseconds and Uptime further down is elapsed milliseconds;
			// both are stored as numbers.
			runtimeJson.put("StartTime", runtimeMXBean.getStartTime());
		}
		if (attrNameList.contains("SystemProperties")) {
			Map<String, String> properties = runtimeMXBean.getSystemProperties();
			JSONArray propertiesJson = new JSONArray();
			// Each property becomes its own one-key object, so {"a":"1","b":"2"} is emitted as
			// [{"a":"1"},{"b":"2"}]. Element order follows the key iteration order of the map the
			// proxy returns.
			for (Iterator<String> it = properties.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				String value = properties.get(key);
				JSONObject propertyJson = new JSONObject(new LinkedHashMap());
				propertyJson.put(key, value);
				propertiesJson.add(propertyJson);
			}
			runtimeJson.put("SystemProperties", propertiesJson);
		}
		if (attrNameList.contains("Uptime")) {
			runtimeJson.put("Uptime", runtimeMXBean.getUptime());
		}
		if (attrNameList.contains("VmName")) {
			runtimeJson.put("VmName", runtimeMXBean.getVmName());
		}
		if (attrNameList.contains("VmVendor")) {
			runtimeJson.put("VmVendor", runtimeMXBean.getVmVendor());
		}
		if (attrNameList.contains("VmVersion")) {
			runtimeJson.put("VmVersion", runtimeMXBean.getVmVersion());
		}
		jsonDataArray.add(runtimeJson);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
