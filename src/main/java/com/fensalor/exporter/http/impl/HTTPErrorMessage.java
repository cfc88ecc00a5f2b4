/*
 * Serializes the given error-message map to a JSON string by passing it to HTTPUtils.getJsonObject
 * and returning that object's text unchanged; no fields are added.
 */
package com.fensalor.exporter.http.impl;

import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * ErrorMessage获取对象
 * <p>根据传入错误消息对象 -> 封装返回</p>
 *
 */
@Service
public class HTTPErrorMessage implements HTTPService{

	//根据传入配置参数获取JSon串
	@Override
	public String getJsonData(Map<String, Object> errorMessage) {
		return HTTPUtils.getJsonObject(errorMessage).toJSONString();
	}
}
