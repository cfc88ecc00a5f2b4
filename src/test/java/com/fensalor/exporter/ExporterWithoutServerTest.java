package com.fensalor.exporter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The exporter pointed at a port where nothing listens: what it reads from its own JVM still
 * answers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ExporterWithoutServerTest {

    @DynamicPropertySource
    static void noServer(DynamicPropertyRegistry registry) {
        registry.add("fensalor.jmx.port", FensalorServerStandIn::freePort);
    }

    @Autowired
    TestRestTemplate http;

    @Test
    void metricsReportTheLostConnectionAndThisJvm() {
        String metrics = http.getForObject("/metrics", String.class);
        assertThat(metrics).contains("exporter_running_status{host=\"localhost\",} 1.0",
                "jmx_connection_status{host=\"localhost\",} 0.0", "jvm_info{", "jvm_threads_current{",
                "jvm_classes_loaded{");
        assertThat(metrics).doesNotContain("domain_info", "thread_pool_max_thread_pool_size");
    }

    @Test
    void emptyApiNameEchoesTheRequest() {
        assertThat(http.getForObject("/rest/api/?attrName=a", String.class))
                .isEqualTo("{\"servletPath\":\"/rest/api/\",\"attrName\":\"a\"}");
    }

    @Test
    void unknownApiNameAnswersTheErrorEnvelope() {
        JSONObject body = JSON.parseObject(http.getForObject("/rest/api/no_such_api", String.class));
        assertThat(body.getBoolean("success")).isFalse();
        assertThat(body.getString("message")).contains("NO_SUCH_API");
        assertThat(body.getString("errorinfo")).contains("IllegalArgumentException");
    }

    @Test
    void classLoadingAndCompilationAnswerFromThisJvm() {
        JSONObject classLoading = JSON.parseObject(
                http.getForObject("/rest/api/jvm_classloading_detail?attrName=LoadedClassCount", String.class));
        assertThat(classLoading.getBoolean("success")).isTrue();
        assertThat(classLoading.getJSONArray("data").getJSONObject(0).getIntValue("LoadedClassCount")).isPositive();

        JSONObject compilation = JSON.parseObject(
                http.getForObject("/rest/api/jvm_compilation_detail?attrName=Name", String.class));
        assertThat(compilation.getJSONArray("data").getJSONObject(0).getString("Name"))
                .isEqualTo(ManagementFactory.getCompilationMXBean().getName());
    }

    @Test
    void indexLinksTheApplicationPagesAndMetrics() {
        assertThat(http.getForObject("/", String.class)).contains("href=\"/application/subModules\"",
                "href=\"/application/servlet\"", "href=\"/application/session\"", "href=\"/application/request\"",
                "href=\"/application/jsp\"", "href=\"/metrics\"");
    }
}
