/*
 * Reads JSP monitoring attributes over JMX for the one application whose monitor name matches
 * pathValue, and returns them as JSON. An attribute is fetched only when the comma-separated
 * attrName lists it, and the data array holds at most one object.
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.springframework.stereotype.Service;

/**
 *	@class name:HTTPAppJsp
 *  @function:用于得到当前应用的jsp相关监控
 */
@Service
public class HTTPAppJsp implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		// The default one-element array holds only null, so with no attrName every contains check
		// below fails and a matched application yields an empty object.
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String pathValue = null;
		if(paramMap.get("attrName")!=null)
		attrName=((String) paramMap.get("attrName")).split(",");
		if(paramMap.get("operatorName")!=null)
		operatorName=((String) paramMap.get("operatorName")).split(",");
		if(paramMap.get("pathValue")!=null)
		pathValue=(String)paramMap.get("pathValue");
		
		List<String> attrNameList=Arrays.asList(attrName);
		
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		// Without pathValue no query runs and data stays an empty array.
		if(pathValue!=null)
		{
			Set<ObjectName> appJspObjectNames = mbsc
					.queryNames(new ObjectName("amx:pp=/mon/server-mon[server],type=jsp-mon,name=*"), null);
			
			// Greedy group 1 takes the text between name= and the last /server; for a name holding
			// name=shop/server it is shop.
			Pattern pattern = Pattern.compile("name=(.*)/server");
			for (ObjectName objectName : appJspObjectNames) {

				Matcher matcher = pattern.matcher(objectName.toString());
				if (matcher.find() && pathValue.equals(matcher.group(1))) {
					// The LinkedHashMap keeps keys in the order the checks below add them.
					JSONObject appJspJsonObject=new JSONObject(new LinkedHashMap());
					if(attrNameList.contains("Name")) 
					{
						appJspJsonObject.put("Name", mbsc.getAttribute(objectName, "Name").toString());
					}
					if(attrNameList.contains("totaljspcount")) 
					{
						appJspJsonObject.put("totaljspcount", ((CompositeData) mbsc.getAttribute(objectName, "totaljspcount")).get("count").toString());
					}
					if(attrNameList.contains("jsperrorcount")) 
					{
						appJspJsonObject.put("jsperrorcount", ((CompositeData) mbsc.getAttribute(objectName, "jsperrorcount")).get("count").toString());
					}
					if(attrNameList.contains("jspreloadedcount")) 
					{
						appJspJsonObject.put("jspreloadedcount", ((CompositeData) mbsc.getAttribute(objectName, "jspreloadedcount")).get("count").toString());
					}
					if(attrNameList.contains("jspcount")) 
					{
						// Unlike the other counters, jspcount reads the current field of the
						// composite value, not count.
						appJspJsonObject.put("jspcount", ((CompositeData) mbsc.getAttribute(objectName, "jspcount")).get("current").toString());
					}
					jsonDataArray.add(appJspJsonObject);
					// The loop stops at the first match, so only one MBean is reported even if
					// more would match.
					break;
				}
			}
		}
		// put replaces any data key that the base object from HTTPUtils already held.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
