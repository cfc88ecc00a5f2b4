/*
 * Finds every thread-pool configuration MBean on the remote server through a wildcard AMX query
 * and exports four of its settings as gauges. Each pool contributes one sample per gauge, labelled
 * with the pool's name key and the configured host. The four families are created only when the
 * query matches something, so a server without these MBeans yields an empty list.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

@Component
public class ThreadPoolMetricsServiceImpl implements MetricsService {

	@Override
	public List<Collector.MetricFamilySamples> collect() throws Exception {
		List<Collector.MetricFamilySamples> mfs=new ArrayList<Collector.MetricFamilySamples>();
		// The trailing name=* makes this a pattern, so queryNames returns every matching pool
		// rather than one fixed MBean.
		ObjectName ThreadPoolObjName = new ObjectName("amx:pp=/domain/configs/config[server-config]/thread-pools,type=thread-pool,name=*");
		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
		Set<ObjectName> ThreadPoolObjs = mbsc.queryNames(ThreadPoolObjName, null);
        if(ThreadPoolObjs.size()>0) {
			List<String> labelNameList=Arrays.asList("pool", "host");
            List<GaugeMetricFamily> ThreadPoolGauges=new ArrayList<GaugeMetricFamily>();
            // The help texts are passed through as they are. The families are addressed later by
            // index, so the order of these four adds fixes which attribute feeds which metric.
            ThreadPoolGauges.add(new GaugeMetricFamily("thread_pool_max_queue_size","队列中线程的最大数目,–1 值表示队列大小没有限制",labelNameList));
            ThreadPoolGauges.add(new GaugeMetricFamily("thread_pool_idle_thread_timeout_seconds","线程在池中保持空闲的最长时间。一旦超过此时间, 即从池中删除该线程",labelNameList));
            ThreadPoolGauges.add(new GaugeMetricFamily("thread_pool_min_thread_pool_size","线程池中线程的最小数目",labelNameList));
            ThreadPoolGauges.add(new GaugeMetricFamily("thread_pool_max_thread_pool_size","线程池中线程的最大数目",labelNameList));
            Iterator it = ThreadPoolObjs.iterator();
			while (it.hasNext()) {
				ObjectName Obj = (ObjectName) it.next();
				// The pool label is the name key of each matched ObjectName, so pools with
				// different names give distinct label sets.
				List<String> labelValueList=Arrays.asList(Obj.getKeyProperty("name"),ClientUtils.getInstance().getHost());
				// The attributes are read as strings and parsed, so a value of "-1" becomes -1.0.
				// A non-numeric string throws NumberFormatException out of collect, as does any
				// failed remote read, and then nothing is returned.
				ThreadPoolGauges.get(0).addMetric(labelValueList,Double.parseDouble((String) mbsc.getAttribute(Obj, "MaxQueueSize")));
				ThreadPoolGauges.get(1).addMetric(labelValueList,Double.parseDouble((String) mbsc.getAttribute(Obj, "IdleThreadTimeoutSeconds")));
				ThreadPoolGauges.get(2).addMetric(labelValueList,Double.parseDouble((String) mbsc.getAttribute(Obj, "MinThreadPoolSize")));
                ThreadPoolGauges.get(3).addMetric(labelValueList,Double.parseDouble((String) mbsc.getAttribute(Obj, "MaxThreadPoolSize")));
			}
			for (GaugeMetricFamily gauge : ThreadPoolGauges) {
		         mfs.add(gauge);
		    }
        }
		return mfs;
	}
}
