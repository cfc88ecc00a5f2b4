package com.fensalor.exporter.utils;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds the JMX connection to the Fensalor server named by the settings fensalor.jmx.host and
 * fensalor.jmx.port. Spring creates the one instance, and the services reach it through
 * getInstance().
 */
@Component
public class ClientUtils {

    private static ClientUtils instance;

    private final String host;
    private final int port;
    private JMXConnector connector;

    public ClientUtils(@Value("${fensalor.jmx.host}") String host, @Value("${fensalor.jmx.port}") int port) {
        this.host = host;
        this.port = port;
        // The constructor publishes itself to the static field, so getInstance() is null until
        // Spring has built this bean, and a later construction replaces the earlier one.
        instance = this;
    }

    public static ClientUtils getInstance() {
        return instance;
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the kept connection, or connects again when there is none or the kept one is
     * broken; null when the server cannot be reached.
     */
    public synchronized MBeanServerConnection getMBeanServer() {
        if (connector != null) {
            try {
                MBeanServerConnection mbsc = connector.getMBeanServerConnection();
                // A round trip to the server: getMBeanServerConnection() alone need not reach it,
                // so a broken kept connection is found here by its IOException.
                mbsc.getMBeanCount();
                return mbsc;
            } catch (IOException e) {
                try {
                    connector.close();
                } catch (IOException ignored) {
                }
                // Cleared so that, if the reconnect below fails, the broken connector is not
                // probed again.
                connector = null;
            }
        }
        try {
            // The field is assigned only when connect succeeds. If getMBeanServerConnection() then
            // throws, the new connector stays kept and is probed on the next call.
            connector = JMXConnectorFactory.connect(
                    new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"));
            return connector.getMBeanServerConnection();
        } catch (IOException e) {
            return null;
        }
    }
}
