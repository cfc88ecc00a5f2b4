/*
 * Reports four thread counts of the remote JVM (current, daemon, peak and total started) as
 * single-sample gauges labelled with the configured host. A ThreadMXBean proxy over the shared
 * remote connection turns each getter into a separate remote call. The counts are therefore read
 * one after another rather than as one snapshot.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Thread counts come from the remote thread MXBean, so they describe the JVM of the configured
 * remote host that the host label names.
 */
@Component
public class ThreadsMetricsServiceImpl implements MetricsService {

	@Override
	public List<Collector.MetricFamilySamples> collect() throws Exception {
		List<Collector.MetricFamilySamples> mfs=new ArrayList<Collector.MetricFamilySamples>();
		List<String> lableValues=Collections.singletonList(ClientUtils.getInstance().getHost());
		// Every getter on this proxy goes over the remote connection; a failing call throws out of
		// collect, and no gauges are returned.
		ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(ClientUtils.getInstance().getMBeanServer(), "java.lang:type=Threading", ThreadMXBean.class);
		List<GaugeMetricFamily> threadsGauges=new ArrayList<GaugeMetricFamily>();
		// getThreadCount returns an int, which is widened to double; the label value list is
		// shared by all four gauges.
		threadsGauges.add(new GaugeMetricFamily("jvm_threads_current","thread count of a JVM",Collections.singletonList("host")).addMetric(lableValues,Integer.valueOf(threadMXBean.getThreadCount()).doubleValue()));
		threadsGauges.add(new GaugeMetricFamily("jvm_threads_daemon","Daemon thread count of a JVM",Collections.singletonList("host")).addMetric(lableValues,Integer.valueOf(threadMXBean.getDaemonThreadCount()).doubleValue()));
		threadsGauges.add(new GaugeMetricFamily("jvm_threads_peak","Peak thread count of a JVM",Collections.singletonList("host")).addMetric(lableValues,Integer.valueOf(threadMXBean.getPeakThreadCount()).doubleValue()));
		// getTotalStartedThreadCount returns a long, hence Long rather than Integer. It counts
		// every thread started since the JVM began, so it never falls, unlike the current and
		// daemon counts.
		threadsGauges.add(new GaugeMetricFamily("jvm_threads_total_started","Started thread count of a JVM",Collections.singletonList("host")).addMetric(lableValues,Long.valueOf(threadMXBean.getTotalStartedThreadCount()).doubleValue()));
		for (GaugeMetricFamily gauge : threadsGauges) {
	         mfs.add(gauge);
	    }
		return mfs;
	}
}
