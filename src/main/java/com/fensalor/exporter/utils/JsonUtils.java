/*
 * Turns a list of Prometheus metric families into one string, written through an in-memory
 * StringWriter.
 */
package com.fensalor.exporter.utils;

import io.prometheus.client.Collector;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

public class JsonUtils {

    /**
     * Writes the metric families in the Prometheus text format, version 0.0.4.
     */
    public static String getMetrics(List<Collector.MetricFamilySamples> mfs) {
        StringWriter writer = new StringWriter();
        try {
            TextFormat.write004(writer, Collections.enumeration(mfs));
        } catch (IOException e) {
            // write004 declares IOException although a StringWriter does no real I/O, so the
            // checked exception is wrapped to keep it out of the method signature.
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }
}
