/*
 * Reports two host-labelled health gauges on every scrape: whether the exporter is running, and
 * whether ClientUtils currently holds a JMX connection. Neither gauge reads any remote attribute,
 * so this service produces output even when the JMX target is unreachable.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ExporterStatusMetricsServiceImpl implements MetricsService {
    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        List<String> lableValues = Collections.singletonList(ClientUtils.getInstance().getHost());
        List<GaugeMetricFamily> exporterStatusGauges = new ArrayList<>();
        // The value is a constant 1.0, because a sample only exists when this code runs and
        // answers a scrape.
        exporterStatusGauges.add(new GaugeMetricFamily("exporter_running_status", "The exporter running status;running:1,closed:0", Collections.singletonList("host"))
                .addMetric(lableValues, 1.0));

        // Only a null MBeanServerConnection counts as refused (0.0); any non-null connection is
        // reported as 1.0 without being checked by a remote call.
        exporterStatusGauges.add(new GaugeMetricFamily("jmx_connection_status", "Jmx connection status;connected:1,refused:0", Collections.singletonList("host"))
                .addMetric(lableValues, ClientUtils.getInstance().getMBeanServer() == null ? 0.0 : 1.0));
        for(GaugeMetricFamily gauge : exporterStatusGauges){
            mfs.add(gauge);
        }
        return mfs;
    }
}
