/*
 * Reports the two parallel-collector garbage collectors of a remote JVM as JSON. getJsonData
 * builds platform MXBean proxies over the shared JMX connection, one for each fixed collector
 * name. It hands each proxy to getJVMGCJson, which adds one object per collector, so data holds
 * two entries, PS Scavenge first. When LastGcInfo is requested, getLastGcInfo turns each before-GC
 * and after-GC memory-usage map into an array of single-pool objects.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;
import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Service;

/**
 * 获取垃圾收集器信息 java.lang:type=GarbageCollector
 */
@Service
public class HTTPJVMGCDetail implements HTTPService {
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// 解析参数
		String attrName[] = new String[1];
		String operatorName[] = new String[1];
		String pathValue[] = new String[1];
		// Without attrName the list holds only null, so each collector still adds an empty object.
		// Names are split on commas and not trimmed.
		if (paramMap.get("attrName") != null) {
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String) paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}

		List<String> attrNameList = Arrays.asList(attrName);

		// 获取MBeanServer和MBeanName
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		// PS Scavenge
		GarbageCollectorMXBean scavengeMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc,
				"java.lang:type=GarbageCollector,name=PS Scavenge", GarbageCollectorMXBean.class);
		// Both calls append to the same array, so the order of these calls sets the order of
		// entries in data.
		getJVMGCJson(attrNameList, scavengeMXBean, jsonDataArray);
		// PS MarkSweep
		GarbageCollectorMXBean markSweepMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=GarbageCollector,name=PS MarkSweep",
				GarbageCollectorMXBean.class);
		getJVMGCJson(attrNameList, markSweepMXBean, jsonDataArray);

		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

	/**
	 * 获取JVM垃圾收集器信息
	 * 
	 * @param attrNameList 参数列表
	 * @param GCBean       垃圾收集器Bean
	 * @param jsonArray    返回的JSONArray
	 * @throws Exception
	 */
	private void getJVMGCJson(List<String> attrNameList, GarbageCollectorMXBean GCBean, JSONArray jsonArray)
			throws Exception {
		// Keys follow the order of the checks below, not the request order, because the map is a
		// LinkedHashMap.
		JSONObject gcJson = new JSONObject(new LinkedHashMap<String, Object>());

		if (attrNameList.contains("Name")) {
			gcJson.put("Name", GCBean.getName());
		}
		if (attrNameList.contains("ObjectName")) {
			gcJson.put("ObjectName", GCBean.getObjectName());
		}
		if (attrNameList.contains("MemoryPoolNames")) {
			// The pool names are written as one string such as "[A, B]", not as a JSON array.
			gcJson.put("MemoryPoolNames", Arrays.toString(GCBean.getMemoryPoolNames()));
		}
		if (attrNameList.contains("Valid")) {
			gcJson.put("Valid", GCBean.isValid());
		}
		if (attrNameList.contains("CollectionTime")) {
			gcJson.put("CollectionTime", GCBean.getCollectionTime());
		}
		if (attrNameList.contains("CollectionCount")) {
			gcJson.put("CollectionCount", GCBean.getCollectionCount());
		}
		// A missing LastGcInfo is reported as the text "null", not JSON null, so consumers see a
		// string either way.
		if (attrNameList.contains("LastGcInfo") && GCBean.getLastGcInfo() == null) {
			// A collector that has not run any collection yet has no LastGcInfo.
			gcJson.put("LastGcInfo", "null");
		} else if (attrNameList.contains("LastGcInfo")) {
			GcInfo gcInfo = GCBean.getLastGcInfo();
			JSONObject gcInfoJson = new JSONObject(new LinkedHashMap<String, Object>());

			gcInfoJson.put("id", gcInfo.getId());
			// GcThreadCount is not a GcInfo getter, so it is read by item name from the composite
			// data.
			gcInfoJson.put("GcThreadCount", gcInfo.get("GcThreadCount"));
			gcInfoJson.put("duration", gcInfo.getDuration());
			gcInfoJson.put("endTime", gcInfo.getEndTime());
			gcInfoJson.put("startTime", gcInfo.getStartTime());

			// Each map and its key iterator are passed together, and each iterator must come from
			// that same map's key set.
			Map<String, MemoryUsage> beforeGC = gcInfo.getMemoryUsageBeforeGc();
			Iterator<String> beforeGCIt = beforeGC.keySet().iterator();

			Map<String, MemoryUsage> afterGC = gcInfo.getMemoryUsageAfterGc();
			Iterator<String> afterGCIt = afterGC.keySet().iterator();

			JSONArray beforeGCJsonArray = new JSONArray();
			JSONArray afterGCJsonArray = new JSONArray();

			getLastGcInfo(beforeGC, beforeGCIt, beforeGCJsonArray);
			getLastGcInfo(afterGC, afterGCIt, afterGCJsonArray);

			// After-GC usage is inserted first, so it precedes memoryUsageBeforeGc in the output.
			gcInfoJson.put("memoryUsageAfterGc", afterGCJsonArray);
			gcInfoJson.put("memoryUsageBeforeGc", beforeGCJsonArray);

			gcJson.put("LastGcInfo", gcInfoJson);
		}
		jsonArray.add(gcJson);
	}

	/**
	 * 获取垃圾收集器最近一次垃圾回收操作的信息
	 * 
	 * @param memoryUsages        垃圾回收操作前或后的一组内存区域状态
	 * @param poolNameIt          内存区域名称的迭代器
	 * @param usageJsonArray      返回的JSONArray
	 */
	private void getLastGcInfo(Map<String, MemoryUsage> memoryUsages, Iterator<String> poolNameIt,
			JSONArray usageJsonArray) {
		// Each pool becomes its own single-key object, for example a pool named A gives
		// {"A":{"init":..,"used":..,"max":..,"committed":..}}. An empty map leaves the array
		// empty.
		while (poolNameIt.hasNext()) {
			JSONObject poolJson = new JSONObject(new LinkedHashMap<String, Object>());
			JSONObject gcUsageJson = new JSONObject(new LinkedHashMap<String, Object>());

			// The name must come from the key set of memoryUsages. A key missing from that map
			// makes get return null and throw.
			String poolName = poolNameIt.next();

			// Each of the four lookups repeats the same map get, and all four values are in bytes
			// as MemoryUsage reports them.
			gcUsageJson.put("init", memoryUsages.get(poolName).getInit());
			gcUsageJson.put("used", memoryUsages.get(poolName).getUsed());
			gcUsageJson.put("max", memoryUsages.get(poolName).getMax());
			gcUsageJson.put("committed", memoryUsages.get(poolName).getCommitted());

			poolJson.put(poolName, gcUsageJson);
			usageJsonArray.add(poolJson);
		}
	}

}
