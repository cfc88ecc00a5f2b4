/*
 * Reports class-loading counts of the JVM reached through ClientUtils as three host-labelled
 * gauges. A ClassLoadingMXBean proxy is created on each call, and its three counters are read into
 * gauges built in a fixed order. The gauges are then copied into the returned list, and any remote
 * read failure is thrown to the caller.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ClassLoadingMetricsServiceImpl implements MetricsService {
    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        // Read through the remote MBean connection, like the other services, so the counts describe
        // the server's JVM that the host label names.
        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.newPlatformMXBeanProxy(ClientUtils.getInstance().getMBeanServer(), "java.lang:type=ClassLoading", ClassLoadingMXBean.class);

        //创建ClassLoading指标集合
        List<GaugeMetricFamily> classLoadingGauges = new ArrayList<GaugeMetricFamily>();
        // Only the host label is used, because a JVM has a single class-loading bean, so each
        // gauge carries exactly one sample.
        List<String> labelNames = Collections.singletonList("host");
        classLoadingGauges.add(new GaugeMetricFamily("jvm_classes_total_loaded", "The total number of classes that have been loaded since the JVM has started execution", labelNames));
        classLoadingGauges.add(new GaugeMetricFamily("jvm_classes_loaded", "The number of classes that are currently loaded in the JVM", labelNames));
        classLoadingGauges.add(new GaugeMetricFamily("jvm_classes_unloaded", "The number of classes that are currently unloaded in the JVM", labelNames));
        //添加到指标集合中
        List<String> lableValues = Collections.singletonList(ClientUtils.getInstance().getHost());
        // Index 0 is the cumulative loaded count since start, index 1 the currently loaded count,
        // and index 2 the MXBean's unloaded count since start. The long counters are widened to
        // double.
        classLoadingGauges.get(0).addMetric(lableValues, classLoadingMXBean.getTotalLoadedClassCount());
        classLoadingGauges.get(1).addMetric(lableValues, classLoadingMXBean.getLoadedClassCount());
        classLoadingGauges.get(2).addMetric(lableValues, classLoadingMXBean.getUnloadedClassCount());
        for(GaugeMetricFamily gauge : classLoadingGauges){
            mfs.add(gauge);
        }

        return mfs;
    }
}
