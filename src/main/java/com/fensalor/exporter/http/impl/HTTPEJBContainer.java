/*
 * Reports EJB container, MDB container and EJB timer service configuration from the server-config
 * AMX MBeans, over the connection ClientUtils provides. Each of EJBConfig, MDBConfig and EJBTimer
 * named in attrName adds one wrapper object to data, always in that order. Scalar settings are
 * read one getAttribute call at a time and stored as their string form. Each section's Property
 * array of child MBeans is passed to HTTPUtils.getPropertoryJson with a new JSON array, which is
 * then stored under a section-specific key. Only the MDB section catches failures; an exception in
 * either of the other two ends the request.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;

@Service
public class HTTPEJBContainer implements HTTPService {

	@Override
	public String getJsonData(Map<String, Object> paramMap) throws Exception {
		JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);
		JSONArray jsonDataArray = new JSONArray();

		// Without attrName the list holds only null, so no section is built and data is [].
		String[] attrName = new String[1];
		String[] operatorName = new String[1];
		String[] pathValue = new String[1];
		if (paramMap.get("attrName") != null) {
			attrName = ((String) paramMap.get("attrName")).split(",");
		}
		if (paramMap.get("operatorName") != null) {
			operatorName = ((String) paramMap.get("operatorName")).split(",");
		}
		if (paramMap.get("pathValue") != null) {
			pathValue = ((String) paramMap.get("pathValue")).split(",");
		}
		List<String> attrNameList = Arrays.asList(attrName);

		MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();

		// EJB的配置信息
		if (attrNameList.contains("EJBConfig")) {
			JSONObject ejbConfigJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			JSONObject ejbJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			// The Property array is fetched before the scalar settings, so a missing ejb-container
			// MBean fails here first.
			ObjectName[] ejbPropeties = (ObjectName[]) mbsc.getAttribute(
					new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"), "Property");

			// A new ObjectName is built for each read. Each attribute is converted with toString,
			// so a null value throws a NullPointerException and ends the request.
			ejbJsonObject.put("SessionStore",
					mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"SessionStore").toString());
			ejbJsonObject
					.put("CommitOption",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config],type=ejb-container"),
									"CommitOption").toString());
			ejbJsonObject.put("SteadyPoolSize",
					mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"SteadyPoolSize").toString());
			ejbJsonObject.put("MaxPoolSize",
					mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"MaxPoolSize").toString());
			ejbJsonObject.put("PoolResizeQuantity",
					mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"PoolResizeQuantity").toString());
			ejbJsonObject
					.put("PoolIdleTimeoutInSeconds",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config],type=ejb-container"),
									"PoolIdleTimeoutInSeconds").toString());
			ejbJsonObject.put("MaxCacheSize",
					mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"MaxCacheSize").toString());
			ejbJsonObject.put("CacheResizeQuantity",
					mbsc.getAttribute(
							new ObjectName("amx:pp=/domain/configs/config[server-config],type=ejb-container"),
							"CacheResizeQuantity").toString());
			ejbJsonObject
					.put("RemovalTimeoutInSeconds",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config],type=ejb-container"),
									"RemovalTimeoutInSeconds").toString());
			ejbJsonObject
					.put("VictimSelectionPolicy",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config],type=ejb-container"),
									"VictimSelectionPolicy").toString());
			ejbJsonObject
					.put("CacheIdleTimeoutInSeconds",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config],type=ejb-container"),
									"CacheIdleTimeoutInSeconds").toString());

			// EJB的property
			if (ejbPropeties.length > 0) {
				// This array is built only for a non-empty Property array; otherwise the
				// EJBProperty key is left out entirely rather than written as [].
				JSONArray ejbJsonArray = new JSONArray();
				HTTPUtils.getPropertoryJson(mbsc, ejbPropeties, ejbJsonArray);
				ejbJsonObject.put("EJBProperty", ejbJsonArray);
			}

			ejbConfigJsonObject.put("EJBConfig", ejbJsonObject);
			jsonDataArray.add(ejbConfigJsonObject);
		}

		// MDB的配置信息
		if (attrNameList.contains("MDBConfig")) {
			JSONObject mdbconfigJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			JSONObject mdbJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			// This try covers the whole MDB section. If the mdb-container MBean or any of its
			// reads fails, the section is reported as the string "null" and the EJBTimer section
			// still runs.
			try {

				// As with the EJB section, the property list is read first and turned into
				// MDBProperty only when it is non-empty.
				ObjectName[] mdbPropeties = (ObjectName[]) mbsc.getAttribute(
						new ObjectName("amx:pp=/domain/configs/config[server-config],type=mdb-container"), "Property");
				mdbJsonObject
						.put("SteadyPoolSize",
								mbsc.getAttribute(
										new ObjectName(
												"amx:pp=/domain/configs/config[server-config],type=mdb-container"),
										"SteadyPoolSize").toString());
				mdbJsonObject.put("MaxPoolSize",
						mbsc.getAttribute(new ObjectName("amx:pp=/domain/configs/config[server-config],type=mdb-container"),
								"MaxPoolSize").toString());
				mdbJsonObject
						.put("PoolResizeQuantity",
								mbsc.getAttribute(
										new ObjectName(
												"amx:pp=/domain/configs/config[server-config],type=mdb-container"),
										"PoolResizeQuantity").toString());
				mdbJsonObject
						.put("IdleTimeoutInSeconds",
								mbsc.getAttribute(
										new ObjectName(
												"amx:pp=/domain/configs/config[server-config],type=mdb-container"),
										"IdleTimeoutInSeconds").toString());
				// mdb的property
				if (mdbPropeties.length > 0) {
					JSONArray mdbJsonArray = new JSONArray();
					HTTPUtils.getPropertoryJson(mbsc, mdbPropeties, mdbJsonArray);
					mdbJsonObject.put("MDBProperty", mdbJsonArray);
				}
				// The wrapper is added to data only after every read has succeeded, so a failure
				// never leaves a half-filled MDBConfig beside the "null" one.
				mdbconfigJsonObject.put("MDBConfig", mdbJsonObject);
				jsonDataArray.add(mdbconfigJsonObject);
			} catch (Exception e) {
				// The value is the four-letter string, not a JSON null, so consumers see
				// "MDBConfig":"null".
				mdbconfigJsonObject.put("MDBConfig", "null");
				jsonDataArray.add(mdbconfigJsonObject);
			}

		}

		// EJB Timer的配置信息
		if (attrNameList.contains("EJBTimer")) {
			JSONObject ejbTimerConfigJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			JSONObject ejbTimerJsonObject = new JSONObject(new LinkedHashMap<String, Object>());
			// The timer service MBean sits beneath ejb-container in the AMX path; unlike the MDB
			// section, failures here are not caught.
			ObjectName[] ejbTimerPropeties = (ObjectName[]) mbsc
					.getAttribute(
							new ObjectName(
									"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
							"Property");

			ejbTimerJsonObject
					.put("MinimumDeliveryIntervalInMillis",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
									"MinimumDeliveryIntervalInMillis").toString());
			ejbTimerJsonObject
					.put("MaxRedeliveries",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
									"MaxRedeliveries").toString());
			ejbTimerJsonObject
					.put("RedeliveryIntervalInternalInMillis",
							mbsc.getAttribute(
									new ObjectName(
											"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
									"RedeliveryIntervalInternalInMillis").toString());
			// TimerDatasource may be unset, so it is fetched once for the null check and again for
			// its value. A null becomes the string "null" instead of throwing on toString.
			if (mbsc.getAttribute(
					new ObjectName(
							"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
					"TimerDatasource") == null) {
				ejbTimerJsonObject.put("TimerDatasource", "null");
			} else {
				ejbTimerJsonObject
						.put("TimerDatasource",
								mbsc.getAttribute(
										new ObjectName(
												"amx:pp=/domain/configs/config[server-config]/ejb-container,type=ejb-timer-service"),
										"TimerDatasource").toString());
			}
			// As in the other sections, EJBTimerProperty appears only when the timer service has
			// at least one property.
			if (ejbTimerPropeties.length > 0) {
				JSONArray ejbTimerJsonArray = new JSONArray();
				HTTPUtils.getPropertoryJson(mbsc, ejbTimerPropeties, ejbTimerJsonArray);
				ejbTimerJsonObject.put("EJBTimerProperty", ejbTimerJsonArray);
			}
			ejbTimerConfigJsonObject.put("EJBTimer", ejbTimerJsonObject);
			jsonDataArray.add(ejbTimerConfigJsonObject);
		}

		// Sections appear in code order regardless of request order; for example, attrName
		// "EJBTimer,EJBConfig" yields [{EJBConfig}, {EJBTimer}].
		jsonObject.put("data", jsonDataArray);
		return jsonObject.toJSONString();
	}

}
