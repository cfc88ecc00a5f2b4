/*
 * Publishes EJB container settings and EJB timer service settings from two AMX configuration
 * MBeans as one host-labelled gauge per attribute. Every attribute is fetched through the shared
 * ClientUtils connection, cast to String and parsed to a double. Each GaugeMetricFamily is built
 * and filled in one chained expression, because addMetric returns the same family. The gauges
 * reach the result list in the order they are added here.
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
public class EJBServiceMetricsServiceImpl implements MetricsService {
    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        // This name selects the ejb-container element of the server-config configuration; the
        // first eight gauges read from it.
        ObjectName ejbObjn = new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container");
        // The timer-service MBean sits under the ejb-container path; the last three gauges read
        // from it.
        ObjectName ejbTimerObjn = new ObjectName("amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service");
        // One shared host value list is used for every gauge, matching the single host label name
        // passed to each constructor.
        List<String> lableValues = Collections.singletonList(ClientUtils.getInstance().getHost());
        List<GaugeMetricFamily> ejbServiceGauges = new ArrayList<>();
        // Each attribute is expected to be a numeric String, so "512" becomes 512.0. A non-String
        // value throws ClassCastException, a non-numeric string throws NumberFormatException, and
        // a null value makes parseDouble throw NullPointerException; any of these aborts the whole
        // call.
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_max_pool_size", "可以为满足客户机请求而创建的连接的最大数目", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "MaxPoolSize"))));

        ejbServiceGauges.add(new GaugeMetricFamily("ejb_max_cache_size", "最大高速缓存大小，默认值为 512 个 Bean", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "MaxCacheSize"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_cache_resize_quantity", "高速缓存已满时要钝化的 Bean 的数目; 默认值为 32",Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "CacheResizeQuantity"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_pool_idle_timeout_in_seconds", "池空闲超时时间，单位为秒", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "PoolIdleTimeoutInSeconds"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_removal_timeout_in_seconds", "删除超时，默认值为 5400 秒 ", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "RemovalTimeoutInSeconds"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_cache_idle_timeout_in_seconds", "高速缓存可以保持空闲的最长时间 ，单位为秒 ", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "CacheIdleTimeoutInSeconds"))));

        // The remaining container gauges read the pool's steady size and resize quantity from the
        // same ejbObjn.
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_steady_pool_size", "在池中维护的连接的最小和初始数目", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "SteadyPoolSize"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_pool_resize_quantity", "池空闲超时到期时要删除的连接的数目 ", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbObjn, "PoolResizeQuantity"))));
        // From here on, the attributes come from ejbTimerObjn, not ejbObjn. The metric name is
        // what scrapers see, so changing it renames the series even though the attribute stays the
        // same.
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_redelivery_internal_in_millis", "两次重新传送之间的时间 ，单位为毫秒 ", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbTimerObjn, "RedeliveryIntervalInternalInMillis"))));
        // The metric name differs from the attribute MinimumDeliveryIntervalInMillis; the value is
        // that attribute parsed as milliseconds.
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_minimum_delivery_internal_in_millis", "服务传送请求的频率 ,单位为毫秒", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbTimerObjn, "MinimumDeliveryIntervalInMillis"))));
        ejbServiceGauges.add(new GaugeMetricFamily("ejb_max_redeliveries", "尝试重新传送失败的通知的次数", Collections.singletonList("host"))
                .addMetric(lableValues, Double.parseDouble((String)mbsc.getAttribute(ejbTimerObjn, "MaxRedeliveries"))));

        for(GaugeMetricFamily gauge : ejbServiceGauges){
            mfs.add(gauge);
        }
        return mfs;
    }

}
