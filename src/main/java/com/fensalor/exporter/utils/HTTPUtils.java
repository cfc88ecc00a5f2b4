/*
 * Builds JSON objects for an HTTP response layer from JMX data. getJsonObject wraps a result map
 * in a response envelope. getPropertoryJson reads the Name, Description and Value attributes of
 * each given MBean into an array the caller supplies. getApplicationName lists application names
 * from the server's ApplicationRef attribute, using a connection it obtains from ClientUtils. All
 * three methods are static and share no state.
 */
package com.fensalor.exporter.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class HTTPUtils {

  public static JSONObject getJsonObject(Map<String, Object> retMap){
    // Backing the object with a LinkedHashMap keeps keys in insertion order, so the serialized
    // JSON lists name, success and message in the order they are put.
    JSONObject retJsonObject = new JSONObject(new LinkedHashMap());
    //异常返回值处理
    if(retMap.containsKey("errorMessage")){
      retJsonObject.put("name","不存在的请求地址!");
      retJsonObject.put("success",false);
      retJsonObject.put("message",retMap.get("errorMessage").toString());
      // When the error value is a String, errorinfo is null; any other value is cast to
      // IllegalArgumentException and its printed stack trace becomes errorinfo.
      if(retMap.get("errorMessage") instanceof String){
        retJsonObject.put("errorinfo",null);
      }else{
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ((IllegalArgumentException)retMap.get("errorMessage")).printStackTrace(pw);
        retJsonObject.put("errorinfo",sw.toString());
      }
      retJsonObject.put("data",null);
    }else {
      //正常返回值处理
      retJsonObject.put("name",retMap.get("requestAPI"));
      retJsonObject.put("success",true);
      // The success envelope stores the literal string "null" rather than JSON null, and it puts
      // no data key.
      retJsonObject.put("message","null");
      retJsonObject.put("errorMessage","null");
    }
    return retJsonObject;
  }
  public static void getPropertoryJson(MBeanServerConnection mbsc, ObjectName[] propertiesObjectName, JSONArray propertiesJsonArray)
      throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
    for (ObjectName propertyObjectName : propertiesObjectName) {
      JSONObject propertyJsonObject=new JSONObject(new LinkedHashMap());
      // Each attribute is fetched twice, once for the null check and once for its value, and a
      // null attribute is written as the string "null". Entries are appended, so anything already
      // in the passed array is kept.
      if (mbsc.getAttribute(propertyObjectName, "Name") == null) {
        propertyJsonObject.put("Name", "null");
      } else {
        propertyJsonObject.put("Name", mbsc.getAttribute(propertyObjectName, "Name").toString());
      }
      if (mbsc.getAttribute(propertyObjectName, "Description") == null) {
        propertyJsonObject.put("Description", "null");
      } else {
        propertyJsonObject.put("Description", mbsc.getAttribute(propertyObjectName, "Description").toString());
      }
      if (mbsc.getAttribute(propertyObjectName, "Value") == null) {
        propertyJsonObject.put("Value", "null");
      } else {
        propertyJsonObject.put("Value", mbsc.getAttribute(propertyObjectName, "Value").toString());
      }
      propertiesJsonArray.add(propertyJsonObject);
    }
  }
  /**
   * 获取所有应用的应用名称
   *
   * 输入：无
   * 输出：应用名列表
   */
  public static List<String > getApplicationName()throws Exception{

    List<String> list = new LinkedList<>();
    MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
    //获取application所有信息
    ObjectName[] applications =
        (ObjectName[]) mbsc.getAttribute(new ObjectName("amx:pp=/domain/servers,type=server,name=server"), "ApplicationRef");
    // The greedy group captures everything after the first "name=", so "type=x,name=app1" yields
    // "app1"; an ObjectName with no match is skipped.
    String applicationPattern = "name=(.*)";
    Pattern pattern = Pattern.compile(applicationPattern);
    for (ObjectName application: applications) {
      Matcher matcher = pattern.matcher(application.toString());
      if(matcher.find()){
        list.add(matcher.group(1));
      }
    }
    return list;
  }
}
