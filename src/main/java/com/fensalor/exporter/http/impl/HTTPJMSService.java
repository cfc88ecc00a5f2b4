/*
 * Reads the server-config connector-service MBean over a remote JMX connection and returns the
 * attributes named in attrName as a JSON string. Scalar attributes are stored as strings through
 * toString. The Property attribute expands into a nested array built by HTTPUtils. The single
 * result object is wrapped in a one-element data array on the envelope from
 * HTTPUtils.getJsonObject.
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

/**
 * JMS服务配置 /domain/configs/config/server-config/connector-service
 */
@Service
public class HTTPJMSService implements HTTPService {
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// 解析参数
		String attrName[] = new String[1];
		String operatorName[] = new String[1];
		String pathValue[] = new String[1];
		// A missing attrName leaves an array holding only null, so no check matches and data gets
		// one empty object. Names are split on commas without trimming.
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
		// The bracketed part of pp picks the config element named server-config, and the object
		// name is fixed for every request.
		ObjectName jmsServiceObjectName = new ObjectName(
				"amx:pp=/domain/configs/config[server-config],type=connector-service");

		// 填充JSONObject
		JSONObject jmsServiceJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
		if (attrNameList.contains("Name")) {
			// toString turns every value into a JSON string, for example a timeout of 30 becomes
			// "30". A null attribute value throws NullPointerException here.
			jmsServiceJsonObject.put("Name", mbsc.getAttribute(jmsServiceObjectName, "Name").toString());
		}
		if (attrNameList.contains("ShutdownTimeoutInSeconds")) {
			jmsServiceJsonObject.put("ShutdownTimeoutInSeconds",
					mbsc.getAttribute(jmsServiceObjectName, "ShutdownTimeoutInSeconds").toString());
		}
		if (attrNameList.contains("ClassLoadingPolicy")) {
			jmsServiceJsonObject.put("ClassLoadingPolicy",
					mbsc.getAttribute(jmsServiceObjectName, "ClassLoadingPolicy").toString());
		}
		if (attrNameList.contains("Name")) {
			jmsServiceJsonObject.put("Name", mbsc.getAttribute(jmsServiceObjectName, "Name").toString());
		}
		if (attrNameList.contains("Property")) {
			// The attribute holds ObjectNames of child property beans. HTTPUtils gets them with an
			// empty array, and that array is then stored under Property.
			ObjectName propertiesObjectName[] = (ObjectName[]) mbsc.getAttribute(jmsServiceObjectName, "Property");
			JSONArray propetryjsonArray = new JSONArray();

			HTTPUtils.getPropertoryJson(mbsc, propertiesObjectName, propetryjsonArray);

			jmsServiceJsonObject.put("Property", propetryjsonArray);
		}

		// Only one object is ever added, so data always has length one.
		jsonDataArray.add(jmsServiceJsonObject);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
