/*
 * Merges the Prometheus samples of every MetricsService bean into one list each time collect runs,
 * so a new metric source only has to be a MetricsService bean to be included.
 */
package com.fensalor.exporter.exporter;

import com.fensalor.exporter.metrics.MetricsService;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class FensalorExporter extends Collector
{

	@Autowired
	ApplicationContext context;

	@Override
	public List<MetricFamilySamples> collect()
	{
		List<MetricFamilySamples> mfs = new ArrayList<Collector.MetricFamilySamples>();

		// Beans are looked up again on every call instead of being cached.
		Map<String, MetricsService> services = context.getBeansOfType(MetricsService.class);
		for (MetricsService cs : services.values()) {
			try {
				mfs.addAll(cs.collect());
			}
			catch (Exception e) {
				// A failing service has its exception printed and is skipped, so the samples from
				// the other services are still returned.
				e.printStackTrace();
			}
		}

		return mfs;
	}
}
