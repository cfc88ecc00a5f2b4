/*
 * Builds a JSON reply with selected settings of one fixed JMS connector connection pool, read over
 * the JMX connection from ClientUtils. getJsonData splits the comma-separated attrName parameter
 * and walks a fixed series of checks. Each recognized name triggers a getAttribute call on that
 * pool's MBean and adds the value, as a string, to a single ordered object. That object becomes
 * the only element of the data array on the envelope made by HTTPUtils.getJsonObject from the
 * request map. No state is kept between calls.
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
 * HTTPJMSConnectionPool 获取对象
 * <p>根据传入jms Connection Pool 相关配置参数获取JSon串</p>
 *
 */
@Service
public class HTTPJMSConnectionPool implements HTTPService{

	//根据传入配置参数获取JSon串
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		// The envelope comes from the request map via HTTPUtils; only the data key is added to it
		// here.
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new  JSONArray();

		//解构返回会被赋值
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		String appName = null;

		// Split on commas without trimming; with attrName absent the array holds one null, nothing
		// below matches, and data becomes [{}], a single empty object.
		if(paramMap.get("attrName")!=null) {
			attrName = ((String)paramMap.get("attrName")).split(",");
		}
		if(paramMap.get("operatorName")!=null) {
			operatorName = ((String)paramMap.get("operatorName")).split(",");
		}
		if(paramMap.get("pathValue")!=null) {
			pathValue = ((String)paramMap.get("pathValue")).split(",");
		}
		if(paramMap.get("appName")!=null) {
			appName  = (String)paramMap.get("appName");
		}
		// Membership uses equals, so each name must match exactly, case included; requested names
		// that have no block below are silently ignored.
		List<String> attrNameList = Arrays.asList(attrName);
		// Every block below builds its own ObjectName for the same fixed pool and makes a separate
		// getAttribute call over this connection.
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		// Key order follows the order of the blocks below, not the request order: for attrName
		// "MaxPoolSize,Name", Name is written first, then MaxPoolSize.
		JSONObject jmsJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
		// If this pool MBean is not registered, getAttribute throws and the exception leaves
		// getJsonData, which declares throws Exception.
		if(attrNameList.contains("Name")) {
			jmsJsonObject.put("Name", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"Name").toString());
		}
		// Unguarded attributes call toString() directly, so a null value raises
		// NullPointerException and fails the whole reply.
		if(attrNameList.contains("AssociateWithThread")) {
			jmsJsonObject.put("AssociateWithThread", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"AssociateWithThread").toString());	
		}
		if(attrNameList.contains("ConnectionCreationRetryAttempts")) {
			jmsJsonObject.put("ConnectionCreationRetryAttempts", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ConnectionCreationRetryAttempts").toString());
		}
		if(attrNameList.contains("ConnectionCreationRetryIntervalInSeconds")) {
			jmsJsonObject.put("ConnectionCreationRetryIntervalInSeconds", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ConnectionCreationRetryIntervalInSeconds").toString());
		}
		if(attrNameList.contains("ConnectionDefinitionName")) {
			jmsJsonObject.put("ConnectionDefinitionName", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ConnectionDefinitionName").toString());
		}
		if(attrNameList.contains("ConnectionLeakReclaim")) {
			jmsJsonObject.put("ConnectionLeakReclaim", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ConnectionLeakReclaim").toString());
		}
		if(attrNameList.contains("ConnectionLeakTimeoutInSeconds")) {
			jmsJsonObject.put("ConnectionLeakTimeoutInSeconds", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ConnectionLeakTimeoutInSeconds").toString());
		}
		if(attrNameList.contains("DeploymentOrder")) {
			jmsJsonObject.put("DeploymentOrder", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"DeploymentOrder").toString());
		}
		// Description is fetched once for the null test and again for the value; null is stored as
		// the string "null", not as a JSON null.
		if(attrNameList.contains("Description")) {
			if(mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"Description") == null) {
				jmsJsonObject.put("Description", "null");
			}else {
				jmsJsonObject.put("Description", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
					"Description").toString());
			}
		}
		// Every value is stored as its toString text, so numbers and booleans reach the JSON as
		// strings; for example, a pool size of 32 becomes "32".
		if(attrNameList.contains("FailAllConnections")) {
			jmsJsonObject.put("FailAllConnections", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"FailAllConnections").toString());
		}
		if(attrNameList.contains("IdleTimeoutInSeconds")) {
			jmsJsonObject.put("IdleTimeoutInSeconds", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"IdleTimeoutInSeconds").toString());
		}
		if(attrNameList.contains("IsConnectionValidationRequired")) {
			jmsJsonObject.put("IsConnectionValidationRequired", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"IsConnectionValidationRequired").toString());
		}
		if(attrNameList.contains("LazyConnectionAssociation")) {
			jmsJsonObject.put("LazyConnectionAssociation", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"LazyConnectionAssociation").toString());
		}
		if(attrNameList.contains("LazyConnectionEnlistment")) {
			jmsJsonObject.put("LazyConnectionEnlistment", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"LazyConnectionEnlistment").toString());
		}
		if(attrNameList.contains("MatchConnections")) {
			jmsJsonObject.put("MatchConnections", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"MatchConnections").toString());
		}
		if(attrNameList.contains("MaxConnectionUsageCount")) {
			jmsJsonObject.put("MaxConnectionUsageCount", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"MaxConnectionUsageCount").toString());
		}
		if(attrNameList.contains("MaxPoolSize")) {
			jmsJsonObject.put("MaxPoolSize", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"MaxPoolSize").toString());
		}
		if(attrNameList.contains("MaxWaitTimeInMillis")) {
			jmsJsonObject.put("MaxWaitTimeInMillis", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"MaxWaitTimeInMillis").toString());
		}
		if(attrNameList.contains("ObjectType")) {
			jmsJsonObject.put("ObjectType", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ObjectType").toString());
		}
		if(attrNameList.contains("Ping")) {
			jmsJsonObject.put("Ping", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"Ping").toString());
		}
		if(attrNameList.contains("PoolResizeQuantity")) {
			jmsJsonObject.put("PoolResizeQuantity", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"PoolResizeQuantity").toString());
		}
		if(attrNameList.contains("Pooling")) {
			jmsJsonObject.put("Pooling", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"Pooling").toString());
		}
		if(attrNameList.contains("ResourceAdapterName")) {
			jmsJsonObject.put("ResourceAdapterName", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ResourceAdapterName").toString());
		}
		if(attrNameList.contains("SteadyPoolSize")) {
			jmsJsonObject.put("SteadyPoolSize", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"SteadyPoolSize").toString());
		}
		// TransactionSupport is the only other guarded attribute and uses the same two-call null
		// check as Description.
		if(attrNameList.contains("TransactionSupport")) {
			if(mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"TransactionSupport") == null) {
				jmsJsonObject.put("TransactionSupport", "null");
			}else {
				jmsJsonObject.put("TransactionSupport", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
					"TransactionSupport").toString());
			}
		}
		// This is the last recognized name; a new attribute needs its own block, and where the
		// block sits sets its position in the JSON.
		if(attrNameList.contains("ValidateAtmostOncePeriodInSeconds")) {
			jmsJsonObject.put("ValidateAtmostOncePeriodInSeconds", mbsc.getAttribute(new ObjectName("amx:pp=/domain/resources,type=connector-connection-pool,name=jms/__defaultConnectionFactory-Connection-Pool"), 
				"ValidateAtmostOncePeriodInSeconds").toString());
		}
		// Exactly one object is appended, even when it is empty, so data always holds one element.
		jsonDataArray.add(jmsJsonObject); 
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
}
