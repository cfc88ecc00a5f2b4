/*
 * Deploys the exporter into an embedded Tomcat the way a servlet container deploys the WAR, then
 * checks that the index, an application page, one API call and the metrics answer under the
 * /exporter context path and that the links they print carry that prefix. One Tomcat serves every
 * test of the class; it is started before them and stopped after.
 */
package com.fensalor.exporter;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * The program as a servlet container starts it from the WAR: the container hands
 * ServletInitializer to Spring's initializer, and the routes answer under the context path. The
 * setting comes as a context parameter.
 */
class DeployedWarTest {

    static Tomcat tomcat;
    static TestRestTemplate http = new TestRestTemplate();
    static String base;

    @BeforeAll
    static void deploy() throws Exception {
        File dir = Files.createTempDirectory("tomcat").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        // Port 0 lets the system pick a free port; the real one is read back from the connector
        // once Tomcat has started.
        tomcat.setPort(0);
        Context context = tomcat.addContext("/exporter", dir.getPath());
        context.addServletContainerInitializer(new SpringServletContainerInitializer(),
                Collections.singleton(ServletInitializer.class));
        // FensalorServerStandIn.port() starts the shared server process on first use, so this call
        // may block until that server answers over JMX.
        context.addParameter("fensalor.jmx.port", String.valueOf(FensalorServerStandIn.port()));
        // getConnector() creates the default HTTP connector when none exists; without this call
        // Tomcat would start with no port to read back below.
        tomcat.getConnector();
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/exporter";
    }

    @AfterAll
    static void undeploy() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void routesAnswerUnderTheContextPath() {
        assertThat(http.getForObject(base + "/", String.class)).contains("href=\"/exporter/application/servlet\"");
        assertThat(http.getForObject(base + "/application/subModules", String.class))
                .contains("href=\"/exporter/rest/api/shop_subModules\"");
        assertThat(http.getForObject(base + "/rest/api/shop_subModules", String.class)).contains("\"ContextRoot\":\"/shop\"");
        assertThat(http.getForObject(base + "/metrics", String.class)).contains("jmx_connection_status{host=\"localhost\",} 1.0");
    }
}
