/*
 * Answers a JIT compiler query by proxying the server's CompilationMXBean through the shared
 * connection from ClientUtils. Only the attributes named in the comma-separated attrName parameter
 * are copied into one JSON object. That object becomes the single element of data inside the
 * envelope from HTTPUtils.getJsonObject, and the whole result is returned as a JSON string.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Reports JIT compiler figures from the server's CompilationMXBean.
 */
@Service
public class HTTPCompilationDetail implements HTTPService{
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		
		// A missing attrName leaves a list whose only element is null, so every check below fails
		// and data is [{}].
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		if(paramMap.get("attrName")!=null){
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if(paramMap.get("operatorName")!=null){
			operatorName =((String) paramMap.get("operatorName")).split(",");
		}
		if(paramMap.get("pathValue")!=null){
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		List<String> attrNameList = Arrays.asList(attrName);
		
		// LinkedHashMap keeps keys in the order of the checks below, not the order in which the
		// names were requested.
		JSONObject compilationJson = new JSONObject(new LinkedHashMap<String,Object>());
		CompilationMXBean compilationMXBean=ManagementFactory.newPlatformMXBeanProxy(ClientUtils.getInstance().getMBeanServer(), "java.lang:type=Compilation", CompilationMXBean.class);
		if(attrNameList.contains("Name")){
			compilationJson.put("Name",compilationMXBean.getName());
		}
		if(attrNameList.contains("ObjectName")){
			compilationJson.put("ObjectName",compilationMXBean.getObjectName());
		}
		if(attrNameList.contains("CompilationTimeMonitoringSupported")){
			compilationJson.put("CompilationTimeMonitoringSupported",compilationMXBean.isCompilationTimeMonitoringSupported());
		}

		// No check of CompilationTimeMonitoringSupported guards this read; whatever the bean
		// returns is stored as is.
		if(attrNameList.contains("TotalCompilationTime")){
			compilationJson.put("TotalCompilationTime",compilationMXBean.getTotalCompilationTime());
		}
		
		jsonDataArray.add(compilationJson);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
