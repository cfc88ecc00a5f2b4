/*
 * Reads session monitoring counters over JMX for the application whose session-monitor name
 * matches pathValue, and returns them as JSON under data. The comma-separated attrName picks which
 * of the eight supported keys are read. For each requested key, the composite value is fetched and
 * one of its fields is turned to text. At most one object is added, built from the first matching
 * MBean.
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
 *	@class name:HTTPAppSession
 *  @function:用于得到当前应用的session相关监控
 */
@Service
public class HTTPAppSession implements HTTPService
{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception
	{
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		// With no attrName the list holds only null, so a match adds an empty object {}.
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
		// A missing pathValue skips the query, and data is then an empty array.
		if(pathValue!=null)
		{
			Set<ObjectName> appSessionObjectNames = mbsc.queryNames(
					new ObjectName("amx:pp=/mon/server-mon[server],type=session-mon,name=*"), null);
			// Greedy group 1 is everything between name= and the last /server: name=shop/server
			// gives shop, which is compared exactly with pathValue.
			Pattern pattern = Pattern.compile("name=(.*)/server");
			for (ObjectName objectName : appSessionObjectNames) {

				Matcher matcher = pattern.matcher(objectName.toString());
				if (matcher.find() && pathValue.equals(matcher.group(1))) {
					// The LinkedHashMap keeps the output keys in the order of the checks below.
					JSONObject appSessionJsonObject=new JSONObject(new LinkedHashMap());
					if(attrNameList.contains("Name")) 
					{
						appSessionJsonObject.put("Name", mbsc.getAttribute(objectName, "Name").toString());
					}
					if(attrNameList.contains("expiredsessionstotal")) 
					{
						// The totals read the count field of the composite value.
						appSessionJsonObject.put("expiredsessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "expiredsessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("passivatedsessionstotal")) 
					{
						appSessionJsonObject.put("passivatedsessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "passivatedsessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("activatedsessionstotal")) 
					{
						appSessionJsonObject.put("activatedsessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "activatedsessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("sessionstotal")) 
					{
						appSessionJsonObject.put("sessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "sessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("rejectedsessionstotal")) 
					{
						appSessionJsonObject.put("rejectedsessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "rejectedsessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("persistedsessionstotal")) 
					{
						appSessionJsonObject.put("persistedsessionstotal", ((CompositeData) mbsc.getAttribute(objectName, "persistedsessionstotal")).get("count").toString());
					}
					if(attrNameList.contains("activesessionscurrent")) 
					{
						// activesessionscurrent alone reads current instead of count.
						appSessionJsonObject.put("activesessionscurrent", ((CompositeData) mbsc.getAttribute(objectName, "activesessionscurrent")).get("current").toString());
					}
					jsonDataArray.add(appSessionJsonObject);
					// The loop ends after the first match, so later matches are ignored.
					break;
				}
			}
		}
		// Replaces any data key already present in the base object.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
