package com.fensalor.exporter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts the Fensalor server stand-in of stubs/fensalor-server as its own process on a free
 * loopback port, one shared by the test run and more on demand, and stops them when the tests end.
 */
final class FensalorServerStandIn {

    private static int port;

    private FensalorServerStandIn() {
    }

    /**
     * The port of the running stand-in, started on the first call.
     */
    static synchronized int port() {
        if (port == 0) {
            port = start();
        }
        return port;
    }

    /**
     * Starts another stand-in, as a server just started: its collectors have not run yet.
     */
    static int start() {
        try {
            int free = freePort();
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-XX:+UseParallelGC", "-XX:-SegmentedCodeCache", "stubs/fensalor-server/FensalorServer.java",
                    String.valueOf(free))
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/fensalor-server-" + free + ".log"))
                    .start();
            // The only stop: the child is destroyed when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            waitUntilAnswering(process, free);
            return free;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the Fensalor server stand-in did not start", e);
        }
    }

    static int freePort() {
        // Bound on loopback and closed on return, so the port is free for the child to take.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void waitUntilAnswering(Process process, int port) throws IOException, InterruptedException {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        // Waits up to 120 s, trying every 250 ms, and gives up sooner if the process has exited.
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                // Connecting and closing at once is the readiness check.
                JMXConnectorFactory.connect(url).close();
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IOException("no answer; see target/fensalor-server-" + port + ".log", notYet);
                }
                Thread.sleep(250);
            }
        }
    }
}
