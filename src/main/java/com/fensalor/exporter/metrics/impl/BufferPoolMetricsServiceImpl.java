/*
 * Reports the direct and mapped NIO buffer pools of the JVM behind the shared ClientUtils
 * connection as three gauges: used bytes, capacity bytes and buffer count. Each call builds fresh
 * MXBean proxies over that connection, reads them, and emits two samples per gauge, one per pool,
 * each labelled with the pool name and the host. Any failure while creating a proxy or reading an
 * attribute propagates out of collect, so no partial list is returned.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Component;

@Component
public class BufferPoolMetricsServiceImpl implements MetricsService {
    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        String host=ClientUtils.getInstance().getHost();
        MBeanServerConnection mbs = ClientUtils.getInstance().getMBeanServer();

        // Proxies are created on every call rather than cached, so each scrape reads the current
        // state of the connection held by ClientUtils.
        BufferPoolMXBean directBufferPoolMXBean = ManagementFactory.newPlatformMXBeanProxy(mbs, "java.nio:type=BufferPool" + ",name=" + "direct", BufferPoolMXBean.class);
        BufferPoolMXBean mappedBufferPoolMXBean = ManagementFactory.newPlatformMXBeanProxy(mbs, "java.nio:type=BufferPool" + ",name=" + "mapped", BufferPoolMXBean.class);

        List<String> labelNames = Arrays.asList("pool", "host");
        List<GaugeMetricFamily> bufferPoolGauges = new ArrayList<GaugeMetricFamily>();
        bufferPoolGauges.add(new GaugeMetricFamily("jvm_buffer_pool_used_bytes", "Used bytes of a given JVM buffer pool", labelNames));
        bufferPoolGauges.add(new GaugeMetricFamily("jvm_buffer_pool_capacity_bytes", "Bytes capacity of a given JVM buffer pool", labelNames));
        bufferPoolGauges.add(new GaugeMetricFamily("jvm_buffer_pool_used_buffers", "Used buffers of a given JVM buffer pool", labelNames));

        // Values must follow the order of labelNames, pool first and host second; both pools share
        // the same host value read once above.
        List directLabelValues = Arrays.asList("direct", host);
        List mappedLabelValues = Arrays.asList("mapped", host);
        // The indexes 0, 1 and 2 depend on the insertion order above: used bytes, capacity, buffer
        // count. For example, three direct buffers holding 8192 bytes would yield
        // used_buffers{pool="direct"} = 3.
        bufferPoolGauges.get(0).addMetric(directLabelValues, directBufferPoolMXBean.getMemoryUsed());
        bufferPoolGauges.get(0).addMetric(mappedLabelValues, mappedBufferPoolMXBean.getMemoryUsed());
        bufferPoolGauges.get(1).addMetric(directLabelValues,directBufferPoolMXBean.getTotalCapacity());
        bufferPoolGauges.get(1).addMetric(mappedLabelValues, mappedBufferPoolMXBean.getTotalCapacity());
        bufferPoolGauges.get(2).addMetric(directLabelValues, directBufferPoolMXBean.getCount());
        bufferPoolGauges.get(2).addMetric(mappedLabelValues, mappedBufferPoolMXBean.getCount());

        for(GaugeMetricFamily gauge : bufferPoolGauges){
            mfs.add(gauge);
        }

        return mfs;
    }

}
