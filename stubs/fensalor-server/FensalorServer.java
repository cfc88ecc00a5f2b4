/*
 * Stand-in for the Fensalor application server, which these machines lack; it is not part of the
 * exporter's WAR. It serves over JMX, on loopback only, the platform MXBeans of its own JVM and the
 * AMX MBeans described in a data file (domain.txt beside this file, whose top says its format).
 *
 *   java -XX:+UseParallelGC -XX:-SegmentedCodeCache stubs/fensalor-server/FensalorServer.java [port] [domain file]
 *
 * The JMX address is service:jmx:rmi:///jndi/rmi://localhost:PORT/jmxrmi (port 8686 by default).
 */

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class FensalorServer {

    // Kept here so the registry lives as long as the program.
    static Registry registry;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        Path domainFile = args.length > 1 ? Paths.get(args[1])
                : Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/fensalor-server/FensalorServer.java"))
                        .resolveSibling("domain.txt");

        // The connector's stub names this host, and every socket listens on loopback only.
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(port, null, loopback);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // A Java 8 server names its code cache pool "Code Cache"; this JVM, run without a
        // segmented code cache, calls the same pool "CodeCache". The view is a second object, as
        // one object is registered as an MXBean only once.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().equals("CodeCache")) {
                MemoryPoolMXBean view = (MemoryPoolMXBean) Proxy.newProxyInstance(MemoryPoolMXBean.class.getClassLoader(),
                        new Class<?>[] { MemoryPoolMXBean.class }, (proxy, method, methodArgs) -> method.invoke(pool, methodArgs));
                mbs.registerMBean(new StandardMBean(view, MemoryPoolMXBean.class, true),
                        new ObjectName("java.lang:type=MemoryPool,name=Code Cache"));
            }
        }
        for (Map.Entry<ObjectName, Map<String, Object>> bean : readDomain(domainFile).entrySet()) {
            mbs.registerMBean(new DataBean(bean.getValue()), bean.getKey());
        }

        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        String url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env, mbs);
        server.start();
        System.out.println("Fensalor server stand-in serving " + domainFile + " at " + url);
        Thread.currentThread().join();
    }

    /**
     * Reads the data file into the attributes of each MBean, in the file's order.
     */
    static Map<ObjectName, Map<String, Object>> readDomain(Path file) throws Exception {
        Map<ObjectName, Map<String, Object>> beans = new LinkedHashMap<>();
        Map<String, Object> bean = null;
        List<String> lines = Files.readAllLines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("bean")) {
                bean = new LinkedHashMap<>();
                beans.put(new ObjectName(line.substring(4).trim()), bean);
            } else if (bean == null || parts.length < 2) {
                throw new IllegalArgumentException(file + ":" + (i + 1) + ": expected 'bean NAME' or 'ATTRIBUTE KIND VALUE'");
            } else {
                String text = parts.length > 2 ? parts[2] : "";
                bean.put(parts[0], value(parts[1], text, bean.get(parts[0]), file + ":" + (i + 1)));
            }
        }
        return beans;
    }

    static Object value(String kind, String text, Object previous, String where) throws Exception {
        switch (kind) {
            case "text":
                return text;
            case "null":
                return null;
            case "name":
                return new ObjectName(text);
            case "names":
                ObjectName[] names = previous instanceof ObjectName[] ? (ObjectName[]) previous : new ObjectName[0];
                if (text.isEmpty()) {
                    return names;
                }
                names = Arrays.copyOf(names, names.length + 1);
                names[names.length - 1] = new ObjectName(text);
                return names;
            case "numbers":
                return Arrays.stream(text.split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
            case "count":
            case "current":
                return statistic(kind, text);
            default:
                throw new IllegalArgumentException(where + ": unknown kind " + kind);
        }
    }

    /**
     * A statistic with its one item: a number, or text such as a state.
     */
    static CompositeData statistic(String item, String text) throws OpenDataException {
        boolean number = text.matches("-?\\d+");
        OpenType<?> type = number ? SimpleType.LONG : SimpleType.STRING;
        CompositeType compositeType = new CompositeType("Statistic", "A statistic of the server", new String[] { item },
                new String[] { item }, new OpenType<?>[] { type });
        return new CompositeDataSupport(compositeType, new String[] { item },
                new Object[] { number ? (Object) Long.valueOf(text) : text });
    }

    /**
     * One MBean of the data file: read-only attributes and no operations.
     */
    static class DataBean implements DynamicMBean {
        private final Map<String, Object> attributes;

        DataBean(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        @Override
        public Object getAttribute(String name) throws AttributeNotFoundException {
            if (!attributes.containsKey(name)) {
                throw new AttributeNotFoundException(name);
            }
            return attributes.get(name);
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name)));
                }
            }
            return list;
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(operation));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            MBeanAttributeInfo[] infos = attributes.entrySet().stream()
                    .map(a -> new MBeanAttributeInfo(a.getKey(),
                            a.getValue() instanceof CompositeData ? CompositeData.class.getName()
                                    : a.getValue() == null ? String.class.getName() : a.getValue().getClass().getName(),
                            a.getKey(), true, false, false))
                    .toArray(MBeanAttributeInfo[]::new);
            return new MBeanInfo(DataBean.class.getName(), "An AMX bean of the Fensalor server stand-in", infos, null, null, null);
        }
    }
}
