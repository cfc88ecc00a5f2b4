/*
 * Describes the exporter's own JVM, not the remote one: unlike the other collectors, it reads the
 * local RuntimeMXBean. The version, vendor, class path, library path and start time are therefore
 * those of this process. jvm_info carries its data in labels with a constant value of 1, and
 * process_start_time_seconds is a single unlabelled sample.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RunTimeMetricsServiceImpl implements MetricsService {

	@Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<Collector.MetricFamilySamples>();
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Slot 0 holds the labelled info family and slot 1 the start time; both are added to the
        // result in that order.
        GaugeMetricFamily[] jvmInfoGauge = new GaugeMetricFamily[2];
        List<String> lableNames = new ArrayList<String>();
        lableNames.add("version");
         lableNames.add("vendor");
         lableNames.add("class_path");
        lableNames.add("library_path");
        jvmInfoGauge[0] = new GaugeMetricFamily("jvm_info", "jvm_info", lableNames);
        // Values are added in the same order as the label names, so the spec version pairs with
        // version, the spec vendor with vendor, and so on.
        List<String> lableValues = new ArrayList<String>();
        lableValues.add(runtimeMXBean.getSpecVersion());
        lableValues.add(runtimeMXBean.getSpecVendor());
        lableValues.add(runtimeMXBean.getClassPath());
        lableValues.add(runtimeMXBean.getLibraryPath());
        // The value is always 1; the information lives in the label values, not in the number.
        jvmInfoGauge[0].addMetric(lableValues, 1);
        // getStartTime returns milliseconds; dividing by 1000.0 gives the seconds of the name.
        jvmInfoGauge[1] = new GaugeMetricFamily("process_start_time_seconds", "Start time of the process since unix epoch in seconds", runtimeMXBean.getStartTime() / 1000.0);
        mfs.add(jvmInfoGauge[0]);
        mfs.add(jvmInfoGauge[1]);
         return mfs;
    }
}
