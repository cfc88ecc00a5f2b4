/*
 * Builds nine single-sample gauges, labelled with the configured host, from attributes of the
 * remote JVM's OperatingSystem and Runtime MBeans. The gauges cover CPU loads, memory and swap
 * sizes, the processor count and the JVM start time. Nothing is caught, so a missing attribute, a
 * connection failure or an attribute of an unexpected type throws out of collect, and none of the
 * gauges is returned.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

@Component
public class OperatingSystemIMetricsServiceImpl implements MetricsService {

    @Override
	public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs=new ArrayList<Collector.MetricFamilySamples>();
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        // Both are fixed platform MBean names, and both are read over the same remote connection.
        ObjectName operatingSystemObjName = new ObjectName("java.lang:type=OperatingSystem");
        ObjectName runtimeObjName = new ObjectName("java.lang:type=Runtime");
        List<GaugeMetricFamily> operatingSystemGauges=new ArrayList<GaugeMetricFamily>();
        // With one label name and one value, every gauge built here carries exactly one sample.
        List<String> labelNames=Collections.singletonList("host");
        List<String> labelValues = Collections.singletonList(ClientUtils.getInstance().getHost());
        // Casting the Object attribute straight to double requires it to be a Double; any other
        // runtime type throws ClassCastException.
        operatingSystemGauges.add(new GaugeMetricFamily("system_cpu_load","System CPU load",labelNames).addMetric(labelValues,(double) mbsc.getAttribute(operatingSystemObjName, "SystemCpuLoad")));
        operatingSystemGauges.add(new GaugeMetricFamily("process_cpu_load","Process CPU load",labelNames).addMetric(labelValues,(double) mbsc.getAttribute(operatingSystemObjName, "ProcessCpuLoad")));
        // The size attributes must come back as Long for the (long) cast to succeed; the value is
        // then widened to double for the gauge.
        operatingSystemGauges.add(new GaugeMetricFamily("committed_virtual_memory_size_bytes","Committed virtual memory bytes",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(operatingSystemObjName, "CommittedVirtualMemorySize")).doubleValue()));
        operatingSystemGauges.add(new GaugeMetricFamily("physical_memory_total_size_bytes","Total physical memory bytes",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(operatingSystemObjName, "TotalPhysicalMemorySize")).doubleValue()));
        operatingSystemGauges.add(new GaugeMetricFamily("free_physical_memory_size_bytes","Free physical memory bytes",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(operatingSystemObjName, "FreePhysicalMemorySize")).doubleValue()));
        operatingSystemGauges.add(new GaugeMetricFamily("swap_space_total_size_bytes","Total swap space bytes",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(operatingSystemObjName, "TotalSwapSpaceSize")).doubleValue()));
        operatingSystemGauges.add(new GaugeMetricFamily("free_swap_space_size_bytes","Free swap space bytes",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(operatingSystemObjName, "FreeSwapSpaceSize")).doubleValue()));
        // AvailableProcessors must come back as an Integer for the (int) cast.
        operatingSystemGauges.add(new GaugeMetricFamily("system_cpu_core_num","CPU core number",labelNames).addMetric(labelValues,Integer.valueOf((int) mbsc.getAttribute(operatingSystemObjName, "AvailableProcessors")).doubleValue()));
        // StartTime is in milliseconds since the epoch; dividing by 1000.0 gives seconds.
        operatingSystemGauges.add(new GaugeMetricFamily("system_start_runtime_seconds","System start time",labelNames).addMetric(labelValues,Long.valueOf((long) mbsc.getAttribute(runtimeObjName, "StartTime")).doubleValue() / 1000.0));
        for (GaugeMetricFamily gauge : operatingSystemGauges) {
            mfs.add(gauge);
        }
        // Families are returned in the order they were added, with the start time last.
        return mfs;
	}
}
