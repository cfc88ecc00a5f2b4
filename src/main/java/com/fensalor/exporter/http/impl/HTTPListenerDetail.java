/*
 * Lists the network listeners of the server-config network configuration through AMX MBeans,
 * building one insertion-ordered JSON object per listener. Each object holds only the attributes
 * named in the comma-separated attrName parameter. Scalar attributes are each read with a separate
 * getAttribute call and stored as toString text. Property is expanded into an array by
 * HTTPUtils.getPropertoryJson. The objects form the data array of the envelope from
 * HTTPUtils.getJsonObject, which is returned as a JSON string.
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
 * Spring bean with no fields, so each request reads fresh values over the connection.
 */
@Service
public class HTTPListenerDetail implements HTTPService {
    public String getJsonData(Map<String, Object> paramMap) throws Exception {

        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);

        //该json数组用于存放data值
        JSONArray jsonDataArray = new JSONArray();


        // An unset parameter leaves a one-element array holding null, so no attribute check
        // matches, and each listener still gets an empty object.
        String[] attrName = new String[1];
        String[] operatorName = new String[1];
        String[] pathValue = new String[1];

        if (paramMap.get("attrName")!=null){
            attrName = ((String)paramMap.get("attrName")).split(",");
        }
        if (paramMap.get("operatorName")!=null){
            operatorName = ((String)paramMap.get("operatorName")).split(",");
        }
        if (paramMap.get("pathValue")!=null){
            pathValue = ((String)paramMap.get("pathValue")).split(",");
        }

        List<String> attrNameList= Arrays.asList(attrName);
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        // The AMX path is fixed, so only listeners of the server-config configuration are read.
        ObjectName  networkListenerObjectName = new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config,type=network-listeners");
        ObjectName[] listenersObjectName = (ObjectName[])mbsc.getAttribute(networkListenerObjectName,"NetworkListener");
        // With no listeners, the data array stays empty but is still put into the envelope.
        if (listenersObjectName.length>0){
            for(ObjectName listenerObjectName:listenersObjectName){
                //NetworkListener
                JSONObject listenerJsonObject = new JSONObject(new LinkedHashMap());

                if(attrNameList.contains("Name")){
                    // Each matched name costs its own remote round trip, so asking for all ten
                    // scalar attributes means ten reads per listener.
                    listenerJsonObject.put("Name",mbsc.getAttribute(listenerObjectName,"Name").toString());
                }
                if(attrNameList.contains("Address")){
                    listenerJsonObject.put("Address",mbsc.getAttribute(listenerObjectName,"Address").toString());
                }
                if(attrNameList.contains("Enabled")){
                    listenerJsonObject.put("Enabled",mbsc.getAttribute(listenerObjectName,"Enabled").toString());
                }
                if(attrNameList.contains("JkConfigurationFile")){
                    listenerJsonObject.put("JkConfigurationFile",mbsc.getAttribute(listenerObjectName,"JkConfigurationFile").toString());
                }
                if(attrNameList.contains("JkEnabled")){
                    listenerJsonObject.put("JkEnabled",mbsc.getAttribute(listenerObjectName,"JkEnabled").toString());
                }
                if(attrNameList.contains("Port")){
                    listenerJsonObject.put("Port",mbsc.getAttribute(listenerObjectName,"Port").toString());
                }
                if(attrNameList.contains("Protocol")){
                    listenerJsonObject.put("Protocol",mbsc.getAttribute(listenerObjectName,"Protocol").toString());
                }
                if(attrNameList.contains("ThreadPool")){
                    listenerJsonObject.put("ThreadPool",mbsc.getAttribute(listenerObjectName,"ThreadPool").toString());
                }
                if(attrNameList.contains("Transport")){
                    listenerJsonObject.put("Transport",mbsc.getAttribute(listenerObjectName,"Transport").toString());
                }
                if(attrNameList.contains("Type")){
                    listenerJsonObject.put("Type",mbsc.getAttribute(listenerObjectName,"Type").toString());
                }
                if(attrNameList.contains("Property")){
                    // Property holds the ObjectNames of child property MBeans. The helper is
                    // handed an empty array, which is stored under Property afterwards.
                    ObjectName[] propertiesObjectName= (ObjectName[]) mbsc.getAttribute(listenerObjectName, "Property");
                    JSONArray propetryjsonArray = new JSONArray();
                    HTTPUtils.getPropertoryJson(mbsc,propertiesObjectName,propetryjsonArray);
                    listenerJsonObject.put("Property",propetryjsonArray);
                }
                // Objects follow the order of the NetworkListener attribute array, and one is
                // added per listener even when it is empty.
                jsonDataArray.add(listenerJsonObject);
            }
        }


        jsonObject.put("data",jsonDataArray);



        return jsonObject.toJSONString();
    }
}
