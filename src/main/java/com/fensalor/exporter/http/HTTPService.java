/*
 * Contract for handlers that turn a parameter map into a JSON string.
 */
package com.fensalor.exporter.http;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface HTTPService
{
	public String getJsonData(Map<String, Object> paramMap) throws Exception;
}
