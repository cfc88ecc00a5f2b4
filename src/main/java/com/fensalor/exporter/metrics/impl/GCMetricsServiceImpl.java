/*
 * Reports collection counts and accumulated collection time for the two Parallel collector beans,
 * "PS Scavenge" and "PS MarkSweep", of the JVM behind the ClientUtils connection. Two proxies are
 * created per call, and both gauges get one sample per collector, labelled by collector name and
 * host. Only these two collector names are queried, so they must be registered on the remote JVM
 * or the resulting exception propagates out of collect.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Component;

@Component
public class GCMetricsServiceImpl implements MetricsService {

    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        MBeanServerConnection mbs = ClientUtils.getInstance().getMBeanServer();

        GarbageCollectorMXBean scavengeMXBean = ManagementFactory.newPlatformMXBeanProxy(mbs, "java.lang:type=GarbageCollector" + ",name=" + "PS Scavenge", GarbageCollectorMXBean.class);
        GarbageCollectorMXBean markSweepMXBean = ManagementFactory.newPlatformMXBeanProxy(mbs, "java.lang:type=GarbageCollector" + ",name=" + "PS MarkSweep", GarbageCollectorMXBean.class);


        List<GaugeMetricFamily> garbageCollectorGauges = new ArrayList<GaugeMetricFamily>();
        // Label values below must keep this order: collector name first, host second.
        List<String> labelNames = Arrays.asList("gc_type", "host");
        garbageCollectorGauges.add(new GaugeMetricFamily("jvm_gc_collection_number", "Times collection in a given JVM garbage collector", labelNames));
        garbageCollectorGauges.add(new GaugeMetricFamily("jvm_gc_collection_time_seconds", "Time spent in a given JVM garbage collector in seconds", labelNames));

        // The gc_type label repeats the exact name used in each ObjectName above, so samples line
        // up with the bean they came from.
        List<String> scavLabelValues = Arrays.asList("PS Scavenge", ClientUtils.getInstance().getHost());
        List<String> markLabelValues = Arrays.asList("PS MarkSweep", ClientUtils.getInstance().getHost());
        // getCollectionCount returns a long, or -1 when the collector leaves it undefined, and
        // that -1 would be emitted as is.
        garbageCollectorGauges.get(0).addMetric(scavLabelValues, scavengeMXBean.getCollectionCount());
        garbageCollectorGauges.get(0).addMetric(markLabelValues, markSweepMXBean.getCollectionCount());
        // getCollectionTime is in milliseconds, so dividing by 1000.0 gives seconds as a double,
        // for example 2500 ms becomes 2.5.
        garbageCollectorGauges.get(1).addMetric(scavLabelValues, scavengeMXBean.getCollectionTime() / 1000.0);
        garbageCollectorGauges.get(1).addMetric(markLabelValues, markSweepMXBean.getCollectionTime() / 1000.0);

        for(GaugeMetricFamily gauge : garbageCollectorGauges){
            mfs.add(gauge);
        }
        return mfs;
    }
}
