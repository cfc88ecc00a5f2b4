/*
 * Answers an HTTP request with JSON describing each memory pool of the JVM reached through the
 * shared MBean server connection that ClientUtils provides. getJsonData splits the comma-separated
 * "attrName" and "operatorName" parameters into lists, fetches a MemoryPoolMXBean proxy for every
 * pool, and copies only the requested attributes into one ordered object per pool. It can also
 * reset a pool's peak usage. The pool objects go into a "data" array on the object that HTTPUtils
 * builds from the same parameters. getMemoryUsageJson reads the same kind of data through raw
 * attribute lookups by ObjectName.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.springframework.stereotype.Service;

@Service
public class HTTPJVMMemoryPool implements HTTPService{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
//		获取Http参数列表
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();	
		// When a parameter is absent its array holds a single null, so the list built from it
		// matches no name and every pool produces an empty object.
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		
		/**
		 * 参数为逗号分隔的属性名和操作名列表
		 */
		if(paramMap.get("attrName") != null) attrName = ((String) paramMap.get("attrName")).split(",");
		if(paramMap.get("operatorName") != null) operatorName = ((String) paramMap.get("operatorName")).split(",");
		if(paramMap.get("pathValue") != null) pathValue = ((String) paramMap.get("pathValue")).split(",");
		
//		Mxbean收集的方法
	    List<MemoryPoolMXBean> memoryPoolMXBeanList = ManagementFactory.getPlatformMXBeans(ClientUtils.getInstance().getMBeanServer(), MemoryPoolMXBean.class);
	    // Matching is exact and case-sensitive on the split pieces with no trimming, so "Name,
	    // Usage" yields "Name" and " Usage", and only Name is emitted. A name given twice still
	    // adds its key only once.
	    List<String> attrNameList = Arrays.asList(attrName);
	    List<String> operatorNameList = Arrays.asList(operatorName);
	    // Every getter below is a proxy call over the connection, so each attribute read is a
	    // separate request to the monitored JVM.
	    for(MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeanList) {
	    	// The LinkedHashMap backing keeps keys in the order they are put, so output fields
	    	// follow the order of the checks below, not the order of the request.
	    	JSONObject memoryJson = new JSONObject(new LinkedHashMap<String, Object>());
			if(attrNameList.contains("Name"))
	    		memoryJson.put("Name", memoryPoolMXBean.getName());
			if(attrNameList.contains("Type"))
	    		memoryJson.put("Type", memoryPoolMXBean.getType());
			if(attrNameList.contains("Valid"))
	    		memoryJson.put("Valid", memoryPoolMXBean.isValid());
			
			if(attrNameList.contains("CollectionUsage")) {
				// CollectionUsage is gated on the collection-threshold support flag; pools without
				// it get the string "UnsupportedOperation" instead of an init/used/max/committed
				// object.
				if(memoryPoolMXBean.isCollectionUsageThresholdSupported()) {
					JSONObject collectionUsageJson = new JSONObject(new LinkedHashMap<String, Object>());
					// getCollectionUsage is called once per field, so the four numbers come from
					// four separate reads and may not describe a single moment.
					collectionUsageJson.put("init", memoryPoolMXBean.getCollectionUsage().getInit());
					collectionUsageJson.put("used", memoryPoolMXBean.getCollectionUsage().getUsed());
					collectionUsageJson.put("max", memoryPoolMXBean.getCollectionUsage().getMax());
					collectionUsageJson.put("committed", memoryPoolMXBean.getCollectionUsage().getCommitted());
					memoryJson.put("CollectionUsage", collectionUsageJson);
				}
				else
					memoryJson.put("CollectionUsage", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("CollectionUsageThreshold")) {
				if(memoryPoolMXBean.isCollectionUsageThresholdSupported())
	    			memoryJson.put("CollectionUsageThreshold", memoryPoolMXBean.getCollectionUsageThreshold());
				else
					memoryJson.put("CollectionUsageThreshold", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("CollectionUsageThresholdCount")) {
				if(memoryPoolMXBean.isCollectionUsageThresholdSupported())
	    			memoryJson.put("CollectionUsageThresholdCount", memoryPoolMXBean.getCollectionUsageThresholdCount());
				else
					memoryJson.put("CollectionUsageThresholdCount", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("CollectionUsageThresholdExceeded")) {
				if(memoryPoolMXBean.isCollectionUsageThresholdSupported())
	    			memoryJson.put("CollectionUsageThresholdExceeded", memoryPoolMXBean.isCollectionUsageThresholdExceeded());
				else
					memoryJson.put("CollectionUsageThresholdExceeded", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("CollectionUsageThresholdSupported"))
	    		memoryJson.put("CollectionUsageThresholdSupported", memoryPoolMXBean.isCollectionUsageThresholdSupported());
			
			// Emitted as the String array the proxy returns, one manager name per element.
			if(attrNameList.contains("MemoryManagerNames"))
	    		memoryJson.put("MemoryManagerNames", memoryPoolMXBean.getMemoryManagerNames());
			
			// PeakUsage is read before the reset further down, so a request asking for both gets
			// the peak as it stood before this call cleared it.
			if(attrNameList.contains("PeakUsage")) {
				JSONObject peakUasgeJson = new JSONObject(new LinkedHashMap<String, Object>());
	    		peakUasgeJson.put("init", memoryPoolMXBean.getPeakUsage().getInit());
				peakUasgeJson.put("used", memoryPoolMXBean.getPeakUsage().getUsed());
				peakUasgeJson.put("max", memoryPoolMXBean.getPeakUsage().getMax());
				peakUasgeJson.put("committed", memoryPoolMXBean.getPeakUsage().getCommitted());
				memoryJson.put("PeakUsage", peakUasgeJson);
			}
			
			// Usage comes from its own reads, like PeakUsage, and is not taken from the peak
			// snapshot.
			if(attrNameList.contains("Usage")) {
				JSONObject usageJson = new JSONObject(new LinkedHashMap<String, Object>());
				usageJson.put("init", memoryPoolMXBean.getUsage().getInit());
				usageJson.put("used", memoryPoolMXBean.getUsage().getUsed());
				usageJson.put("max", memoryPoolMXBean.getUsage().getMax());
				usageJson.put("committed", memoryPoolMXBean.getUsage().getCommitted());
				memoryJson.put("Usage", usageJson);
			}
			
			if(attrNameList.contains("UsageThreshold")) {
				if(memoryPoolMXBean.isUsageThresholdSupported())
	    			memoryJson.put("UsageThreshold", memoryPoolMXBean.getUsageThreshold());
				else
					memoryJson.put("UsageThreshold", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("UsageThresholdCount")) {
				if(memoryPoolMXBean.isUsageThresholdSupported())
	    			memoryJson.put("UsageThresholdCount", memoryPoolMXBean.getUsageThresholdCount());
				else
					memoryJson.put("UsageThresholdCount", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("UsageThresholdExceeded")) {
				if(memoryPoolMXBean.isUsageThresholdSupported())
	    			memoryJson.put("UsageThresholdExceeded", memoryPoolMXBean.isUsageThresholdExceeded());
				else 
					memoryJson.put("UsageThresholdExceeded", "UnsupportedOperation");
			}
			
			if(attrNameList.contains("UsageThresholdSupported"))
	    		memoryJson.put("UsageThresholdSupported", memoryPoolMXBean.isUsageThresholdSupported());
			
			if(attrNameList.contains("ObjectName"))
				memoryJson.put("ObjectName", memoryPoolMXBean.getObjectName());
			
			// This performs a real operation on the monitored JVM and changes its peak-usage state
			// for every pool in the loop. The response only records the marker string "NULL"
			// because the operation returns nothing.
			if(operatorNameList.contains("resetPeakUsage")) {
				memoryPoolMXBean.resetPeakUsage();
				memoryJson.put("resetPeakUsage", "NULL");
			}
			
			// One entry per pool, in the order the server's MBean query lists them, even when it is
			// empty.
			jsonDataArray.add(memoryJson);
	    }	
	    // The pool array is placed under "data" beside whatever HTTPUtils put into the object from
	    // the request parameters.
	    jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
	
	/**
	 * 通过MBeanServer连接读取内存池的名称、类型和使用量
	 */
	private void getMemoryUsageJson(List<String> attrNameList, List<String> operatorNameList, ObjectName memoryObjectName,
			JSONObject jsonObject) throws Exception {
		// Uses the same shared connection as getJsonData, but reads attributes by ObjectName
		// instead of through a typed proxy.
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
//		获取数据
		String Name = (String) mbsc.getAttribute(memoryObjectName, "Name");
		String Type = (String) mbsc.getAttribute(memoryObjectName, "Type");
		// Usage arrives as CompositeData, and MemoryUsage.from turns it into typed
		// init/used/max/committed values. Name, Type and Usage are fetched even if none of them
		// was requested.
		MemoryUsage memoryUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(memoryObjectName, "Usage"));
		
		if(attrNameList.contains("Name")) 
			jsonObject.put("Name", Name);
		if(attrNameList.contains("Type"))
			jsonObject.put("Type", Type);
		if(attrNameList.contains("Usage")) {
			JSONObject usageJson = new JSONObject(new LinkedHashMap<String, Object>());
			usageJson.put("init", memoryUsage.getInit());
			usageJson.put("used", memoryUsage.getUsed());
			usageJson.put("max", memoryUsage.getMax());
			usageJson.put("committed", memoryUsage.getCommitted());
			jsonObject.put("Usage",usageJson);
		}
		// Here only the marker is written; no reset operation is sent to the MBean from this
		// method.
		if(operatorNameList.contains("resetPeakUsage"))
			jsonObject.put("resetPeakUsage", "NULL");
	}

}
