/*
 * Runs the exporter on a random port against the shared server process from FensalorServerStandIn
 * and checks /metrics, the application pages and each /rest/api handler. Fixed values come from
 * the data file; live values are read from the server's JVM. Live counters change between reads,
 * so those tests read the server before and after the exporter and accept any value between the
 * two. Responses are parsed with fastjson and probed with JSONPath; the api helper returns the
 * whole envelope with its success flag and data array.
 */
package com.fensalor.exporter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The exporter against the Fensalor server stand-in: the values come from its domain.txt or from
 * the stand-in's JVM, which runs the Parallel collector.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ExporterWithServerTest {

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        // A method reference, so the shared server is started only when Spring first reads the
        // property; tests in the same JVM that call port() share this process.
        registry.add("fensalor.jmx.port", FensalorServerStandIn::port);
    }

    @Autowired
    TestRestTemplate http;

    JSONObject api(String call) {
        return JSON.parseObject(http.getForObject("/rest/api/" + call, String.class));
    }

    /**
     * An attribute read from the stand-in itself, over a JMX connection of the test's own.
     */
    static Object onServer(String bean, String attribute) throws Exception {
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://localhost:" + FensalorServerStandIn.port() + "/jmxrmi"))) {
            return connector.getMBeanServerConnection().getAttribute(new ObjectName(bean), attribute);
        }
    }

    static double sample(String metrics, String sample) {
        // Finds the first line that starts with the sample text, quoted so braces and quotes match
        // literally, and takes the non-blank run after it as the value: a line with the sample
        // followed by 1234.0 gives 1234.0. A missing sample fails the assertion instead of
        // throwing on group(1).
        Matcher value = Pattern.compile("^" + Pattern.quote(sample) + "(\\S+)", Pattern.MULTILINE).matcher(metrics);
        assertThat(value.find()).isTrue();
        return Double.parseDouble(value.group(1));
    }

    @Test
    void metricsReadEveryServiceFromTheServer() {
        // Each string is the start of one sample line; several stop before their value so that
        // live numbers from the server's JVM do not matter.
        assertThat(http.getForObject("/metrics", String.class)).contains(
                "jmx_connection_status{host=\"localhost\",} 1.0",
                "domain_info{application_server_full_version=\"Fensalor Server 10.0.2 (build 1207)\"",
                "thread_pool_max_thread_pool_size{pool=\"http-thread-pool\",host=\"localhost\",} 200.0",
                "ejb_max_pool_size{host=\"localhost\",} 32.0",
                "transaction_active_count{host=\"localhost\",} 3.0",
                "jvm_gc_collection_number{gc_type=\"PS Scavenge\",host=\"localhost\",}",
                "jvm_memory_pool_bytes_used{pool=\"Code Cache\",host=\"localhost\",}",
                "jvm_buffer_pool_used_bytes{pool=\"direct\",host=\"localhost\",}",
                "system_cpu_core_num{host=\"localhost\",}");
    }

    @Test
    void threadAndClassMetricsCountTheServersJvm() throws Exception {
        // Both counters only grow, so reading them before and after the scrape bounds what the
        // exporter saw: first read, then reported value, then second read.
        long started = (Long) onServer("java.lang:type=Threading", "TotalStartedThreadCount");
        long loaded = (Long) onServer("java.lang:type=ClassLoading", "TotalLoadedClassCount");
        String metrics = http.getForObject("/metrics", String.class);
        assertThat(sample(metrics, "jvm_threads_total_started{host=\"localhost\",} "))
                .isBetween((double) started, (double) (Long) onServer("java.lang:type=Threading", "TotalStartedThreadCount"));
        assertThat(sample(metrics, "jvm_classes_total_loaded{host=\"localhost\",} "))
                .isBetween((double) loaded, (double) (Long) onServer("java.lang:type=ClassLoading", "TotalLoadedClassCount"));
    }

    @Test
    void applicationPageListsTheDeployedApplications() {
        // &amp; is the HTML-escaped query separator inside the link; the page must list both
        // applications, shop and demo.
        assertThat(http.getForObject("/application/servlet", String.class)).contains(
                "href=\"/rest/api/application_servlet?pathValue=/shop&amp;attrName=Name,",
                ">shop</a>", ">demo</a>");
    }

    @Test
    void subModulesGiveOneApplicationOrNone() {
        JSONObject shop = api("shop_subModules");
        assertThat(JSONPath.eval(shop, "$.data[0].ContextRoot")).isEqualTo("/shop");
        assertThat(JSONPath.eval(shop, "$.data[0].Description")).isEqualTo("Online shop");
        // The expected text "null" means a null attribute is rendered as that string rather than
        // left out.
        assertThat(JSONPath.eval(shop, "$.data[0].Property[0].Description")).isEqualTo("null");
        assertThat(JSONPath.eval(shop, "$.data[0].Property[1].Value")).isEqualTo("true");

        // An application name with no matching bean is expected to give an empty data array.
        assertThat(api("nowhere_subModules").getJSONArray("data")).isEmpty();
    }

    /**
     * Each row is an API call, a JSONPath into the response and the expected value as text; ';'
     * separates the columns because calls and paths contain commas. In these rows a null attribute
     * or null result reads "null", while an operation with no result, such as gc or
     * resetPeakUsage, reads "NULL".
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "web_container?attrName=web_container,session,manager,store; $.data[1].session.TimeoutInSeconds; 1800",
            "web_container?attrName=manager; $.data[0].manager.SessionIdGeneratorClassname; null",
            "jdbc_config?attrName=datasource; $.data.datasource[Name='ShopPool'][0].Property[0].Value; jdbc:postgresql://db.internal:5432/shop",
            "ejb_container?attrName=EJBConfig,MDBConfig,EJBTimer; $.data[2].EJBTimer.TimerDatasource; null",
            "ejb_config?attrName=ORB,IIOP; $.data[1].IIOP[0].Port; 3700",
            "application_management?operatorName=getApplications; $.data[0].getApplications[1].Enabled; false",
            "thread_pool; $.data[1].MaxQueueSize; -1",
            "jms_connector_pool?attrName=Name,MaxPoolSize,TransactionSupport; $.data[0].TransactionSupport; null",
            "jms_resource?attrName=JndiName,Property; $.data[0].Property[0].Value; mq://broker.internal:7676",
            "jvm_memory_detail?attrName=Verbose&operatorName=gc; $.data[0].gc; NULL",
            "jvm_memory_pool?attrName=Name&operatorName=resetPeakUsage; $.data[0].resetPeakUsage; NULL",
            "jvm_garbage_collector_detail?attrName=Name,LastGcInfo; $.data[1].Name; PS MarkSweep",
            "operating_system_detail?attrName=Name; $.data[0].Name; Linux",
            "fensalor_server_message?attrName=address,UptimeMillis; $.data[0].UptimeMillis; 5400000",
            "listener_detail?attrName=Name,Port; $.data[1].Port; 4848",
            "datasource_detail?attrName=jdbcConnectionPool; $.data[0].jdbcConnectionPool[Name='resources/ShopPool'][0].numConnCreated; 40.0",
            "transaction_detail?attrName=activecount,state; $.data[0].state; Active",
            "jms_service?attrName=Name,ShutdownTimeoutInSeconds; $.data[0].ShutdownTimeoutInSeconds; 30",
            "application_servlet?pathValue=/shop&attrName=Name,activeservletsloadedcount; $.data[0].activeservletsloadedcount; 4",
            "application_session?pathValue=/shop&attrName=sessionstotal,activesessionscurrent; $.data[0].activesessionscurrent; 42",
            "application_request?pathValue=/demo&attrName=requestcount,errorcount; $.data[0].errorcount; 2",
            "application_jsp?pathValue=/shop&attrName=totaljspcount,jspcount; $.data[0].jspcount; 8",
            "monitor_config?attrName=MonitoringEnabled,ModuleMonitoringLevels; $.data[0].ModuleMonitoringLevels.JdbcConnectionPool; HIGH",
    })
    void eachApiAnswersFromTheServer(String call, String path, String expected) {
        JSONObject body = api(call);
        assertThat(body.getBoolean("success")).isTrue();
        assertThat(String.valueOf(JSONPath.eval(body, path))).isEqualTo(expected);
    }

    @Test
    void threadingOperationsRunOnTheServer() {
        // In this call operatorName lists operations separated by commas; an argument follows a
        // colon, and several arguments are separated by '|', as in dumpAllThreads:false|false.
        JSONObject body = api("jvm_threading_detail?attrName=ThreadCount&operatorName="
                + "getThreadCpuTime:1,getThreadUserTime:1,getThreadAllocatedBytes:1,getThreadInfo:1,"
                + "findMonitorDeadlockedThreads,findDeadlockedThreads,resetPeakThreadCount,dumpAllThreads:false|false");
        JSONObject threading = body.getJSONArray("data").getJSONObject(0);
        assertThat(threading.getIntValue("ThreadCount")).isPositive();
        // The id 1 names the server's main thread, as the getThreadInfo check below expects; CPU
        // time and allocated bytes must be positive, user time only non-negative.
        assertThat(threading.getLongValue("getThreadCpuTime")).isPositive();
        assertThat(threading.getLongValue("getThreadUserTime")).isNotNegative();
        assertThat(threading.getLongValue("getThreadAllocatedBytes")).isPositive();
        assertThat(JSONPath.eval(threading, "$.getThreadInfo.threadName")).isEqualTo("main");
        assertThat(threading.getString("findDeadlockedThreads")).isEqualTo("null");
        assertThat(threading.getString("resetPeakThreadCount")).isEqualTo("NULL");
        assertThat(threading.getJSONArray("dumpAllThreads")).isNotEmpty();
    }

    @Test
    void jvmApisReadTheServersJvm() throws Exception {
        // The Runtime name is stable, so it is compared exactly; each counter after it is bounded
        // by reads of the server before and after the API call.
        assertThat(JSONPath.eval(api("runtime_detail?attrName=Name"), "$.data[0].Name"))
                .isEqualTo(onServer("java.lang:type=Runtime", "Name"));
        long loaded = (Long) onServer("java.lang:type=ClassLoading", "TotalLoadedClassCount");
        assertThat(((Number) JSONPath.eval(api("jvm_classloading_detail?attrName=TotalLoadedClassCount"),
                "$.data[0].TotalLoadedClassCount")).longValue()).isBetween(loaded,
                        (Long) onServer("java.lang:type=ClassLoading", "TotalLoadedClassCount"));
        long compiling = (Long) onServer("java.lang:type=Compilation", "TotalCompilationTime");
        assertThat(((Number) JSONPath.eval(api("jvm_compilation_detail?attrName=TotalCompilationTime"),
                "$.data[0].TotalCompilationTime")).longValue()).isBetween(compiling,
                        (Long) onServer("java.lang:type=Compilation", "TotalCompilationTime"));
        // These pool names are those of the Parallel collector, which FensalorServerStandIn starts
        // the server with.
        assertThat((List<Object>) JSONPath.eval(api("jvm_memory_pool?attrName=Name"), "$.data[*].Name"))
                .contains("PS Eden Space", "PS Old Gen");
        long fullCollections = (Long) onServer("java.lang:type=GarbageCollector,name=PS MarkSweep", "CollectionCount");
        // Calling the gc operation through the API must run a full collection on the server, so
        // the PS MarkSweep count has to rise.
        api("jvm_memory_detail?operatorName=gc");
        assertThat((Long) onServer("java.lang:type=GarbageCollector,name=PS MarkSweep", "CollectionCount"))
                .isGreaterThan(fullCollections);
    }

    @Test
    void handlerWithoutAttrNameGivesOneEmptyObject() {
        // With neither attrName nor operatorName, the data array is expected to hold one empty
        // object.
        assertThat(api("jms_service").getJSONArray("data").toJSONString()).isEqualTo("[{}]");
    }

    @Test
    void virtualServerDetailReadsTheNamedServer() {
        // endsWith leaves the envelope's leading fields unchecked and pins the whole data part.
        assertThat(http.getForObject("/rest/api/server_server_detail?attrName=Id,HttpListeners,State,Property", String.class))
                .endsWith(",\"data\":[{\"Id\":\"server\",\"HttpListeners\":\"http-listener-1\",\"State\":\"on\",\"Property\":"
                        + "[{\"Name\":\"accessLoggingEnabled\",\"Description\":\"null\",\"Value\":\"true\"}]}]}");
    }

    @Test
    void threadIdListsReachTheListOperations() {
        String allIds = (String) JSONPath.eval(api("jvm_threading_detail?attrName=AllThreadIds"), "$.data[0].AllThreadIds");
        // AllThreadIds arrives as text such as "[1, 12, 13]"; its second element builds the two-id
        // list, here [1,12].
        String ids = "[1," + allIds.split(", ")[1] + "]";
        // The bracketed list is the id argument; getThreadInfo takes two more arguments after it.
        JSONObject threading = api("jvm_threading_detail?operatorName=getThreadCpuTime:" + ids + ",getThreadInfo:" + ids
                + "|false|false").getJSONArray("data").getJSONObject(0);
        // A list of ids gives one CPU time per id; -1 is allowed, which ThreadMXBean returns for a
        // thread that no longer exists or cannot be measured.
        assertThat(threading.getString("getThreadCpuTime")).matches("\\[\\d+, -?\\d+\\]");
        // ThreadInfo.toString starts with the quoted thread name and contains " Id=1 ".
        assertThat(threading.getString("getThreadInfo")).startsWith("[\"main\" ").contains(" Id=1 ");
    }

    @Test
    void lastGcReportsTheCollectorsThreadCount() throws Exception {
        // The stand-in starts without a collection, as a server just started.
        api("jvm_memory_detail?operatorName=gc");
        JSONObject body = api("jvm_garbage_collector_detail?attrName=LastGcInfo");
        CompositeData lastGc = (CompositeData) onServer("java.lang:type=GarbageCollector,name=PS Scavenge", "LastGcInfo");
        // data[0] is PS Scavenge, whose GcThreadCount must equal what the server itself reports in
        // LastGcInfo.
        assertThat(JSONPath.eval(body, "$.data[0].LastGcInfo.GcThreadCount")).isEqualTo(lastGc.get("GcThreadCount"));
    }

    @Test
    void startTimesAreInSeconds() {
        String metrics = http.getForObject("/metrics", String.class);
        // Both start times are expected in seconds since the epoch: the range 1e9 to 1e11 rules
        // out milliseconds, which would be near 1e12.
        for (String sample : new String[] { "process_start_time_seconds ", "system_start_runtime_seconds{host=\"localhost\",} " }) {
            assertThat(sample(metrics, sample)).isBetween(1e9, 1e11);
        }
    }
}
