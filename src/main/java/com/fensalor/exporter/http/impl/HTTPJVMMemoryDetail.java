/*
 * Reports a remote JVM's memory state as JSON and can start a garbage collection on that JVM.
 * Scalar attributes come through a MemoryMXBean proxy over the shared JMX connection. Heap and
 * non-heap usage are read as raw composite attributes and converted with MemoryUsage.from. The
 * attrName parameter chooses the fields and operatorName chooses the gc action. The single result
 * object goes into a one-element data array on the envelope from HTTPUtils.getJsonObject.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.springframework.stereotype.Service;

/**
 * 获取虚拟机内存使用情况 java.lang:type=Memory
 */
@Service
public class HTTPJVMMemoryDetail implements HTTPService {
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// 解析参数
		String attrName[] = new String[1];
		String operatorName[] = new String[1];
		String pathValue[] = new String[1];
		// Absent parameters leave arrays holding only null, so nothing is read and no gc runs, and
		// data holds one empty object.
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
		// The server's bean, through mbsc, so the gc operation runs on the server.
		MemoryMXBean  memoryMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=Memory", MemoryMXBean.class);

		JSONObject memoryJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
		if(attrNameList.contains("ObjectPendingFinalizationCount")) {
			memoryJsonObject.put("ObjectPendingFinalizationCount", memoryMXBean.getObjectPendingFinalizationCount());
		}
		if(attrNameList.contains("Verbose")) {
			memoryJsonObject.put("Verbose", memoryMXBean.isVerbose());
		}
		if(attrNameList.contains("ObjectName")) {
			memoryJsonObject.put("ObjectName", memoryMXBean.getObjectName());
		}
		if(attrNameList.contains("HeapMemoryUsage")) {
			JSONObject heapJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			
			// The attribute arrives as composite data, and from rebuilds a MemoryUsage from its
			// init, used, committed and max items.
			MemoryUsage heapMemoryUsage = MemoryUsage
					.from((CompositeDataSupport)mbsc.getAttribute(new ObjectName("java.lang:type=Memory"),"HeapMemoryUsage"));
			heapJsonObject.put("init", heapMemoryUsage.getInit());
			heapJsonObject.put("used", heapMemoryUsage.getUsed());
			heapJsonObject.put("max", heapMemoryUsage.getMax());
			// A max of -1 means the JVM defines no limit, and it is passed through as a number.
			heapJsonObject.put("committed",  heapMemoryUsage.getCommitted());
			
			memoryJsonObject.put("HeapMemoryUsage", heapJsonObject);
		}
		if(attrNameList.contains("NonHeapMemoryUsage")) {
			JSONObject nonheapJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			
			MemoryUsage nonheapMemoryUsage = MemoryUsage
					.from((CompositeDataSupport)mbsc.getAttribute(new ObjectName("java.lang:type=Memory"),"NonHeapMemoryUsage"));
			nonheapJsonObject.put("init", nonheapMemoryUsage.getInit());
			nonheapJsonObject.put("used", nonheapMemoryUsage.getUsed());
			nonheapJsonObject.put("max", nonheapMemoryUsage.getMax());
			nonheapJsonObject.put("committed",  nonheapMemoryUsage.getCommitted());
			
			memoryJsonObject.put("NonHeapMemoryUsage", nonheapJsonObject);
		}
		// The gc runs after the usage reads above, so the reported heap and non-heap figures are
		// from before the collection.
		if(Arrays.asList(operatorName).contains("gc")) {
			memoryMXBean.gc();
			// The placeholder "NULL" only records that gc was invoked, because the operation
			// returns nothing.
			memoryJsonObject.put("gc","NULL");
		}
		
		// The object is added even when empty, so data always has one entry.
		jsonDataArray.add(memoryJsonObject);		
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
