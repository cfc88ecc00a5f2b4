/*
 * Turns the attributes of the AMX domain-root MBean into labels of one domain_info gauge whose
 * sample value is fixed. Eight attributes are read through the shared connection and stringified
 * in the same order as the label names. Any missing attribute or failed read aborts the whole call
 * with an exception.
 */
package com.fensalor.exporter.metrics.impl;

import com.fensalor.exporter.metrics.MetricsService;
import com.fensalor.exporter.utils.ClientUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

@Component
public class DomainMetricsServiceImpl implements MetricsService {

    @Override
    public List<Collector.MetricFamilySamples> collect() throws Exception {
        List<Collector.MetricFamilySamples> mfs = new ArrayList<>();
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();

        ObjectName domainObjn = new ObjectName("amx:pp=,type=domain-root");
        List<String> lableNames = new ArrayList<>();
        lableNames.add("application_server_full_version");
        lableNames.add("debug_port");
        lableNames.add("uptime_millis");
        lableNames.add("domain_dir");
        lableNames.add("instance_root");
        lableNames.add("appserver_domain_name");
        lableNames.add("install_dir");
        lableNames.add("config_dir");
        GaugeMetricFamily domainInfoGauge = new GaugeMetricFamily("domain_info", "domain_info", lableNames);

        // Values must be appended in exactly the order of lableNames above, since the gauge pairs
        // names and values by position.
        List<String> lableValues = new ArrayList<>();
        // getAttribute results are stringified directly, so a null attribute value makes toString
        // throw and no domain_info sample is produced.
        lableValues.add(mbsc.getAttribute(domainObjn, "ApplicationServerFullVersion").toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "DebugPort").toString());
        // UptimeMillis is cast to an array and only its first element is used. A non-array value
        // throws ClassCastException, and an empty array throws ArrayIndexOutOfBoundsException.
        Object[] uptimeMillis = (Object[])mbsc.getAttribute(domainObjn, "UptimeMillis");
        lableValues.add(uptimeMillis[0].toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "DomainDir").toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "InstanceRoot").toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "AppserverDomainName").toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "InstallDir").toString());
        lableValues.add(mbsc.getAttribute(domainObjn, "ConfigDir").toString());


        // The sample value is a constant 10.0; the information this gauge carries is in its
        // labels.
        domainInfoGauge.addMetric(lableValues, 10.0);
        mfs.add(domainInfoGauge);

        return mfs;
    }

}
