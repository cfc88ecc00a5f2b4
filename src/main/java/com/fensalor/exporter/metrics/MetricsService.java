/*
 * Declares the single collect operation that every metrics service in this package implements,
 * returning Prometheus metric families and allowed to throw any exception.
 */
package com.fensalor.exporter.metrics;

import io.prometheus.client.Collector;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface MetricsService {
    /**
     *MFS 指标集合
     *
     * @return 指标集合
     */
    List<Collector.MetricFamilySamples> collect() throws Exception;
}
