/*
 * Reports web-container configuration from server-config in up to four sections: web container
 * properties, session properties, session manager settings and session store settings. A section
 * is read only when its key (web_container, session, manager, store) appears in attrName. Each
 * section is appended to data as its own single-key object in that fixed order, whatever order the
 * request used. Property children are converted into arrays by HTTPUtils.getPropertoryJson, and
 * scalar settings are read individually from the same config bean. Unguarded reads let JMX
 * failures propagate out of the method.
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
public class HTTPWebContainer implements HTTPService {
    @Override
    public String getJsonData(Map<String,Object> paramMap) throws Exception {
        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
        JSONArray jsonDataArray = new JSONArray();
        String[] attrName =new String[1];
        String[] operatorName=new String[1];
        String[] pathValue=new String[1];
        if(paramMap.get("attrName") != null){
            attrName=((String) paramMap.get("attrName")).split(",");
        }
        if(paramMap.get("operatorName") != null){
            operatorName=((String) paramMap.get("operatorName")).split(",");
        }
        if(paramMap.get("pathValue") != null){
            pathValue=((String) paramMap.get("pathValue")).split(",");
        }
        // When attrName is absent the list is [null], so no section key matches and data is an
        // empty array; names must match exactly, e.g. "session,store" yields only the session and
        // store sections.
        List<String> attrNameList = Arrays.asList(attrName);
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();

        if(attrNameList.contains("web_container")){
            JSONObject webContainerJsonObject = new JSONObject(new LinkedHashMap<>());
            // The web-container config bean's Property attribute is an array of child ObjectNames,
            // one per property.
            ObjectName[] webContainerPropeties = (ObjectName[])mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config],type=web-container"),"Property");

            JSONObject properties = new JSONObject(new LinkedHashMap<>());
            // An empty property list is reported as the string null rather than an empty array, so
            // the result reads {"web_container": {"Property": "null"}}.
            if(webContainerPropeties.length>0) {
                JSONArray webContainerJsonArray = new JSONArray();
                HTTPUtils.getPropertoryJson(mbsc, webContainerPropeties, webContainerJsonArray);
                properties.put("Property",webContainerJsonArray);
            }else{
                properties.put("Property","null");
            }
            webContainerJsonObject.put("web_container",properties);
            jsonDataArray.add(webContainerJsonObject);
        }

        // The session section reads the session-properties bean twice, once for its property list
        // and once for TimeoutInSeconds.
        if(attrNameList.contains("session")){
            JSONObject sessionJsonObject = new JSONObject(new LinkedHashMap<>());
            JSONObject sessionProperty = new JSONObject(new LinkedHashMap<>());
            ObjectName[] sessionPropeties = (ObjectName[])mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config," +
                            "type=session-properties"),"Property");
            // TimeoutInSeconds is put before Property, so it serializes first; a null value here
            // throws out of the method since nothing catches it.
            sessionProperty.put("TimeoutInSeconds", mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config," +
                            "type=session-properties"),"TimeoutInSeconds").toString());
            if(sessionPropeties.length > 0) {
                JSONArray sessionJsonArray = new JSONArray();
                HTTPUtils.getPropertoryJson(mbsc, sessionPropeties, sessionJsonArray);
                sessionProperty.put("Property",sessionJsonArray);
            }else{
                sessionProperty.put("Property","null");
            }

            sessionJsonObject.put("session",sessionProperty);
            jsonDataArray.add(sessionJsonObject);
        }
        // The manager section reads the session-manager manager-properties bean for four scalar
        // settings plus its property list.
        if(attrNameList.contains("manager")){
            JSONObject managerJsonObject = new JSONObject(new LinkedHashMap<>());
            JSONObject managerProperty = new JSONObject(new LinkedHashMap<>());
            ObjectName[] managerPropeties= (ObjectName[])mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                            "/session-manager,type=manager-properties"),"Property");


            // ReapIntervalInSeconds and MaxSessions are unguarded, so a null value or JMX failure
            // ends the whole request.
            managerProperty.put("ReapIntervalInSeconds",mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                            "/session-manager,type=manager-properties"),"ReapIntervalInSeconds").toString());

            managerProperty.put("MaxSessions",mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                            "/session-manager,type=manager-properties"),"MaxSessions").toString());
            // Only NullPointerException is caught: a null SessionFileName reaching toString
            // becomes the string null, while other JMX exceptions still propagate.
            try {
                managerProperty.put("SessionFileName", mbsc.getAttribute
                        (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                                "/session-manager,type=manager-properties"), "SessionFileName").toString());
            }catch(NullPointerException e){
                managerProperty.put("SessionFileName", "null");
            }
            try {
                managerProperty.put("SessionIdGeneratorClassname", mbsc.getAttribute
                        (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                                "/session-manager,type=manager-properties"), "SessionIdGeneratorClassname").toString());
            }catch(NullPointerException e){
                managerProperty.put("SessionIdGeneratorClassname", "null");
            }
            if(managerPropeties.length > 0) {
                JSONArray managerJsonArray = new JSONArray();
                HTTPUtils.getPropertoryJson(mbsc, managerPropeties, managerJsonArray);
                // Here the array goes under the key managerProperty, not the Property key used by
                // the web_container and session sections.
                managerProperty.put("managerProperty",managerJsonArray);
            }else{
                managerProperty.put("managerProperty","null");
            }

            managerJsonObject.put("manager",managerProperty);
            jsonDataArray.add(managerJsonObject);
        }
        // The store section uses the store-properties bean under the same session-manager path.
        if(attrNameList.contains("store")){
            JSONObject storeJsonObject = new JSONObject(new LinkedHashMap<>());
            JSONObject storeProperty = new JSONObject(new LinkedHashMap<>());
            ObjectName[] storePropeties= (ObjectName[])mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                            "/session-manager,type=store-properties"),"Property");

            // Directory is fetched once for the null test and again for its value, so each store
            // request makes two reads of it.
            if(mbsc.getAttribute
                    (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                            "/session-manager,type=store-properties"),"Directory") ==null) {
                // Storing a Java null means fastjson's default serialization omits the Directory
                // key entirely rather than writing the string null.
                storeProperty.put("Directory", null);
            }else{
                storeProperty.put("Directory", mbsc.getAttribute
                        (new ObjectName("amx:pp=/domain/configs/config[server-config]/web-container/session-config" +
                                "/session-manager,type=store-properties"), "Directory").toString());
            }
            // With no store properties nothing is put, so storeProperty is absent instead of
            // holding the string null as in the other sections; with Directory also null the block
            // serializes as {"store": {}}.
            if(storePropeties.length > 0) {
                JSONArray storeJsonArray = new JSONArray();
                HTTPUtils.getPropertoryJson(mbsc, storePropeties, storeJsonArray);
                storeProperty.put("storeProperty",storeJsonArray);
            }
            storeJsonObject.put("store",storeProperty);
            jsonDataArray.add(storeJsonObject);
        }
        jsonObject.put("data",jsonDataArray);
        return jsonObject.toJSONString();
    }
}
