/*
 * Exposes the exporter's collected metrics as UTF-8 plain text to GET requests on /metrics.
 */
package com.fensalor.exporter.controller;

import com.fensalor.exporter.exporter.FensalorExporter;
import com.fensalor.exporter.utils.JsonUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the metrics endpoint. Whatever fensalorExporter.collect() returns is converted to text by
 * JsonUtils.getMetrics.
 */
@Controller
public class MetricsController {

    @Autowired
    FensalorExporter fensalorExporter;

    @ResponseBody
    @RequestMapping(value= "metrics", produces = "text/plain; charset=utf-8", method = RequestMethod.GET)
    public String Metrics(){
        // collect() runs again on every request, so each response reflects the values at that
        // moment; nothing is cached here.
        return JsonUtils.getMetrics(fensalorExporter.collect());
    }
}
