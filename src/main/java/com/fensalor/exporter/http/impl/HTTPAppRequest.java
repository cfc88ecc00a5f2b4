/*
 * Reads web request statistics over JMX for the single application whose request-monitor name
 * matches pathValue, and returns them as JSON under data. Only attributes named in the
 * comma-separated attrName are fetched, each from the count field of its composite value except
 * Name.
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
 *	@class name:HTTPAppRequest
 *  @function:用于获得当前应用请求相关监控
 */
@Service
public class HTTPAppRequest implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		// Without attrName the list holds only null, so a match adds an empty object.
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
		// An absent pathValue skips the query and leaves data as an empty array.
		if(pathValue!=null)
		{
			Set<ObjectName> appRequestObjectNames = mbsc.queryNames(
					new ObjectName("amx:pp=/mon/server-mon[server],type=web-request-mon,name=*"), null);
			// Group 1 is the greedy text from name= to the last /server; e.g. name=shop/server
			// gives shop, which is matched exactly against pathValue.
			Pattern pattern = Pattern.compile("name=(.*)/server");
			for (ObjectName objectName : appRequestObjectNames) {

				Matcher matcher = pattern.matcher(objectName.toString());
				// find must succeed before group(1) is read, otherwise group would throw
				// IllegalStateException.
				if (matcher.find() && pathValue.equals(matcher.group(1))) {
					JSONObject appRequestJsonObject=new JSONObject(new LinkedHashMap());
					if(attrNameList.contains("Name")) 
					{
						appRequestJsonObject.put("Name", mbsc.getAttribute(objectName, "Name").toString());
					}
					if(attrNameList.contains("requestcount")) 
					{
						appRequestJsonObject.put("requestcount", ((CompositeData) mbsc.getAttribute(objectName, "requestcount")).get("count").toString());
					}
					if(attrNameList.contains("errorcount")) 
					{
						appRequestJsonObject.put("errorcount", ((CompositeData) mbsc.getAttribute(objectName, "errorcount")).get("count").toString());
					}
					if(attrNameList.contains("processingtime")) 
					{
						// processingtime and maxtime are read from count like the counters, not
						// from another field.
						appRequestJsonObject.put("processingtime", ((CompositeData) mbsc.getAttribute(objectName, "processingtime")).get("count").toString());
					}
					if(attrNameList.contains("maxtime")) 
					{
						appRequestJsonObject.put("maxtime", ((CompositeData) mbsc.getAttribute(objectName, "maxtime")).get("count").toString());
					}

					jsonDataArray.add(appRequestJsonObject);
					// Only the first matching MBean is reported, and the set's iteration order
					// decides which one that is.
					break;
				}
			}
		}
		// Replaces any data key in the base object built from the parameters.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
