/*
 * Points the exporter at a loopback port where nothing listens, so every JMX connection attempt
 * fails. The tests expect /metrics still to report the exporter itself and a connection status of
 * 0 while leaving out the server's families, an empty API name to echo the request as JSON, an
 * unknown one to give the failure envelope, and the index to link every page.
 */
package com.fensalor.exporter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The exporter pointed at a port where nothing listens: what it reads from its own JVM and what
 * needs no server still answers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ExporterWithoutServerTest {

    @DynamicPropertySource
    static void noServer(DynamicPropertyRegistry registry) {
        // freePort() binds port 0 and closes the socket at once, so nothing listens there unless
        // another process takes the port meanwhile.
        registry.add("fensalor.jmx.port", FensalorServerStandIn::freePort);
    }

    @Autowired
    TestRestTemplate http;

    @Test
    void metricsReportTheLostConnectionAndThisJvm() {
        String metrics = http.getForObject("/metrics", String.class);
        assertThat(metrics).contains("exporter_running_status{host=\"localhost\",} 1.0",
                "jmx_connection_status{host=\"localhost\",} 0.0", "jvm_info{");
        // jvm_info is present but thread and class samples are not: with no connection, those
        // counts are not taken from the exporter's own JVM.
        assertThat(metrics).doesNotContain("domain_info", "thread_pool_max_thread_pool_size", "jvm_threads_current{",
                "jvm_classes_loaded{");
    }

    @Test
    void emptyApiNameEchoesTheRequest() {
        assertThat(http.getForObject("/rest/api/?attrName=a", String.class))
                .isEqualTo("{\"servletPath\":\"/rest/api/\",\"attrName\":\"a\"}");

        HttpHeaders browser = new HttpHeaders();
        // A browser-like Accept header that prefers HTML must still get JSON with a UTF-8 charset
        // back.
        browser.setAccept(MediaType.parseMediaTypes("text/html,*/*;q=0.8"));
        assertThat(http.exchange("/rest/api/?attrName=a", HttpMethod.GET, new HttpEntity<>(browser), String.class)
                .getHeaders().getContentType()).isEqualTo(MediaType.parseMediaType("application/json;charset=utf-8"));
    }

    @Test
    void unknownApiNameAnswersTheErrorEnvelope() {
        JSONObject body = JSON.parseObject(http.getForObject("/rest/api/no_such_api", String.class));
        assertThat(body.getBoolean("success")).isFalse();
        // The expected message holds the requested name in upper case: no_such_api appears as
        // NO_SUCH_API.
        assertThat(body.getString("message")).contains("NO_SUCH_API");
        assertThat(body.getString("errorinfo")).contains("IllegalArgumentException");
    }

    @Test
    void indexLinksTheApplicationPagesAndMetrics() {
        assertThat(http.getForObject("/", String.class)).contains("href=\"/application/subModules\"",
                "href=\"/application/servlet\"", "href=\"/application/session\"", "href=\"/application/request\"",
                "href=\"/application/jsp\"", "href=\"/metrics\"");
    }
}
