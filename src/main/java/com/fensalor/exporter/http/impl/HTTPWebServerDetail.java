package com.fensalor.exporter.http.impl;

import com.fensalor.exporter.http.HTTPService;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Registered as a service but always returns null in place of a JSON string.
 */
@Service

public class HTTPWebServerDetail implements HTTPService{
    @Override
    public String getJsonData(Map<String,Object> paramMap) throws Exception{
        return null;
    }
}
