package com.fensalor.exporter.controller;

import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.impl.HTTPAppJsp;
import com.fensalor.exporter.http.impl.HTTPAppMan;
import com.fensalor.exporter.http.impl.HTTPAppRequest;
import com.fensalor.exporter.http.impl.HTTPAppServlet;
import com.fensalor.exporter.http.impl.HTTPAppSession;
import com.fensalor.exporter.http.impl.HTTPFensalorServiceDetail;
import com.fensalor.exporter.http.impl.HTTPClassLoadingDetail;
import com.fensalor.exporter.http.impl.HTTPCompilationDetail;
import com.fensalor.exporter.http.impl.HTTPDataSourceDetail;
import com.fensalor.exporter.http.impl.HTTPEJBConfig;
import com.fensalor.exporter.http.impl.HTTPEJBContainer;
import com.fensalor.exporter.http.impl.HTTPErrorMessage;
import com.fensalor.exporter.http.impl.HTTPJDBCConfig;
import com.fensalor.exporter.http.impl.HTTPJMSConnectionPool;
import com.fensalor.exporter.http.impl.HTTPJMSRes;
import com.fensalor.exporter.http.impl.HTTPJMSService;
import com.fensalor.exporter.http.impl.HTTPJVMGCDetail;
import com.fensalor.exporter.http.impl.HTTPJVMMemoryDetail;
import com.fensalor.exporter.http.impl.HTTPJVMMemoryPool;
import com.fensalor.exporter.http.impl.HTTPJVMThreadingDetail;
import com.fensalor.exporter.http.impl.HTTPListenerDetail;
import com.fensalor.exporter.http.impl.HTTPMonitorConfig;
import com.fensalor.exporter.http.impl.HTTPOperationDetail;
import com.fensalor.exporter.http.impl.HTTPOperationUsage;
import com.fensalor.exporter.http.impl.HTTPRunTimeDetail;
import com.fensalor.exporter.http.impl.HTTPSubAppDetail;
import com.fensalor.exporter.http.impl.HTTPThreadPool;
import com.fensalor.exporter.http.impl.HTTPTransactionDetail;
import com.fensalor.exporter.http.impl.HTTPWebContainer;
import com.fensalor.exporter.http.impl.HTTPWebServerDetail;
import com.fensalor.exporter.utils.HTTPEnum;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(method=RequestMethod.GET)
public class HTTPController {
    /**
     * Spring injects each handler bean below, and chooseAPI reaches one through a get* helper per
     * request. The beans are singletons shared by all requests, so any state they keep is shared
     * too.
     */
    @Autowired
    HTTPWebContainer httpWebContainer;
    @Autowired
    HTTPJDBCConfig httpjdbcConfig;
    @Autowired
    HTTPEJBContainer httpejbContainer;
    @Autowired
    HTTPEJBConfig httpejbConfig;
    @Autowired
    HTTPAppMan httpAppMan;
    @Autowired
    HTTPSubAppDetail httpSubAppDetail;
    @Autowired
    HTTPThreadPool httpThreadPool;
    @Autowired
    HTTPJMSConnectionPool httpjmsConnectionPool;
    @Autowired
    HTTPJMSRes httpjmsRes;
    @Autowired
    HTTPJVMMemoryDetail httpjvmMemoryDetail;
    @Autowired
    HTTPJVMMemoryPool httpjvmMemoryPool;
    @Autowired
    HTTPJVMGCDetail httpjvmgcDetail;
    @Autowired
    HTTPJVMThreadingDetail httpjvmThreadingDetail;
    @Autowired
    HTTPCompilationDetail httpCompilationDetail;
    @Autowired
    HTTPClassLoadingDetail httpClassLoadingDetail;
    @Autowired
    HTTPRunTimeDetail httpRunTimeDetail;
    @Autowired
    HTTPOperationDetail httpOperationDetail;
    @Autowired
    HTTPOperationUsage httpOperationUsage;
    @Autowired
    HTTPFensalorServiceDetail httpFensalorServiceDetail;
    @Autowired
    HTTPWebServerDetail httpWebServerDetail;
    @Autowired
    HTTPListenerDetail httpListenerDetail;
    @Autowired
    HTTPDataSourceDetail httpDataSourceDetail;
    @Autowired
    HTTPTransactionDetail httpTransactionDetail;
    @Autowired
    HTTPJMSService httpjmsService;
    @Autowired
    HTTPAppServlet httpAppServlet;
    @Autowired
    HTTPAppSession httpAppSession;
    @Autowired
    HTTPAppRequest httpAppRequest;
    @Autowired
    HTTPAppJsp httpAppJsp;
    /**
     * Answers both names that HTTPEnum does not know and constants that have no case in the
     * switch.
     */
    @Autowired
    HTTPErrorMessage httpErrorMessage;
    @Autowired
    HTTPMonitorConfig httpMonitorConfig;

    @GetMapping("/")
    public String indexMapper(){
        return "index";
    }

    /**
     * The five page routes below differ only in view name; each puts the result of
     * HTTPUtils.getApplicationName() into the model under "list" for the view to read.
     */
    @GetMapping("/application/subModules")
    public ModelAndView subModulesMapper() throws Exception{
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("application_subModules");
        modelAndView.addObject("list", HTTPUtils.getApplicationName());
        return modelAndView;
    }
    @GetMapping("/application/servlet")
    public ModelAndView servletMapper() throws Exception{
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("application_servlet");
        modelAndView.addObject("list", HTTPUtils.getApplicationName());
        return modelAndView;
    }
    @GetMapping("/application/session")
    public ModelAndView sessionMapper() throws Exception{
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("application_session");
        modelAndView.addObject("list", HTTPUtils.getApplicationName());
        return modelAndView;
    }
    @GetMapping("/application/request")
    public ModelAndView requestMapper() throws Exception{
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("application_request");
        modelAndView.addObject("list", HTTPUtils.getApplicationName());
        return modelAndView;
    }
    @GetMapping("/application/jsp")
    public ModelAndView jspMapper() throws Exception{
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("application_jsp");
        modelAndView.addObject("list", HTTPUtils.getApplicationName());
        return modelAndView;
    }
    /**
     * Dispatches a /rest/api/* request to the handler named by the path. Every answer is JSON and
     * is served as such, so a browser never renders a parameter echoed in it as HTML.
     * @return String
     * */
    @ResponseBody
    @GetMapping(value = "/rest/api/*", produces = "application/json; charset=utf-8")
    public String chooseAPI(HttpServletRequest request) throws Exception{
        // The patterns below expect the servlet path to begin with /rest/api/, as it does when the
        // dispatcher servlet is mapped to /; the query string is not part of it.
        String servletPath = request.getServletPath();
        // Each of these three parameters is null when absent from the query; HashMap accepts null
        // values, so handlers must expect them.
        String attrName    = request.getParameter("attrName");
        String operatorName= request.getParameter("operatorName");
        String pathValue   = request.getParameter("pathValue");
        String requestAPI  = "";
        Map<String, Object> map = new HashMap<>();
        // lookingAt anchors only at the start, and (.*) takes the whole rest, so
        // /rest/api/jvm_memory_detail gives requestAPI jvm_memory_detail, while /rest/api/ gives
        // an empty name.
        Pattern pattern1 = Pattern.compile("/rest/api/(.*)");
        Matcher matcher1 = pattern1.matcher(servletPath);
        if(matcher1.lookingAt()){
            requestAPI = matcher1.group(1);
        }
        // An empty name skips dispatch and falls through to the echo in the else branch.
        if(!requestAPI.equals("")){
            // Every handler gets these four keys; the two suffix routes add appName or
            // webServerName.
            map.put("requestAPI", requestAPI);
            map.put("attrName", attrName);
            map.put("operatorName", operatorName);
            map.put("pathValue", pathValue);
            // Both patterns also use lookingAt with a greedy group, so the group ends at the last
            // occurrence of the suffix. For example, /rest/api/app1_subModules gives appName app1.
            // /rest/api/srv1_server_detail gives webServerName srv1, since only the prefix
            // _server_detai has to match.
            Pattern pattern2 = Pattern.compile("/rest/api/(.*)_subModules");
            Pattern pattern3 = Pattern.compile("/rest/api/(.*)_server_detai");
            Matcher matcher2 = pattern2.matcher(servletPath);
            Matcher matcher3 = pattern3.matcher(servletPath);
            // The suffix routes are tried before the enum lookup, so their names reach a handler
            // whatever HTTPEnum contains; a path matching both goes to the sub-module handler
            // because it is tested first.
            if(matcher2.lookingAt()){
                map.put("appName", matcher2.group(1));
                return getSubModules(map);
            }else if(matcher3.lookingAt()){
                map.put("webServerName", matcher3.group(1));
                return getWebServerDetail(map);
            }
            Map<String, Object> errorMap = new HashMap<>();
            // valueOf throws IllegalArgumentException when the upper-cased name matches no
            // constant, for example foo becomes FOO. The exception object itself goes into the
            // error map and is returned before the switch repeats the lookup.
            try{
                HTTPEnum.valueOf(requestAPI.toUpperCase());
            }catch (IllegalArgumentException e){
                errorMap.put("requestAPI", requestAPI);
                errorMap.put("errorMessage", e);
                return getErrorJson(errorMap);
            }
            // Names match regardless of case through toUpperCase, so jvm_memory_detail and
            // JVM_Memory_Detail both select JVM_MEMORY_DETAIL.
            switch(HTTPEnum.valueOf(requestAPI.toUpperCase())){
                case WEB_CONTAINER:
                    return getWebContainer(map);
                case JDBC_CONFIG:
                    return getJDBCConfig(map);
                case EJB_CONTAINER:
                    return getEJBContainer(map);
                case EJB_CONFIG:
                    return getEJBConfig(map);
                case APPLICATION_MANAGEMENT:
                    return getApplicationManagement(map);
                case THREAD_POOL:
                    return getThreadPool(map);
                case JMS_CONNECTOR_POOL:
                    return getJMSConnectorPool(map);
                case JMS_RESOURCE:
                    return getJMSResource(map);
                case JVM_MEMORY_DETAIL:
                    return getJVMMemoryDetail(map);
                case JVM_MEMORY_POOL:
                    return getJVMMemoryPool(map);
                case JVM_GARBAGE_COLLECTOR_DETAIL:
                    return getJVMGarbageCollectorDetail(map);
                case JVM_THREADING_DETAIL:
                    return getJVMThreadingDetail(map);
                case JVM_COMPILATION_DETAIL:
                    return getJVMCompilationDetail(map);
                case JVM_CLASSLOADING_DETAIL:
                    return getJVMClassLoadingDetail(map);
                case RUNTIME_DETAIL:
                    return getRunTimeDetail(map);
                case OPERATING_SYSTEM_DETAIL:
                    return getOperatingSystemDetail(map);
                case OPERATING_SYSTEM_USAGE:
                    return getOperatingSystemUsage(map);
                case FENSALOR_SERVER_MESSAGE:
                    return getFensalorServerDetail(map);
                case LISTENER_DETAIL:
                    return getListenerDetail(map);
                case DATASOURCE_DETAIL:
                    return getDataSourceDateil(map);
                case TRANSACTION_DETAIL:
                    return getTransactionDetail(map);
                case JMS_SERVICE:
                    return getJMSService(map);
                case APPLICATION_SERVLET:
                    return getApplicationServlet(map);
                case APPLICATION_SESSION:
                    return getApplicationSession(map);
                case APPLICATION_REQUEST:
                    return getApplicationRequest(map);
                case APPLICATION_JSP:
                    return getApplicationJsp(map);
                case MONITOR_CONFIG:
                    return getMonitorConfig(map);
                // Reached only for a constant that HTTPEnum defines but no case above handles, so
                // a new constant also needs a case here; the error then carries a fixed message
                // instead of an exception.
                default:{
                    errorMap.put("requestAPI", requestAPI);
                    errorMap.put("errorMessage", "The request of API is not exist");
                    return getErrorJson(errorMap);
                }
            }
        }else{
            // Nothing is dispatched here; the raw servlet path and the three parameters are echoed
            // back, in insertion order because the JSONObject is backed by a LinkedHashMap.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
            jsonObject.put("servletPath", servletPath);
            jsonObject.put("attrName", attrName);
            jsonObject.put("operatorName", operatorName);
            jsonObject.put("pathValue", pathValue);
            return jsonObject.toJSONString();
        }
    }

    /**
     * Each get* method below passes the request map unchanged to one handler bean and returns its
     * JSON string, letting any exception from the bean propagate out of chooseAPI.
     */
    public String getWebContainer(Map<String, Object> paramMap) throws Exception{
        return httpWebContainer.getJsonData(paramMap);
    }

    public String getJDBCConfig(Map<String, Object> paramMap) throws Exception{
        return httpjdbcConfig.getJsonData(paramMap);
    }

    public String getEJBContainer(Map<String, Object> paramMap) throws Exception{
        return httpejbContainer.getJsonData(paramMap);
    }

    public String getEJBConfig(Map<String, Object> paramMap) throws Exception{
        return httpejbConfig.getJsonData(paramMap);
    }

    public String getApplicationManagement(Map<String, Object> paramMap) throws Exception{
        return httpAppMan.getJsonData(paramMap);
    }

    /**
     * Besides the four common keys this handler receives appName, which only the _subModules route
     * sets; it is not reachable through HTTPEnum.
     */
    public String getSubModules(Map<String, Object> paramMap) throws Exception{
        return httpSubAppDetail.getJsonData(paramMap);
    }

    public String getThreadPool(Map<String, Object> paramMap) throws Exception{
        return httpThreadPool.getJsonData(paramMap);
    }

    public String getJMSConnectorPool(Map<String, Object> paramMap) throws Exception{
        return httpjmsConnectionPool.getJsonData(paramMap);
    }

    public String getJMSResource(Map<String, Object> paramMap) throws Exception{
        return httpjmsRes.getJsonData(paramMap);
    }

    public String getJVMMemoryDetail(Map<String, Object> paramMap) throws Exception{
        return httpjvmMemoryDetail.getJsonData(paramMap);
    }

    public String getJVMMemoryPool(Map<String, Object> paramMap) throws Exception{
        return httpjvmMemoryPool.getJsonData(paramMap);
    }

    public String getJVMGarbageCollectorDetail(Map<String, Object> paramMap) throws Exception{
        return httpjvmgcDetail.getJsonData(paramMap);
    }

    public String getJVMThreadingDetail(Map<String, Object> paramMap) throws Exception{
        return httpjvmThreadingDetail.getJsonData(paramMap);
    }

    public String getJVMCompilationDetail(Map<String, Object> paramMap) throws Exception{
        return httpCompilationDetail.getJsonData(paramMap);
    }

    public String getJVMClassLoadingDetail(Map<String, Object> paramMap) throws Exception{
        return httpClassLoadingDetail.getJsonData(paramMap);
    }

    public String getRunTimeDetail(Map<String, Object> paramMap) throws Exception{
        return httpRunTimeDetail.getJsonData(paramMap);
    }

    public String getOperatingSystemDetail(Map<String, Object> paramMap) throws Exception{
        return httpOperationDetail.getJsonData(paramMap);
    }

    public String getOperatingSystemUsage(Map<String, Object> paramMap) throws Exception{
        return httpOperationUsage.getJsonData(paramMap);
    }

    public String getFensalorServerDetail(Map<String, Object> paramMap) throws Exception{
        return httpFensalorServiceDetail.getJsonData(paramMap);
    }

    /**
     * Receives webServerName from the _server_detai route, the only caller; no enum case leads
     * here.
     */
    public String getWebServerDetail(Map<String, Object> paramMap) throws Exception{
        return httpWebServerDetail.getJsonData(paramMap);
    }

    public String getListenerDetail(Map<String, Object> paramMap) throws Exception{
        return httpListenerDetail.getJsonData(paramMap);
    }

    public String getDataSourceDateil(Map<String, Object> paramMap) throws Exception{
        return httpDataSourceDetail.getJsonData(paramMap);
    }

    public String getTransactionDetail(Map<String, Object> paramMap) throws Exception{
        return httpTransactionDetail.getJsonData(paramMap);
    }

    public String getJMSService(Map<String, Object> paramMap) throws Exception{
        return httpjmsService.getJsonData(paramMap);
    }

    public String getApplicationServlet(Map<String, Object> paramMap) throws Exception{
        return httpAppServlet.getJsonData(paramMap);
    }

    public String getApplicationSession(Map<String, Object> paramMap) throws Exception{
        return httpAppSession.getJsonData(paramMap);
    }

    public String getApplicationRequest(Map<String, Object> paramMap) throws Exception{
        return httpAppRequest.getJsonData(paramMap);
    }

    public String getApplicationJsp(Map<String, Object> paramMap) throws Exception{
        return httpAppJsp.getJsonData(paramMap);
    }

    public String getMonitorConfig(Map<String, Object> paramMap) throws Exception{
        return httpMonitorConfig.getJsonData(paramMap);
    }

    /**
     * Unlike the other helpers this declares no checked exception. The map holds requestAPI and an
     * errorMessage that is either an IllegalArgumentException or a fixed string.
     */
    public String getErrorJson(Map<String, Object> errorMap){
        return httpErrorMessage.getJsonData(errorMap);
    }
}
