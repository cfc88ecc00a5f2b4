/*
 * Reports transaction-service monitoring figures for the server as a single JSON object inside
 * data, holding only the attributes named in the comma-separated attrName parameter. The three
 * counters are CompositeData values whose count item is taken, while state takes the current item
 * instead. Each read is wrapped separately, so one failing attribute becomes the string null while
 * the others are still reported.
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
import javax.management.openmbean.CompositeData;

import org.springframework.stereotype.Service;

@Service
public class HTTPTransactionDetail implements HTTPService{
    @Override
    public String getJsonData(Map<String,Object> paramMap) throws Exception {
        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
        JSONArray jsonDataArray = new JSONArray();

        String[] attrName =new String[1];
        String[] operatorName=new String[1];
        String[] pathValue=new String[1];

        // Splitting gives exact, case-sensitive names: "Name,state" becomes ["Name", "state"],
        // while "Name, state" yields " state" with a leading space, which matches nothing below.
        if(paramMap.get("attrName") != null){
            attrName=((String) paramMap.get("attrName")).split(",");
        }
        if(paramMap.get("operatorName") != null){
            operatorName=((String) paramMap.get("operatorName")).split(",");
        }
        if(paramMap.get("pathValue") != null){
            pathValue=((String) paramMap.get("pathValue")).split(",");
        }

        // With attrName absent the list is [null], so no check below matches and data holds one
        // empty object.
        List<String> attrNameList = Arrays.asList(attrName);

        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        JSONObject transactionJsonObject = new JSONObject(new LinkedHashMap<>());
        // This is the monitoring bean under /mon, unlike the config beans read by the thread pool
        // and web container services.
        ObjectName transactionObjectName = new ObjectName
                ("amx:pp=/mon/server-mon[server],type=transaction-service-mon,name=transaction-service");

        if(attrNameList.contains("Name")){
            try {
                transactionJsonObject.put("Name", mbsc.getAttribute(transactionObjectName,"Name").toString());
            }catch (Exception e) {
                // Any exception, including a missing attribute or a null value reaching toString,
                // stores the quoted string null rather than a JSON null.
                transactionJsonObject.put("Name", "null");
            }
        }
        if(attrNameList.contains("activecount")){
            try {
                // A value that is not CompositeData, or one lacking a count item, throws inside
                // the try and is reported as the string null.
                transactionJsonObject.put("activecount", ((CompositeData)mbsc.getAttribute(transactionObjectName,"activecount")).get("count").toString());
            }catch (Exception e) {
                transactionJsonObject.put("activecount", "null");
            }
        }
        if(attrNameList.contains("rolledbackcount")){
            try {
                transactionJsonObject.put("rolledbackcount", ((CompositeData)mbsc.getAttribute(transactionObjectName,"rolledbackcount")).get("count").toString());
            }catch (Exception e) {
                transactionJsonObject.put("rolledbackcount", "null");
            }
        }
        if(attrNameList.contains("committedcount")){
            try {
                transactionJsonObject.put("committedcount", ((CompositeData)mbsc.getAttribute(transactionObjectName,"committedcount")).get("count").toString());
            }catch (Exception e) {
                transactionJsonObject.put("committedcount", "null");
            }
        }
        if(attrNameList.contains("state")){
            try {
                // State is read from the current item of its CompositeData, not from count.
                transactionJsonObject.put("state", ((CompositeData)mbsc.getAttribute(transactionObjectName,"state")).get("current").toString());
            }catch (Exception e) {
                transactionJsonObject.put("state", "null");
            }
        }
        // data always holds exactly one object, even when no attribute was requested.
        jsonDataArray.add(transactionJsonObject);
        jsonObject.put("data",jsonDataArray);
        return jsonObject.toJSONString();
    }
}
