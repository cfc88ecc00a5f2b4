/*
 * Reads one virtual server config bean over JMX, building its ObjectName from the webServerName
 * parameter. It fills an ordered object with the requested scalar attributes and, if asked, a
 * Property array.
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
 * Reports the server-config virtual server named by webServerName as one object in data, holding
 * only the attrName entries asked for.
 */
@Service

public class HTTPWebServerDetail implements HTTPService{
    @Override
    public String getJsonData(Map<String,Object> paramMap) throws Exception{
        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
        JSONArray jsonDataArray = new JSONArray();
        String[] attrName = new String[1];
        if (paramMap.get("attrName")!=null){
            attrName = ((String)paramMap.get("attrName")).split(",");
        }
        List<String> attrNameList= Arrays.asList(attrName);
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        // webServerName is appended unquoted: if it is absent the name key becomes the text null,
        // and a value containing a comma, colon or equals sign can make the ObjectName malformed,
        // which throws.
        ObjectName virtualServerObjectName = new ObjectName(
                "amx:pp=/domain/configs/config[server-config]/http-service,type=virtual-server,name=" + paramMap.get("webServerName"));
        JSONObject virtualServerJsonObject = new JSONObject(new LinkedHashMap());
        // Keys follow this array's order, not the request's: attrName "State,Id" gives Id then
        // State, and names outside it other than Property are ignored.
        for (String name : new String[]{"Id", "Hosts", "HttpListeners", "DefaultWebModule", "State"}) {
            if (attrNameList.contains(name)) {
                // A null attribute value throws at toString, and nothing here catches it.
                virtualServerJsonObject.put(name, mbsc.getAttribute(virtualServerObjectName, name).toString());
            }
        }
        // Property holds child ObjectNames rather than a scalar, so it is expanded into an array
        // by HTTPUtils.getPropertoryJson.
        if (attrNameList.contains("Property")) {
            ObjectName[] propertiesObjectName = (ObjectName[]) mbsc.getAttribute(virtualServerObjectName, "Property");
            JSONArray propetryjsonArray = new JSONArray();
            HTTPUtils.getPropertoryJson(mbsc, propertiesObjectName, propetryjsonArray);
            virtualServerJsonObject.put("Property", propetryjsonArray);
        }
        jsonDataArray.add(virtualServerJsonObject);
        jsonObject.put("data", jsonDataArray);
        return jsonObject.toJSONString();
    }
}
