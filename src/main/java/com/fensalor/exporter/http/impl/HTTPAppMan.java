/*
 * Lists the applications referenced by the server configuration over JMX when operatorName
 * includes getApplications, giving each one's name, ref, virtual servers and enabled settings.
 * data then holds one object whose getApplications key carries the per-application array;
 * otherwise data is empty.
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
 *	@class name:HTTPAppMan
 *  @function:用于得到当前应用的应用管理器相关监控
 */
@Service
public class HTTPAppMan implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		
		if(paramMap.get("attrName")!=null)
		attrName=((String) paramMap.get("attrName")).split(",");
		if(paramMap.get("operatorName")!=null)
		operatorName=((String) paramMap.get("operatorName")).split(",");
		if(paramMap.get("pathValue")!=null)
		pathValue=((String) paramMap.get("pathValue")).split(",");
		
		// With no operatorName the list holds only null, so the branch below is skipped.
		List<String> operatorNameList=Arrays.asList(operatorName);
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		if(operatorNameList.contains("getApplications"))
		{
			JSONObject getApplicationsJsonObject=new JSONObject(new LinkedHashMap());
			// The ApplicationRef attribute is cast to an ObjectName array, and each element is
			// then queried for its own attributes.
			ObjectName[] applications = (ObjectName[]) mbsc.getAttribute(
					new ObjectName("amx:pp=/domain/servers,type=server,name=server"), "ApplicationRef");
			JSONArray jsonArray=new JSONArray();
			// With zero references the loop is skipped and getApplications maps to an empty array.
			if(applications.length>0)
			{
				for(ObjectName applicationObjectName:applications)
				{
					JSONObject applicationJsonObject=new JSONObject(new LinkedHashMap());
					// Each value is stored as its toString text; the six keys come out in this
					// order because of the LinkedHashMap.
					applicationJsonObject.put("Name", mbsc.getAttribute(applicationObjectName, "Name").toString());
					applicationJsonObject.put("Ref", mbsc.getAttribute(applicationObjectName, "Ref").toString());
					applicationJsonObject.put("VirtualServers", mbsc.getAttribute(applicationObjectName, "VirtualServers").toString());
					applicationJsonObject.put("LbEnabled", mbsc.getAttribute(applicationObjectName, "LbEnabled").toString());
					applicationJsonObject.put("Enabled", mbsc.getAttribute(applicationObjectName, "Enabled").toString());
					applicationJsonObject.put("DisableTimeoutInMinutes", mbsc.getAttribute(applicationObjectName, "DisableTimeoutInMinutes").toString());
					jsonArray.add(applicationJsonObject);
				}
			}
			// Wrapping in one object makes data an array of one element, e.g.
			// [{getApplications:[...]}].
			getApplicationsJsonObject.put("getApplications", jsonArray);
			jsonDataArray.add(getApplicationsJsonObject);
		}
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
