/*
 * Answers a class-loading query by reading the platform ClassLoadingMXBean of the server behind
 * the shared MBeanServerConnection from ClientUtils, and returns the selected attributes as JSON
 * text. The comma-separated attrName parameter picks which attributes are copied into a single
 * ordered object. That object becomes the only element of the data array inside the envelope that
 * HTTPUtils.getJsonObject builds from the same parameters.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Reports class-loading figures from the server's MXBean, through the remote server connection
 * the other services use.
 */
@Service
public class HTTPClassLoadingDetail implements HTTPService{
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		
		// Each default is a one-element array holding null, so with no attrName no name below
		// matches and data becomes [{}].
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		if(paramMap.get("attrName")!=null){
			// Names are matched exactly after splitting, with no trimming: "Verbose,
			// LoadedClassCount" yields " LoadedClassCount", which matches nothing.
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if(paramMap.get("operatorName")!=null){
			operatorName =((String) paramMap.get("operatorName")).split(",");
		}
		if(paramMap.get("pathValue")!=null){
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		List<String> attrNameList = Arrays.asList(attrName);
		
		JSONObject classLoadingJson = new JSONObject(new LinkedHashMap<String,Object>());
		// Each getter on this proxy is a call over the remote connection, so only the requested
		// attributes cost a round trip.
		ClassLoadingMXBean classLoadingMXBean=ManagementFactory.newPlatformMXBeanProxy(ClientUtils.getInstance().getMBeanServer(), "java.lang:type=ClassLoading", ClassLoadingMXBean.class);
		if(attrNameList.contains("ObjectName")){
			classLoadingJson.put("ObjectName",classLoadingMXBean.getObjectName());
		}
		if(attrNameList.contains("LoadedClassCount")){
			classLoadingJson.put("LoadedClassCount",classLoadingMXBean.getLoadedClassCount());
		}
		if(attrNameList.contains("TotalLoadedClassCount")){
			classLoadingJson.put("TotalLoadedClassCount",classLoadingMXBean.getTotalLoadedClassCount());
		}
		if(attrNameList.contains("UnloadedClassCount")){
			classLoadingJson.put("UnloadedClassCount",classLoadingMXBean.getUnloadedClassCount());
		}
		if(attrNameList.contains("Verbose")){
			classLoadingJson.put("Verbose",classLoadingMXBean.isVerbose());
		}
		jsonDataArray.add(classLoadingJson);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
