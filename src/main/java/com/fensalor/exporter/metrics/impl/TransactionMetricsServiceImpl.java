/*
 * Exports six transaction gauges labelled with the configured host: three settings from the
 * transaction-service configuration MBean and three counters from its monitoring MBean.
 * Configuration values arrive as strings and are parsed. Monitoring values arrive as CompositeData
 * whose count entry is turned into a string and parsed. Nothing is caught, so if either MBean or
 * any attribute is missing, collect throws and discards the gauges already built.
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
import javax.management.openmbean.CompositeData;

import org.springframework.stereotype.Component;

@Component
public class TransactionMetricsServiceImpl implements MetricsService {

	@Override
	public List<Collector.MetricFamilySamples> collect() throws Exception {
		List<Collector.MetricFamilySamples> mfs=new ArrayList<Collector.MetricFamilySamples>();
		ObjectName transactionObjn = new ObjectName("amx:pp=/domain/configs/config[server-config],type=transaction-service");
		// The monitoring MBean has a separate name from the configuration MBean, and the counters
		// read from it use lowercase attribute names.
		ObjectName transactionMomObjn = new ObjectName("amx:pp=/mon/server-mon[server],type=transaction-service-mon,name=transaction-service");
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        List<GaugeMetricFamily> transactionGauges=new ArrayList<GaugeMetricFamily>();
        List<String> lableValues=Collections.singletonList(ClientUtils.getInstance().getHost());
        // The help texts are passed through unchanged. The (String) cast requires the
        // configuration attribute to be a string, which is then parsed, so "0" becomes 0.0.
        transactionGauges.add(new GaugeMetricFamily("transaction_timeout_in_seconds","事务处理超时，如果没有响应, 则回退事务处理; 设置为 0 以禁用超时设置  ",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble((String) mbsc.getAttribute(transactionObjn,"TimeoutInSeconds"))));
        transactionGauges.add(new GaugeMetricFamily("transaction_retry_timeout_in_seconds","Fensalor Server 尝试连接到不可访问的服务器的时间 (单位); 默认为 600 秒",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble((String) mbsc.getAttribute(transactionObjn,"RetryTimeoutInSeconds"))));
        transactionGauges.add(new GaugeMetricFamily("transaction_keypoint_interval","关键点之间事务处理操作的数目 ，默认值为65536",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble((String) mbsc.getAttribute(transactionObjn,"KeypointInterval"))));
        // The attribute is cast to CompositeData, and its count entry is converted with toString
        // before parsing, which works whether the entry holds a number or a string. A null count
        // entry throws NullPointerException.
        transactionGauges.add(new GaugeMetricFamily("transaction_active_count","提供当前活跃的事务数",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble(((CompositeData) mbsc.getAttribute(transactionMomObjn,"activecount")).get("count").toString())));
        transactionGauges.add(new GaugeMetricFamily("transaction_rolledback_count","提供已回滚的事务数",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble(((CompositeData) mbsc.getAttribute(transactionMomObjn,"rolledbackcount")).get("count").toString())));
        transactionGauges.add(new GaugeMetricFamily("transaction_committed_count","提供已提交的事务数",Collections.singletonList("host")).addMetric(lableValues,Double.parseDouble(((CompositeData) mbsc.getAttribute(transactionMomObjn,"committedcount")).get("count").toString())));

        for (GaugeMetricFamily gauge : transactionGauges) {
			mfs.add(gauge);
	    }
		// Families are returned in the order added: the three settings first, then the active,
		// rolled-back and committed counts.
		return mfs;
	}

}
