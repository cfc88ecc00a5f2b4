/*
 * Builds a JSON reply listing the settings of every JDBC connection pool visible over the JMX
 * connection from ClientUtils. The request map supplies the envelope, via HTTPUtils.getJsonObject,
 * and a comma-separated attrName list. Only when that list contains datasource does getJsonData
 * query all pool MBeans. For each pool it reads a fixed set of attributes into an ordered object,
 * attaches the pool's properties through HTTPUtils.getPropertoryJson, and appends the result to
 * the data array. No state is kept between calls.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;

/**
 * HTTPJDBCConfig对象
 * <p>根据传入jdbc相关配置参数获取JSon串</p>
 *
 */
@Service
public class HTTPJDBCConfig implements HTTPService{

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		// The envelope is derived from the request map by HTTPUtils; only the data key is set
		// here, after all pools have been read.
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		//解构返回会被赋值
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];

		// Values are split on commas with no trimming, so "Name, datasource" yields " datasource",
		// which will not match below; with the parameter absent the array keeps one null slot and
		// contains(...) finds nothing.
		if (paramMap.get("attrName") != null) {
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String) paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		// Arrays.asList wraps the array and contains uses equals, so matching is exact and
		// case-sensitive.
		List<String> attrNameList = Arrays.asList(attrName);
		// The connection is fetched before the check, so it is obtained even when no pool will be
		// read.
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		// Only the token datasource enables the dump: attrName "Name,datasource" passes,
		// "DataSource" does not, and in that case data stays an empty array.
		if(attrNameList.contains("datasource")) {
			// The name=* wildcard makes this a pattern, so queryNames returns every
			// jdbc-connection-pool MBean under the resources path; the null query adds no further
			// filter.
			ObjectName JDBCPoolObjName = new ObjectName("amx:pp=/domain/resources,type=jdbc-connection-pool,name=*");
			Set<ObjectName> dataSourceObjs = mbsc.queryNames(JDBCPoolObjName, null);
			Iterator itmom = dataSourceObjs.iterator();
			while(itmom.hasNext()) {
				// LinkedHashMap backing keeps keys in insertion order, so the JSON lists
				// attributes in the sequence written below; the outer object only wraps the pool
				// under the single key datasource.
				JSONObject dataSourceJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
				JSONObject JDBCJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
				ObjectName Objmom =(ObjectName)itmom.next();
				// Unguarded attributes call toString() directly; a null value raises
				// NullPointerException, which leaves getJsonData and fails the whole reply, not
				// just this pool.
				JDBCJsonObject.put("Name",mbsc.getAttribute(Objmom, "Name").toString());
				JDBCJsonObject.put("AllowNonComponentCallers",mbsc.getAttribute(Objmom, "AllowNonComponentCallers").toString());
				JDBCJsonObject.put("AssociateWithThread",mbsc.getAttribute(Objmom, "AssociateWithThread").toString());
				JDBCJsonObject.put("ConnectionCreationRetryAttempts",mbsc.getAttribute(Objmom, "ConnectionCreationRetryAttempts").toString());
				JDBCJsonObject.put("ConnectionCreationRetryIntervalInSeconds",mbsc.getAttribute(Objmom, "ConnectionCreationRetryIntervalInSeconds").toString());
				JDBCJsonObject.put("ConnectionLeakReclaim",mbsc.getAttribute(Objmom, "ConnectionLeakReclaim").toString());
				JDBCJsonObject.put("ConnectionLeakTimeoutInSeconds",mbsc.getAttribute(Objmom, "ConnectionLeakTimeoutInSeconds").toString());
				JDBCJsonObject.put("ConnectionValidationMethod",mbsc.getAttribute(Objmom, "ConnectionValidationMethod").toString());
				// DatasourceClassname is guarded by catching the NullPointerException from
				// toString(), storing the text "null" in its place.
				try {
					JDBCJsonObject.put("DatasourceClassname",mbsc.getAttribute(Objmom, "DatasourceClassname").toString());
				}catch(NullPointerException e) {
					JDBCJsonObject.put("DatasourceClassname","null");
				}
				JDBCJsonObject.put("DeploymentOrder",mbsc.getAttribute(Objmom, "DeploymentOrder").toString());
				// Nullable attributes are fetched once for the test and again for the value; a
				// null is written as the string "null", so consumers see a string rather than a
				// JSON null.
				if(mbsc.getAttribute(Objmom, "Description")==null){
					JDBCJsonObject.put("Description","null");
				}else {
					JDBCJsonObject.put("Description",mbsc.getAttribute(Objmom, "Description").toString());
				}
				if(mbsc.getAttribute(Objmom, "DriverClassname")==null){
					JDBCJsonObject.put("DriverClassname","null");
				}else {
					JDBCJsonObject.put("DriverClassname",mbsc.getAttribute(Objmom, "DriverClassname").toString());
				}
				JDBCJsonObject.put("FailAllConnections",mbsc.getAttribute(Objmom, "FailAllConnections").toString());
				JDBCJsonObject.put("IdleTimeoutInSeconds",mbsc.getAttribute(Objmom, "IdleTimeoutInSeconds").toString());
				if(mbsc.getAttribute(Objmom, "InitSql")==null){
					JDBCJsonObject.put("InitSql","null");
				}else {
					JDBCJsonObject.put("InitSql",mbsc.getAttribute(Objmom, "InitSql").toString());
				}
				JDBCJsonObject.put("IsConnectionValidationRequired",mbsc.getAttribute(Objmom, "IsConnectionValidationRequired").toString());
				JDBCJsonObject.put("IsIsolationLevelGuaranteed",mbsc.getAttribute(Objmom, "IsIsolationLevelGuaranteed").toString());
				JDBCJsonObject.put("LazyConnectionAssociation",mbsc.getAttribute(Objmom, "LazyConnectionAssociation").toString());
				JDBCJsonObject.put("LazyConnectionEnlistment",mbsc.getAttribute(Objmom, "LazyConnectionEnlistment").toString());
				JDBCJsonObject.put("MatchConnections",mbsc.getAttribute(Objmom, "MatchConnections").toString());
				JDBCJsonObject.put("MaxConnectionUsageCount",mbsc.getAttribute(Objmom, "MaxConnectionUsageCount").toString());
				JDBCJsonObject.put("MaxPoolSize",mbsc.getAttribute(Objmom, "MaxPoolSize").toString());
				JDBCJsonObject.put("MaxWaitTimeInMillis",mbsc.getAttribute(Objmom, "MaxWaitTimeInMillis").toString());
				JDBCJsonObject.put("NonTransactionalConnections",mbsc.getAttribute(Objmom, "NonTransactionalConnections").toString());
				JDBCJsonObject.put("ObjectType",mbsc.getAttribute(Objmom, "ObjectType").toString());
				JDBCJsonObject.put("Ping",mbsc.getAttribute(Objmom, "Ping").toString());
				JDBCJsonObject.put("PoolResizeQuantity",mbsc.getAttribute(Objmom, "PoolResizeQuantity").toString());
				JDBCJsonObject.put("ResType",mbsc.getAttribute(Objmom, "ResType").toString());
				JDBCJsonObject.put("SecretLevel",mbsc.getAttribute(Objmom, "SecretLevel").toString());
				if(mbsc.getAttribute(Objmom, "SqlTraceListeners")==null){
					JDBCJsonObject.put("SqlTraceListeners","null");
				}else {
					JDBCJsonObject.put("SqlTraceListeners",mbsc.getAttribute(Objmom, "SqlTraceListeners").toString());
				}
				JDBCJsonObject.put("StatementCacheSize",mbsc.getAttribute(Objmom, "StatementCacheSize").toString());
				if(mbsc.getAttribute(Objmom, "StatementCacheType")==null){
					JDBCJsonObject.put("StatementCacheType","null");
				}else {
					JDBCJsonObject.put("StatementCacheType",mbsc.getAttribute(Objmom, "StatementCacheType").toString());
				}
				JDBCJsonObject.put("StatementLeakReclaim",mbsc.getAttribute(Objmom, "StatementLeakReclaim").toString());
				JDBCJsonObject.put("StatementLeakTimeoutInSeconds",mbsc.getAttribute(Objmom, "StatementLeakTimeoutInSeconds").toString());
				JDBCJsonObject.put("StatementTimeoutInSeconds",mbsc.getAttribute(Objmom, "StatementTimeoutInSeconds").toString());
				JDBCJsonObject.put("SteadyPoolSize",mbsc.getAttribute(Objmom, "SteadyPoolSize").toString());
				if(mbsc.getAttribute(Objmom, "TransactionIsolationLevel")==null){
					JDBCJsonObject.put("TransactionIsolationLevel","null");
				}else {
					JDBCJsonObject.put("TransactionIsolationLevel",mbsc.getAttribute(Objmom, "TransactionIsolationLevel").toString());
				}
				JDBCJsonObject.put("ValidateAtmostOncePeriodInSeconds",mbsc.getAttribute(Objmom, "ValidateAtmostOncePeriodInSeconds").toString());
				if(mbsc.getAttribute(Objmom, "ValidationClassname")==null){
					JDBCJsonObject.put("ValidationClassname","null");
				}else {
					JDBCJsonObject.put("ValidationClassname",mbsc.getAttribute(Objmom, "ValidationClassname").toString());
				}
				if(mbsc.getAttribute(Objmom, "ValidationTableName")==null){
					JDBCJsonObject.put("ValidationTableName","null");
				}else {
					JDBCJsonObject.put("ValidationTableName",mbsc.getAttribute(Objmom, "ValidationTableName").toString());
				}
				JDBCJsonObject.put("WrapJdbcObjects",mbsc.getAttribute(Objmom, "WrapJdbcObjects").toString());
				// Property is cast to an array of ObjectNames; any other runtime type raises
				// ClassCastException here.
				ObjectName[] propertiesObjectName = (ObjectName[]) mbsc.getAttribute(Objmom, "Property");
				JSONArray propetryjsonArray = new JSONArray();
				// The empty array and the connection go to HTTPUtils.getPropertoryJson, and this
				// same array instance is then stored under Property.
				HTTPUtils.getPropertoryJson(mbsc,propertiesObjectName,propetryjsonArray);
				JDBCJsonObject.put("Property",propetryjsonArray);
				dataSourceJsonObject.put("datasource", JDBCJsonObject);
				// One {"datasource": {...}} entry is added per pool, in the iteration order of the
				// set returned by queryNames.
				jsonDataArray.add(dataSourceJsonObject); 
			}
		}
		// With no pools found, or datasource not requested, data is an empty array.
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}
		
}
