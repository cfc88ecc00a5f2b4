/*
 * Reads servlet monitoring attributes over JMX for the application whose servlet-monitor name
 * matches pathValue, and returns them as JSON under data. The comma-separated attrName selects the
 * attributes; an attribute that is not listed costs no JMX call.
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
 *	@class name:HTTPAppServlet
 *  @function:用于得到当前应用的servlet相关监控
 */
@Service
public class HTTPAppServlet implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		// With no attrName the list holds only null, so every contains check below is false.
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
		// Without pathValue no query runs and data is an empty array.
		if(pathValue!=null)
		{
			Set<ObjectName> appServletObjectNames = mbsc.queryNames(
					new ObjectName("amx:pp=/mon/server-mon[server],type=servlet-mon,name=*"), null);
			// Greedy group 1 spans from name= to the last /server, so name=shop/server yields shop
			// for an exact pathValue comparison.
			Pattern pattern = Pattern.compile("name=(.*)/server");
			for (ObjectName objectName : appServletObjectNames) {

				Matcher matcher = pattern.matcher(objectName.toString());
				if (matcher.find() && pathValue.equals(matcher.group(1))) {
					// The insertion-ordered map makes the JSON keys follow the order of the
					// checks.
					JSONObject appServletJsonObject=new JSONObject(new LinkedHashMap());
					if(attrNameList.contains("Name")) 
					{
						appServletJsonObject.put("Name", mbsc.getAttribute(objectName, "Name").toString());
					}
					if(attrNameList.contains("activeservletsloadedcount")) 
					{
						// activeservletsloadedcount takes the current field; the two totals below
						// take count.
						appServletJsonObject.put("activeservletsloadedcount", ((CompositeData) mbsc.getAttribute(objectName, "activeservletsloadedcount")).get("current").toString());
					}
					if(attrNameList.contains("totalservletsloadedcount")) 
					{
						appServletJsonObject.put("totalservletsloadedcount", ((CompositeData) mbsc.getAttribute(objectName, "totalservletsloadedcount")).get("count").toString());
					}
					if(attrNameList.contains("servletprocessingtimes")) 
					{
						appServletJsonObject.put("servletprocessingtimes", ((CompositeData) mbsc.getAttribute(objectName, "servletprocessingtimes")).get("count").toString());
					}
					jsonDataArray.add(appServletJsonObject);
					// Only the first match is kept, so data has at most one element.
					break;
				}
			}
		}
		// Overwrites any data key in the base object that HTTPUtils built.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
