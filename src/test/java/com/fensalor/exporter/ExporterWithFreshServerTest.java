/*
 * Starts a server process of its own through FensalorServerStandIn.start() instead of the shared
 * one, so no earlier test can have triggered a collection, and checks that the old-generation
 * collector then reports no last GC. DirtiesContext drops the Spring context afterwards, so no
 * later class reuses one pointed at this port.
 */
package com.fensalor.exporter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The exporter against a stand-in of its own, just started: its collectors have not run yet.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ExporterWithFreshServerTest {

    @DynamicPropertySource
    static void freshServer(DynamicPropertyRegistry registry) {
        int port = FensalorServerStandIn.start();
        // The lambda captures the port already started, so reading the property again does not
        // start another process.
        registry.add("fensalor.jmx.port", () -> port);
    }

    @Autowired
    TestRestTemplate http;

    @Test
    void collectorThatHasNotRunHasNoLastGcInfo() {
        assertThat(http.getForObject("/rest/api/jvm_garbage_collector_detail?attrName=Name,LastGcInfo", String.class))
                .endsWith(",{\"Name\":\"PS MarkSweep\",\"LastGcInfo\":\"null\"}]}");
    }
}
