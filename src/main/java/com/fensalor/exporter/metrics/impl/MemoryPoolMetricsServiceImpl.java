/*
 * Reads usage of six named memory pools from the remote JVM's MBean server and turns them into
 * four Prometheus gauge families: used, committed, max and init bytes. Each family holds one
 * sample per pool, labelled with the pool name and the configured host. All six reads sit in one
 * try block, and the gauges are built only if every read succeeded, so the result is either all 24
 * samples or an empty list. Failures are printed rather than thrown, so a missing pool gives the
 * caller an empty result and no error.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component implementing MetricsService; it holds no fields, so every
 * collect call makes fresh remote reads.
 */
@Component
public class MemoryPoolMetricsServiceImpl implements MetricsService {

    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<Collector.MetricFamilySamples>();
        // Each usage starts as null so that the check after the try block can tell which reads
        // completed.
        MemoryUsage codeCacheUsage  = null;
        MemoryUsage metaspaceUsage = null;
        MemoryUsage compressedClassSpaceUsage = null;
        MemoryUsage edenSpaceUsage = null;
        MemoryUsage survivorSpaceUsage = null;
        MemoryUsage oldGenUsage = null;
        // Host and connection both come from the shared ClientUtils singleton; the host is used
        // only as a label value.
        String host = ClientUtils.getInstance().getHost();
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        try {
            // The reads run in order, and the first one that throws skips all later ones, for
            // example when the remote JVM has no pool of that exact name. The PS names are the
            // parallel collector's pool names, so on a JVM using another collector the Eden read
            // fails and the three heap pools stay null.
            codeCacheUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=Code Cache"), "Usage"));
		    metaspaceUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=Metaspace"), "Usage"));
		    compressedClassSpaceUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=Compressed Class Space"), "Usage"));
		    edenSpaceUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=PS Eden Space"), "Usage"));
		    survivorSpaceUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=PS Survivor Space"), "Usage"));
		    oldGenUsage = MemoryUsage.from((CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=MemoryPool,name=PS Old Gen"), "Usage"));
        }catch(Exception e){
            // Any exception, whether a connection error, a missing MBean or a failed cast, is only
            // printed; collect goes on with whatever reads finished before it.
            e.printStackTrace();
        }
        // All six must be non-null. If, say, the Metaspace read threw, Compressed Class Space and
        // the heap pools were never read, this test fails, and an empty list is returned.
        if(null != codeCacheUsage && null != metaspaceUsage && null != compressedClassSpaceUsage
          && null != edenSpaceUsage && null != survivorSpaceUsage && null != oldGenUsage){
            List<GaugeMetricFamily> memoryPoolGauges=new ArrayList<GaugeMetricFamily>();
            // Every label value list below puts the pool name first and the host second, to match
            // the order of these names.
            List<String> labelNames=Arrays.asList("pool", "host");
            List<String> cacheLabelValues = Arrays.asList("Code Cache", host);
            List<String> metaLabelValues = Arrays.asList("Metaspace", host);
            List<String> compLabelValues = Arrays.asList("Compressed Class Space", host);
            List<String> edenLabelValues = Arrays.asList("PS Eden Space", host);
            List<String> survLabelValues = Arrays.asList("PS Survivor Space", host);
            List<String> oldgLabelValues = Arrays.asList("PS Old Gen", host);
            // Each getUsed long is widened to double, and the six addMetric calls chain onto the
            // same family, giving one sample per pool.
            memoryPoolGauges.add(new GaugeMetricFamily("jvm_memory_pool_bytes_used","Used bytes of a given JVM memory pool",labelNames).addMetric(cacheLabelValues,Long.valueOf(codeCacheUsage.getUsed()).doubleValue()).
                        addMetric(metaLabelValues,Long.valueOf(metaspaceUsage.getUsed()).doubleValue()).
                        addMetric(compLabelValues,Long.valueOf(compressedClassSpaceUsage.getUsed()).doubleValue()).
                        addMetric(edenLabelValues,Long.valueOf(edenSpaceUsage.getUsed()).doubleValue()).
                        addMetric(survLabelValues,Long.valueOf(survivorSpaceUsage.getUsed()).doubleValue()).
                        addMetric(oldgLabelValues,Long.valueOf(oldGenUsage.getUsed()).doubleValue()));
            memoryPoolGauges.add(new GaugeMetricFamily("jvm_memory_pool_bytes_committed","Committed bytes of a given JVM memory pool",labelNames).addMetric(cacheLabelValues,Long.valueOf(codeCacheUsage.getCommitted()).doubleValue()).
                        addMetric(metaLabelValues,Long.valueOf(metaspaceUsage.getCommitted()).doubleValue()).
                        addMetric(compLabelValues,Long.valueOf(compressedClassSpaceUsage.getCommitted()).doubleValue()).
                        addMetric(edenLabelValues,Long.valueOf(edenSpaceUsage.getCommitted()).doubleValue()).
                        addMetric(survLabelValues,Long.valueOf(survivorSpaceUsage.getCommitted()).doubleValue()).
                        addMetric(oldgLabelValues,Long.valueOf(oldGenUsage.getCommitted()).doubleValue()));
            // MemoryUsage reports -1 when a pool has no defined maximum, and that is exported as
            // -1.0 rather than skipped.
            memoryPoolGauges.add(new GaugeMetricFamily("jvm_memory_pool_bytes_max","Max bytes of a given JVM memory pool",labelNames).addMetric(cacheLabelValues,Long.valueOf(codeCacheUsage.getMax()).doubleValue()).
                        addMetric(metaLabelValues,Long.valueOf(metaspaceUsage.getMax()).doubleValue()).
                        addMetric(compLabelValues,Long.valueOf(compressedClassSpaceUsage.getMax()).doubleValue()).
                        addMetric(edenLabelValues,Long.valueOf(edenSpaceUsage.getMax()).doubleValue()).
                        addMetric(survLabelValues,Long.valueOf(survivorSpaceUsage.getMax()).doubleValue()).
                        addMetric(oldgLabelValues,Long.valueOf(oldGenUsage.getMax()).doubleValue()));
            // Init can likewise be -1 when undefined, and it passes through the same way.
            memoryPoolGauges.add(new GaugeMetricFamily("jvm_memory_pool_bytes_init","Initial bytes of a given JVM memory pool",labelNames).addMetric(cacheLabelValues,Long.valueOf(codeCacheUsage.getInit()).doubleValue()).
                        addMetric(metaLabelValues,Long.valueOf(metaspaceUsage.getInit()).doubleValue()).
                        addMetric(compLabelValues,Long.valueOf(compressedClassSpaceUsage.getInit()).doubleValue()).
                        addMetric(edenLabelValues,Long.valueOf(edenSpaceUsage.getInit()).doubleValue()).
                        addMetric(survLabelValues,Long.valueOf(survivorSpaceUsage.getInit()).doubleValue()).
                        addMetric(oldgLabelValues,Long.valueOf(oldGenUsage.getInit()).doubleValue()));
            for (GaugeMetricFamily gauge : memoryPoolGauges) {
                mfs.add(gauge);
            }            
        } 
        // The list is empty when any pool read failed; otherwise it holds four families in the
        // order used, committed, max, init.
        return mfs;
    }
}
