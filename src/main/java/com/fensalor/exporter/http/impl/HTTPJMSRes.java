/*
 * Reads the default JMS connection factory's connector-resource MBean over a remote JMX connection
 * and returns selected attributes as a JSON string. The comma-separated attrName parameter picks
 * which attributes are fetched, and each picked name costs one remote getAttribute call. The
 * Property attribute becomes a nested array built by HTTPUtils. All results go into one object,
 * held in a single-element data array on the envelope that HTTPUtils.getJsonObject returns.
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
 * JMS资源配置 /domain/resources/
 */
@Service
public class HTTPJMSRes implements HTTPService {
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		// The envelope comes from the request parameters, and the method only adds the data key to
		// it.
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// 解析参数
		String attrName[] = new String[1];
		String operatorName[] = new String[1];
		String pathValue[] = new String[1];
		String appName = null;
		// Splitting keeps spaces, so "Name,Enabled" yields ["Name","Enabled"], but "Name, Enabled"
		// yields " Enabled", which matches no check below. Without attrName the array keeps its
		// single null element, so no attribute is fetched and data holds one empty object.
		if (paramMap.get("attrName") != null) {
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String) paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		if(paramMap.get("appName") != null) {
			appName = (String) paramMap.get("appName");
		}
		
		List<String> attrNameList = Arrays.asList(attrName);

		// 获取MBeanServer和MBeanName
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		// The bean name is fixed, so every call reads the same resource whatever the parameters
		// say.
		ObjectName jmsResObjectName = new ObjectName("amx:pp=/domain/resources,type=connector-resource,name=jms/__defaultConnectionFactory");
		
		// 填充JSONObject
		JSONObject jmsResJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
		// Keys appear in the order of these checks, not the request order, because the object is
		// backed by a LinkedHashMap.
		if (attrNameList.contains("Name")) {
			jmsResJsonObject.put("Name", mbsc.getAttribute(jmsResObjectName, "Name"));
		}
		if (attrNameList.contains("DeploymentOrder")) {
			jmsResJsonObject.put("DeploymentOrder", mbsc.getAttribute(jmsResObjectName, "DeploymentOrder"));
		}
		if (attrNameList.contains("Description")) {
			jmsResJsonObject.put("Description", mbsc.getAttribute(jmsResObjectName, "Description"));
		}
		if (attrNameList.contains("Enabled")) {
			jmsResJsonObject.put("Enabled", mbsc.getAttribute(jmsResObjectName, "Enabled"));
		}
		if (attrNameList.contains("JndiName")) {
			jmsResJsonObject.put("JndiName", mbsc.getAttribute(jmsResObjectName, "JndiName"));
		}
		if (attrNameList.contains("ObjectType")) {
			jmsResJsonObject.put("ObjectType", mbsc.getAttribute(jmsResObjectName, "ObjectType"));
		}
		if (attrNameList.contains("PoolName")) {
			jmsResJsonObject.put("PoolName", mbsc.getAttribute(jmsResObjectName, "PoolName"));
		}
		if (attrNameList.contains("Property")) {
			// Property holds ObjectNames of child property beans, not values. HTTPUtils is given
			// those names and an empty array, and that array is then stored under Property.
			ObjectName propertiesObjectName[] = (ObjectName[]) mbsc.getAttribute(jmsResObjectName, "Property");
			JSONArray propetryjsonArray = new JSONArray();

			HTTPUtils.getPropertoryJson(mbsc, propertiesObjectName, propetryjsonArray);

			jmsResJsonObject.put("Property", propetryjsonArray);
		}
		// Exactly one object is added, even when it is empty.
		jsonDataArray.add(jmsResJsonObject);
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
