/*
 * Reports JDBC connection pool statistics from an AMX monitoring tree on the remote server,
 * reached through the connection ClientUtils holds. When attrName includes jdbcConnectionPool,
 * every MBean matching the pool-monitor pattern is read. Each one becomes an ordered JSON object
 * holding its name and fourteen numeric statistics. The pool list is wrapped as
 * {"jdbcConnectionPool": [...]} inside data; without that name, data stays an empty array. Any
 * failure while reading a pool propagates out, so no partial response is returned.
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
import javax.management.openmbean.CompositeData;

import org.springframework.stereotype.Service;

@Service
public class HTTPDataSourceDetail implements HTTPService{
	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();
		
		// The defaults hold a single null element, which never equals "jdbcConnectionPool", so an
		// absent attrName gives data: [].
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		if(paramMap.get("attrName")!=null){
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if(paramMap.get("operatorName")!=null){
			operatorName =((String) paramMap.get("operatorName")).split(",");
		}
		if(paramMap.get("pathValue")!=null){
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		List<String> attrNameList = Arrays.asList(attrName);
		
		//客户端代码
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();

		if(attrNameList.contains("jdbcConnectionPool")){
			JSONObject jdbcJsonObject = new JSONObject(new LinkedHashMap<String,Object>());

			// The * in the name value makes this a pattern, so queryNames returns every pool
			// monitor under resources/. If none exist, the list is empty but the key is still
			// written.
			ObjectName JDBCPoolMomObjName = new ObjectName("amx:pp=/mon/server-mon[server],type=jdbc-connection-pool-mon,name=resources/*");
			Set<ObjectName> JDBCPoolMomObjs = mbsc.queryNames(JDBCPoolMomObjName, null);
			Iterator itmom = JDBCPoolMomObjs.iterator();
			JSONArray jdbcJsonArray = new JSONArray();
			while (itmom.hasNext()) {
				JSONObject dataSourcejb = new JSONObject(new LinkedHashMap<String,Object>());
				ObjectName Objmom = (ObjectName) itmom.next();
				// The pool name comes from the name key of the matched ObjectName itself, with no
				// extra remote call.
				dataSourcejb.put("Name", Objmom.getKeyProperty("name"));
				// Each statistic is a CompositeData attribute. The code takes its count item, or
				// its current item for free connections, used connections and request wait time,
				// and parses the item's string form as a double; for example, a count of 12
				// becomes 12.0. A missing item or non-numeric text throws and ends the whole
				// request.
				dataSourcejb.put("numConnCreated", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconncreated")).get("count").toString()));
				dataSourcejb.put("numConnFree", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnfree")).get("current").toString()));
				dataSourcejb.put("numConnReleased", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnreleased")).get("count").toString()));
				dataSourcejb.put("numPotentialConnLeak", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numpotentialconnleak")).get("count").toString()));
				dataSourcejb.put("numConnFailedValidation", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnfailedvalidation")).get("count").toString()));
				dataSourcejb.put("connRequestWaitTime", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "connrequestwaittime")).get("current").toString()));
				dataSourcejb.put("numConnAcquired", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnacquired")).get("count").toString()));
				dataSourcejb.put("numConnDestroyed",Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconndestroyed")).get("count").toString()));
				dataSourcejb.put("averageConnWaitTime",Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "averageconnwaittime")).get("count").toString()));
				dataSourcejb.put("numConnSuccessfullyMatched",Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnsuccessfullymatched")).get("count").toString()));
				dataSourcejb.put("numConnUsed", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnused")).get("current").toString()));
				dataSourcejb.put("numConnnotSuccessfullyMatched", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconnnotsuccessfullymatched")).get("count").toString()));
				dataSourcejb.put("waitQueueLength", Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "waitqueuelength")).get("count").toString()));
				dataSourcejb.put("numConnTimedOut",Double.parseDouble(((CompositeData) mbsc.getAttribute(Objmom, "numconntimedout")).get("count").toString()));
				// Every statistic costs its own getAttribute round trip, which makes fourteen per
				// pool.
				jdbcJsonArray.add(dataSourcejb);
			}
			jdbcJsonObject.put("jdbcConnectionPool", jdbcJsonArray);
			jsonDataArray.add(jdbcJsonObject);
		}

		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
