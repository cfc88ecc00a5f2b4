/*
 * Builds a JSON listing of every thread pool configured under server-config, read over a JMX
 * connection. The base object comes from HTTPUtils.getJsonObject(paramMap). The ThreadPool
 * attribute of the thread-pools config bean yields the pools' ObjectNames. Each pool adds one
 * ordered object to the data array, holding six scalar attributes and a Property array.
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

@Service
public class HTTPThreadPool implements HTTPService{
    /**
     * No read is guarded, so any JMX failure, or a null attribute value reaching toString,
     * propagates out of the method and no JSON is returned.
     */
    @Override
    public String getJsonData(Map<String,Object> paramMap) throws Exception {
        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
        JSONArray jsonDataArray = new JSONArray();
        String[] attrName =new String[1];
        String[] operatorName=new String[1];
        String[] pathValue=new String[1];
        String appName=null;
        if(paramMap.get("attrName") != null){
            attrName=((String) paramMap.get("attrName")).split(",");
        }
        if(paramMap.get("operatorName") != null){
            operatorName=((String) paramMap.get("operatorName")).split(",");
        }
        if(paramMap.get("pathValue") != null){
            pathValue=((String) paramMap.get("pathValue")).split(",");
        }
        if(paramMap.get("appName") != null){
            appName=((String) paramMap.get("appName"));
        }

        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        List<String> attrNameList = Arrays.asList(attrName);

        // The ThreadPool attribute holds an array of child ObjectNames, one per configured pool;
        // with no pools the loop is skipped and data ends up as an empty array.
        ObjectName[] threaPoolsObjectName = (ObjectName[]) mbsc.getAttribute
                (new ObjectName("amx:pp=/domain/configs/config[server-config],type=thread-pools"),"ThreadPool");

        for(ObjectName threadPoolObjectName:threaPoolsObjectName){
            // Backing the object with a LinkedHashMap keeps keys in insertion order, so each pool
            // serializes as Name, Classname, the timeout and sizes, then Property.
            JSONObject threadPoolJsonObject = new JSONObject(new LinkedHashMap<>());
            threadPoolJsonObject.put("Name",mbsc.getAttribute(threadPoolObjectName,"Name").toString());
            threadPoolJsonObject.put("Classname",mbsc.getAttribute(threadPoolObjectName,"Classname").toString());
            threadPoolJsonObject.put("IdleThreadTimeoutSeconds",mbsc.getAttribute(threadPoolObjectName,"IdleThreadTimeoutSeconds").toString());
            threadPoolJsonObject.put("MaxQueueSize",mbsc.getAttribute(threadPoolObjectName,"MaxQueueSize").toString());
            threadPoolJsonObject.put("MaxThreadPoolSize",mbsc.getAttribute(threadPoolObjectName,"MaxThreadPoolSize").toString());
            threadPoolJsonObject.put("MinThreadPoolSize",mbsc.getAttribute(threadPoolObjectName,"MinThreadPoolSize").toString());
            // Property lists the pool's property child beans; the empty array is handed to
            // HTTPUtils.getPropertoryJson to fill before it is attached.
            ObjectName[] propertiesObjectName = (ObjectName[])mbsc.getAttribute(threadPoolObjectName,"Property");
            JSONArray propertiesJsonArray = new JSONArray();
            HTTPUtils.getPropertoryJson(mbsc, propertiesObjectName, propertiesJsonArray);
            threadPoolJsonObject.put("Property",propertiesJsonArray);
            jsonDataArray.add(threadPoolJsonObject);
        }
        jsonObject.put("data",jsonDataArray);
        return jsonObject.toJSONString();
    }
}
