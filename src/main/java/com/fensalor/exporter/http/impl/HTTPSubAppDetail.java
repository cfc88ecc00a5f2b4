/*
 * Looks up one deployed application by name through the AMX applications MBean and returns its
 * configuration attributes as JSON. The Children of the applications MBean are scanned in order,
 * and a name is taken from each child's ObjectName string. The first exact match has its
 * attributes and properties read, and then the scan stops. Without an appName parameter, or when
 * no child matches, the "data" array stays empty; with a match it holds exactly one object.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;

@Service
public class HTTPSubAppDetail implements HTTPService {

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		String appName = null;
		if (paramMap.get("attrName") != null) {
			attrName = ((String)paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String)paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String)paramMap.get("pathValue")).split(",");
		}
		if (paramMap.get("appName") != null) {
			appName = (String)paramMap.get("appName");
		}
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		if (appName!=null) {
			ObjectName[] applications = (ObjectName[]) mbsc
					.getAttribute(new ObjectName("amx:pp=/domain,type=applications"), "Children");
			// find locates the first "name=", and the greedy group takes everything after it to
			// the end of the string. So "amx:pp=/domain/applications,type=application,name=shop"
			// yields "shop", but a name key followed by other keys would pull them in and fail to
			// equal appName.
			Pattern pattern = Pattern.compile("name=(.*)");
			for (ObjectName objectName : applications) {
				Matcher matcher = pattern.matcher(objectName.toString());
				if (matcher.find()) {
					// The comparison is exact and case-sensitive, so "Shop" does not match "shop".
					if (appName.equals(matcher.group(1))) {
						JSONObject appJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
						
						// Each attribute is fetched twice, once for the null check and once for
						// the value, which costs two remote calls. A null is written as the
						// literal string "null", not as JSON null.
						if (mbsc.getAttribute(objectName, "Name") == null) {
							appJsonObject.put("Name", "null");
						} else {
							appJsonObject.put("Name", mbsc.getAttribute(objectName, "Name").toString());
						}
						if (mbsc.getAttribute(objectName, "DeploymentOrder") == null) {
							appJsonObject.put("DeploymentOrder", "null");
						} else {
							appJsonObject.put("DeploymentOrder", mbsc.getAttribute(objectName, "DeploymentOrder").toString());
						}
						if (mbsc.getAttribute(objectName, "AsyncReplication") == null) {
							appJsonObject.put("AsyncReplication", "null");
						} else {
							appJsonObject.put("AsyncReplication", mbsc.getAttribute(objectName, "AsyncReplication").toString());
						}
						if (mbsc.getAttribute(objectName, "AvailabilityEnabled") == null) {
							appJsonObject.put("AvailabilityEnabled", "null");
						} else {
							appJsonObject.put("AvailabilityEnabled", mbsc.getAttribute(objectName, "AvailabilityEnabled").toString());
						}
						if (mbsc.getAttribute(objectName, "ContextRoot") == null) {
							appJsonObject.put("ContextRoot", "null");
						} else {
							appJsonObject.put("ContextRoot", mbsc.getAttribute(objectName, "ContextRoot").toString());
						}
						if (mbsc.getAttribute(objectName, "Description") == null) {
							appJsonObject.put("Description", "null");
						} else {
							appJsonObject.put("Description", mbsc.getAttribute(objectName, "Description").toString());
						}
						if (mbsc.getAttribute(objectName, "DirectoryDeployed") == null) {
							appJsonObject.put("DirectoryDeployed", "null");
						} else {
							appJsonObject.put("DirectoryDeployed", mbsc.getAttribute(objectName, "DirectoryDeployed").toString());
						}
						if (mbsc.getAttribute(objectName, "Enabled") == null) {
							appJsonObject.put("Enabled", "null");
						} else {
							appJsonObject.put("Enabled", mbsc.getAttribute(objectName, "Enabled").toString());
						}
						if (mbsc.getAttribute(objectName, "Location") == null) {
							appJsonObject.put("Location", "null");
						} else {
							appJsonObject.put("Location", mbsc.getAttribute(objectName, "Location").toString());
						}
						if (mbsc.getAttribute(objectName, "ObjectType") == null) {
							appJsonObject.put("ObjectType", "null");
						} else {
							appJsonObject.put("ObjectType", mbsc.getAttribute(objectName, "ObjectType").toString());
						}
						// The Property attribute is cast to an array of ObjectNames. It is handed,
						// with the connection and the new array, to HTTPUtils.getPropertoryJson,
						// and the array is then stored under Property.
						ObjectName[] propertiesObjectName = (ObjectName[]) mbsc.getAttribute(objectName, "Property");
						JSONArray propetryjsonArray = new JSONArray();
						HTTPUtils.getPropertoryJson(mbsc,propertiesObjectName,propetryjsonArray);
						appJsonObject.put("Property", propetryjsonArray);
						jsonDataArray.add(appJsonObject);
						// Stopping at the first match means that when names repeat, only the
						// earlier child in Children order is reported.
						break;
					}
				}
			}
		}
		// "data" is set on every path, so a missing or unmatched appName still returns an envelope
		// with an empty array.
		jsonObject.put("data", jsonDataArray);	
		return jsonObject.toJSONString();
	}

}
