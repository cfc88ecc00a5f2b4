/*
 * Reports the ORB and IIOP listener settings from the server-config iiop-service MBean in the AMX
 * domain tree, using the remote connection ClientUtils supplies. Each section named in attrName
 * (ORB, IIOP) adds its own wrapper object to data in the order the code checks them, so "IIOP,ORB"
 * still yields the ORB object first. Sections are built by following ObjectName-valued attributes
 * to child MBeans and reading their attributes one call at a time. An exception from any read ends
 * the request.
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

@Service
public class HTTPEJBConfig implements HTTPService {

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// Unset parameters default to [null], which matches no section and leaves data empty.
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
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

		// 客户端代码
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();

		// ORB配置信息
		if (attrNameList.contains("ORB")) {
			JSONObject orbConfigJsonObject = new JSONObject();
			// The Orb attribute holds the ObjectName of a child MBean, which the next three reads
			// target.
			ObjectName orbObjectName = (ObjectName) mbsc.getAttribute(
					new ObjectName("amx:pp=/domain/configs/config[server-config],type=iiop-service"), "Orb");
			JSONObject orbJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			// The first two values are stored as strings, so a null attribute here throws;
			// MaxConnections keeps whatever type the server returns.
			orbJsonObject.put("UseThreadPoolIds", mbsc.getAttribute(orbObjectName, "UseThreadPoolIds").toString());
			orbJsonObject.put("MessageFragmentSize", mbsc.getAttribute(orbObjectName, "MessageFragmentSize")
					.toString());
			orbJsonObject.put("MaxConnections", mbsc.getAttribute(orbObjectName, "MaxConnections"));
			orbConfigJsonObject.put("ORB", orbJsonObject);
			jsonDataArray.add(orbConfigJsonObject);
		}

		// IIOP配置信息
		if (attrNameList.contains("IIOP")) {
			// IiopListener is an array of child ObjectNames; an empty array gives "IIOP": [] in
			// the output.
			ObjectName[] iiopObjectName = (ObjectName[]) mbsc.getAttribute(
					new ObjectName("amx:pp=/domain/configs/config[server-config],type=iiop-service"), "IiopListener");
			JSONObject iiopJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			JSONArray iiopJsonArray = new JSONArray();
			if (iiopObjectName.length > 0) {
				for (ObjectName objectName : iiopObjectName) {
					JSONObject iiopObjectJson = new JSONObject(new LinkedHashMap<String, Object>());
					iiopObjectJson.put("Name", mbsc.getAttribute(objectName, "Name").toString());
					iiopObjectJson.put("Id", mbsc.getAttribute(objectName, "Id").toString());
					iiopObjectJson.put("Address", mbsc.getAttribute(objectName, "Address").toString());
					iiopObjectJson.put("Port", mbsc.getAttribute(objectName, "Port").toString());
					iiopObjectJson.put("Enabled", mbsc.getAttribute(objectName, "Enabled").toString());
					iiopObjectJson.put("SecurityEnabled", mbsc.getAttribute(objectName, "SecurityEnabled").toString());
					iiopObjectJson.put("LazyInit", mbsc.getAttribute(objectName, "LazyInit").toString());
					// iiop的property

					ObjectName[] propertyObjectNames = (ObjectName[]) mbsc.getAttribute(objectName, "Property");
					// The Property attribute read just above is an array of property MBeans. Each
					// one is read for Name, Description and Value, and the values are stored as
					// the server returns them, without string conversion.
					JSONArray propertyJsonArray = new JSONArray();
					for (ObjectName propertyObjectName : propertyObjectNames) {
						JSONObject propertyJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
						propertyJsonObject.put("Name", mbsc.getAttribute(propertyObjectName, "Name"));
						propertyJsonObject.put("Description", mbsc.getAttribute(propertyObjectName, "Description"));
						propertyJsonObject.put("Value", mbsc.getAttribute(propertyObjectName, "Value"));
						propertyJsonArray.add(propertyJsonObject);
					}
					iiopObjectJson.put("Property", propertyJsonArray);
					iiopJsonArray.add(iiopObjectJson);
				}
			}

			// The IIOP key is written even when no listeners were found.
			iiopJsonObject.put("IIOP", iiopJsonArray);
			jsonDataArray.add(iiopJsonObject);
		}

		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
