/*
 * Builds one JSON object of domain-level server facts and returns it as the single element of
 * data. It reads the domain-root MBean over JMX for each key named in the comma-separated
 * attrName. Two keys, address and serverInfo, are filled without any JMX read.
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
 *	@class name:HTTPFensalorServiceDetail
 *  @function:用于得到当前服务器的静态监控信息
 */
@Service
public class HTTPFensalorServiceDetail implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		// The default one-element array holds only null, so with no attrName no key matches and
		// data holds one empty object.
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		
		if(paramMap.get("attrName")!=null)
		attrName=((String) paramMap.get("attrName")).split(",");
		if(paramMap.get("operatorName")!=null)
		operatorName=((String) paramMap.get("operatorName")).split(",");
		if(paramMap.get("pathValue")!=null)
		pathValue=((String) paramMap.get("pathValue")).split(",");
		
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		
		// Every JMX read below targets this one domain-root name.
		ObjectName domainObjn = new ObjectName("amx:pp=,type=domain-root");
		List<String> attrNameList=Arrays.asList(attrName);
		
		JSONObject fensalorDomainJson=new JSONObject(new LinkedHashMap());
		if(attrNameList.contains("address"))
		{
			// The host text comes from ClientUtils.getInstance(), not from an MBean attribute.
			fensalorDomainJson.put("address", ClientUtils.getInstance().getHost());
		}
		if(attrNameList.contains("serverInfo"))
		{
			// This is a fixed literal, the same on every call, and no server is contacted for it.
			fensalorDomainJson.put("serverInfo", "AAS-v10");
		}
		if(attrNameList.contains("ApplicationServerFullVersion"))
		{
			fensalorDomainJson.put("ApplicationServerFullVersion", mbsc
					.getAttribute(domainObjn, "ApplicationServerFullVersion").toString());
		}
		if(attrNameList.contains("DebugPort"))
		{
			// Each value is stored as its toString text, so numbers arrive as strings in the JSON.
			fensalorDomainJson.put("DebugPort", mbsc.getAttribute(domainObjn, "DebugPort").toString());
		}
		if(attrNameList.contains("UptimeMillis"))
		{
			// UptimeMillis is cast to an object array, and only its first element is reported.
			Object[] uptimeMillis = (Object[]) mbsc.getAttribute(domainObjn, "UptimeMillis");
			fensalorDomainJson.put("UptimeMillis", uptimeMillis[0].toString());
		}
		if(attrNameList.contains("DomainDir"))
		{
			fensalorDomainJson.put("DomainDir", mbsc.getAttribute(domainObjn, "DomainDir").toString());
		}
		if(attrNameList.contains("InstanceRoot"))
		{
			fensalorDomainJson.put("InstanceRoot", mbsc.getAttribute(domainObjn, "InstanceRoot").toString());
		}
		if(attrNameList.contains("AppserverDomainName"))
		{
			fensalorDomainJson.put("AppserverDomainName", mbsc.getAttribute(domainObjn, "AppserverDomainName").toString());
		}
		if(attrNameList.contains("InstallDir"))
		{
			fensalorDomainJson.put("InstallDir", mbsc.getAttribute(domainObjn, "InstallDir").toString());
		}
		if(attrNameList.contains("ConfigDir"))
		{
			fensalorDomainJson.put("ConfigDir", mbsc.getAttribute(domainObjn, "ConfigDir").toString());
		}
		// The object is added even when empty, so data always has exactly one element.
		jsonDataArray.add(fensalorDomainJson);
		// Replaces any data key in the base object built by HTTPUtils.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
