/*
 * Serves a threading query against a monitored JVM over JMX. It builds a ThreadMXBean proxy on the
 * connection from ClientUtils and copies each attribute named in attrName into one
 * insertion-ordered JSON object. It then parses operatorName into an ordered operation-to-argument
 * map and runs it through excuteOperator, whose helpers write their results into that same object.
 * Within an argument, '|' separates parameters and "[a,b]" gives an id list. The object becomes
 * the only element of the data array in the envelope from HTTPUtils.getJsonObject, and that
 * envelope is returned as a JSON string.
 */
package com.fensalor.exporter.http.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fensalor.exporter.http.HTTPService;
import com.fensalor.exporter.utils.ClientUtils;
import com.fensalor.exporter.utils.HTTPUtils;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.springframework.stereotype.Service;

/**
 * Spring bean implementing HTTPService with no fields, so each request works only on its own
 * locals and the connection fetched at call time.
 */
@Service
public class HTTPJVMThreadingDetail implements HTTPService {

    /**
     * Attributes are read before any operation runs. With "PeakThreadCount" in attrName and
     * "resetPeakThreadCount" in operatorName, the response therefore shows the peak as it was
     * before the reset.
     */
    public String getJsonData(Map<String, Object> paramMap) throws Exception {

        JSONObject jsonObject = HTTPUtils.getJsonObject(paramMap);

        JSONArray jsonDataArray = new JSONArray();


        // An unset parameter leaves a one-element array holding null, so the list built from it
        // contains only null and none of the attribute checks below matches.
        String[] attrName = new String[1];
        String[] operatorName = new String[1];
        String[] pathValue = new String[1];

        if (paramMap.get("attrName")!=null){
            // The split is on plain commas with no trimming, so "ThreadCount, PeakThreadCount"
            // yields " PeakThreadCount", which matches no check because the leading space is kept.
            attrName = ((String)paramMap.get("attrName")).split(",");
        }
        if (paramMap.get("pathValue")!=null){
            pathValue = ((String)paramMap.get("pathValue")).split(",");
        }

        // The platform proxy below forwards each getter to this connection when it is called, so
        // every requested attribute is its own remote read against the monitored JVM.
        MBeanServerConnection mbsc = ClientUtils.getInstance().getMBeanServer();
        List<String> attrNameList= Arrays.asList(attrName);
        // The LinkedHashMap backing keeps key order: attributes come first, in the order of the
        // checks below rather than the request order, then operation results in operation order.
        JSONObject threadingJson = new JSONObject(new LinkedHashMap());





        // The com.sun.management subtype is used so the allocated-bytes calls are available on the
        // proxy bound to the standard Threading ObjectName.
        com.sun.management.ThreadMXBean threadMXBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=Threading", com.sun.management.ThreadMXBean.class);
        if (attrNameList.contains("AllThreadIds")){
            // The id array is stored as its Arrays.toString text, such as "[1, 2, 5]", not as a
            // JSON array.
            threadingJson.put("AllThreadIds",Arrays.toString(threadMXBean.getAllThreadIds()));
        }

        if (attrNameList.contains("CurrentThreadCpuTime")){
            // Through the remote proxy, the current thread is the thread in the monitored JVM that
            // serves this MBean request, not a thread of this exporter.
            threadingJson.put("CurrentThreadCpuTime",threadMXBean.getCurrentThreadCpuTime());
        }

        if (attrNameList.contains("CurrentThreadCpuTimeSupported")){
            threadingJson.put("CurrentThreadCpuTimeSupported",threadMXBean.isCurrentThreadCpuTimeSupported());
        }

        if (attrNameList.contains("CurrentThreadUserTime")){
            threadingJson.put("CurrentThreadUserTime",threadMXBean.getCurrentThreadUserTime());
        }
        if (attrNameList.contains("DaemonThreadCount")){
            threadingJson.put("DaemonThreadCount",threadMXBean.getDaemonThreadCount());
        }
        if (attrNameList.contains("ObjectMonitorUsageSupported")){
            threadingJson.put("ObjectMonitorUsageSupported",threadMXBean.isObjectMonitorUsageSupported());
        }
        if (attrNameList.contains("ObjectName")){
            threadingJson.put("ObjectName",threadMXBean.getObjectName());
        }

        if (attrNameList.contains("PeakThreadCount")){
            threadingJson.put("PeakThreadCount",threadMXBean.getPeakThreadCount());
        }

        if (attrNameList.contains("SynchronizerUsageSupported")){
            threadingJson.put("SynchronizerUsageSupported",threadMXBean.isSynchronizerUsageSupported());
        }

        if (attrNameList.contains("ThreadAllocatedMemoryEnabled")){
            threadingJson.put("ThreadAllocatedMemoryEnabled",threadMXBean.isThreadAllocatedMemoryEnabled());
        }

        if (attrNameList.contains("ThreadAllocatedMemorySupported")){
            threadingJson.put("ThreadAllocatedMemorySupported",threadMXBean.isThreadAllocatedMemorySupported());
        }

        if (attrNameList.contains("ThreadContentionMonitoringEnabled")){
            threadingJson.put("ThreadContentionMonitoringEnabled",threadMXBean.isThreadContentionMonitoringEnabled());
        }

        if (attrNameList.contains("ThreadContentionMonitoringSupported")){
            threadingJson.put("ThreadContentionMonitoringSupported",threadMXBean.isThreadContentionMonitoringSupported());
        }
        if (attrNameList.contains("ThreadCount")){
            threadingJson.put("ThreadCount",threadMXBean.getThreadCount());
        }
        if (attrNameList.contains("ThreadCpuTimeEnabled")) {
            threadingJson.put("ThreadCpuTimeEnabled",threadMXBean.isThreadCpuTimeEnabled());
        }
        if (attrNameList.contains("ThreadCpuTimeSupported")) {
            threadingJson.put("ThreadCpuTimeSupported",threadMXBean.isThreadCpuTimeSupported());
        }
        if (attrNameList.contains("TotalStartedThreadCount")) {
            threadingJson.put("TotalStartedThreadCount",threadMXBean.getTotalStartedThreadCount());
        }


        // Each entry is "operation:argument", so "getThreadCpuTime:[1,2],resetPeakThreadCount"
        // gives two operations. Only commas outside "[...]" separate entries, so a list argument
        // such as "[1,2]" stays whole.
        if (paramMap.get("operatorName")!=null){
            // The lookahead rejects a comma when a ']' appears ahead before any '['. In
            // "a:[1,2],b", the inner comma sees "2]" ahead and is kept, while the comma after ']'
            // sees no ']' ahead and splits.
            operatorName = ((String)paramMap.get("operatorName")).split(",(?![^\\[]*\\])");
            List<String> operatorNameList= Arrays.asList(operatorName);
            //操作格式为 "操作名:参数"，同名操作只取第一个
            Map<String,String> operatorMap = new LinkedHashMap<>();
            for (String operatorString:operatorNameList){
                // The split has no limit, so an entry with two colons gives three parts and is
                // dropped by both length checks. "getThreadInfo:" gives one part because trailing
                // empty strings are removed, so it is stored with a null argument.
                String[] operatorStrings = operatorString.split(":");
                if (!operatorMap.containsKey(operatorStrings[0])){
                    if (operatorStrings.length==1){
                        // A bare name keeps a null value, so containsKey still marks it as seen
                        // and a later duplicate is skipped.
                        operatorMap.put(operatorStrings[0],null);
                    }
                    if (operatorStrings.length==2){
                        operatorMap.put(operatorStrings[0],operatorStrings[1]);
                    }
                }
            }
            // Operations run in the order their names first appeared in the request.
            excuteOperator(operatorMap,threadMXBean,threadingJson);

        }
        // The data array always holds exactly one object, which is empty when neither an attribute
        // nor an operation produced a key.
        jsonDataArray.add(threadingJson);

        jsonObject.put("data",jsonDataArray);

        return jsonObject.toJSONString();
    }

    /**
     * Dispatch is by exact, case-sensitive name, and an unrecognised name adds no key.
     */
    private void excuteOperator(Map<String,String> operatorMap,com.sun.management.ThreadMXBean threadMXBean,JSONObject threadingJson){
        // getThreadCpuTime, getThreadUserTime, getThreadAllocatedBytes, getThreadInfo and
        // dumpAllThreads split their argument; when no ":argument" was given they write no key.
        Iterator<String> it = operatorMap.keySet().iterator();

        while (it.hasNext()){
            String key = it.next();
            String value = operatorMap.get(key);

            if(key.equals("getThreadCpuTime")){
                getThreadCpuTime(value,threadMXBean,threadingJson);
            }else if(key.equals("getThreadUserTime")){
                getThreadUserTime(value,threadMXBean,threadingJson);

            }else if(key.equals("getThreadAllocatedBytes")){
                getThreadAllocatedBytes(value,threadMXBean,threadingJson);

            }else if(key.equals("getThreadInfo")){
                getThreadInfo(value,threadMXBean,threadingJson);

            }else if(key.equals("findMonitorDeadlockedThreads")){
                // findMonitorDeadlockedThreads returns null when no threads are deadlocked, and
                // Arrays.toString turns that into the text "null".
                threadingJson.put("findMonitorDeadlockedThreads",Arrays.toString(threadMXBean.findMonitorDeadlockedThreads()));

            }else if(key.equals("resetPeakThreadCount")){
                // This changes the peak count inside the monitored JVM, beyond this response, and
                // the stored "NULL" only records that the reset ran.
                threadMXBean.resetPeakThreadCount();
                threadingJson.put("resetPeakThreadCount","NULL");

            }else if(key.equals("findDeadlockedThreads")){
                // This also covers deadlocks on ownable synchronizers, and a null result is stored
                // as the text "null" in the same way.
                threadingJson.put("findDeadlockedThreads",Arrays.toString(threadMXBean.findDeadlockedThreads()));

            }else if(key.equals("dumpAllThreads")){
                // The operation needs exactly two boolean parameters, as in
                // "dumpAllThreads:true|false" for locked monitors and locked synchronizers.
                getdumpAllThreads(value,threadMXBean,threadingJson);
            }
        }
    }


    /**
     * The number of '|' parts picks the ThreadMXBean overload: one part means ids only, two adds a
     * maximum stack depth, and three adds the lockedMonitors and lockedSynchronizers flags. For
     * example, "[1,2]|5" calls getThreadInfo(new long[]{1,2}, 5). Any form that fails the checks
     * leaves the key absent.
     */
    private void getThreadInfo(String value,com.sun.management.ThreadMXBean threadMXBean,JSONObject threadingJson){
        String[] values = value == null ? new String[0] : value.split("\\|");
        if (values.length==1){
            // A list must start with '[' and end with ']'. Its inner text is split on commas and
            // each part is parsed as a long, so "[3,7]" becomes {3, 7}.
            if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                String subString = values[0].substring(1,values[0].length()-1);
                String[] subStrings = subString.split(",");
                long[] longs = new long[subStrings.length];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = Long.valueOf(subStrings[i]);
                // The MBean is queried once for the null test and again for the stored value, so
                // two separate snapshots are taken.
                if(threadMXBean.getThreadInfo(longs)==null){
                    threadingJson.put("getThreadInfo","null");
                }else {
                    // The array is stored as text built from each ThreadInfo's toString, and an id
                    // whose thread is not alive prints as null.
                    threadingJson.put("getThreadInfo",Arrays.toString(threadMXBean.getThreadInfo(longs)));
                }
            }else if (values[0].matches("\\d*")){
                if ( threadMXBean.getThreadInfo(Long.valueOf(values[0]))==null){
                    threadingJson.put("getThreadInfo","null");
                }else {
                     // Here the ThreadInfo object itself is put, so fastjson serializes it as an
                     // object, whereas the two-part single-id form below stores its toString text.
                     threadingJson.put("getThreadInfo", threadMXBean.getThreadInfo(Long.valueOf(values[0])));
                }
            }
        }else if (values.length==2){
            // The second part is the maximum stack depth and must be digits, so "5|10" asks for
            // thread 5 with at most 10 frames.
            if (values[1].matches("\\d*")){
                if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                    String subString = values[0].substring(1,values[0].length()-1);
                    String[] subStrings = subString.split(",");
                    long[] longs = new long[subStrings.length];
                    for (int i = 0; i < longs.length; i++)
                        longs[i] = Long.valueOf(subStrings[i]);
                    if(threadMXBean.getThreadInfo(longs, Integer.valueOf(values[1]))==null){
                        threadingJson.put("getThreadInfo","null");
                    }else {
                        threadingJson.put("getThreadInfo", Arrays.toString(threadMXBean.getThreadInfo(longs, Integer.valueOf(values[1]))));
                    }
                }else if (values[0].matches("\\d*")){
                    if ( threadMXBean.getThreadInfo(Long.valueOf(values[0]), Integer.valueOf(values[1]))==null){
                        threadingJson.put("getThreadInfo","null");
                    }else {
                        threadingJson.put("getThreadInfo",threadMXBean.getThreadInfo(Long.valueOf(values[0]), Integer.valueOf(values[1])).toString());
                    }
                }
            }
        }else if (values.length==3){

            // The three-part form is accepted only with an id list. Both flags are checked
            // case-insensitively, then parsed by Boolean.valueOf, so "TRUE" also gives true.
            if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                if(values[1].toUpperCase().equals("TRUE")||values[1].toUpperCase().equals("FALSE")){
                    if(values[2].toUpperCase().equals("TRUE")||values[2].toUpperCase().equals("FALSE")){
                        String subString = values[0].substring(1,values[0].length()-1);
                        String[] subStrings = subString.split(",");
                        long[] longs = new long[subStrings.length];
                        for (int i = 0; i < longs.length; i++)
                            longs[i] = Long.valueOf(subStrings[i]);
                        if ( threadMXBean.getThreadInfo(longs,Boolean.valueOf(values[1]),Boolean.valueOf(values[2]))==null){
                            threadingJson.put("getThreadInfo","null");
                        }else {
                            threadingJson.put("getThreadInfo",Arrays.toString(threadMXBean.getThreadInfo(longs,Boolean.valueOf(values[1]),Boolean.valueOf(values[2]))));
                        }
                    }
                }
            }
        }


    }


    /**
     * Only a one-part argument is accepted. A bracketed id list stores the Arrays.toString text of
     * the byte counts, while a digits-only id stores the raw long.
     */
    private void getThreadAllocatedBytes(String value,com.sun.management.ThreadMXBean threadMXBean,JSONObject threadingJson){
        String[] values = value == null ? new String[0] : value.split("\\|");
        if (values.length==1){
            if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                String subString = values[0].substring(1,values[0].length()-1);
                String[] subStrings = subString.split(",");
                long[] longs = new long[subStrings.length];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = Long.valueOf(subStrings[i]);
                if(threadMXBean.getThreadAllocatedBytes(longs)==null){
                    threadingJson.put("getThreadAllocatedBytes","null");
                }else {
                    threadingJson.put("getThreadAllocatedBytes",Arrays.toString(threadMXBean.getThreadAllocatedBytes(longs)));
                }
            }else if (values[0].matches("\\d*")){
                // A single id yields a number in the JSON, unlike the list form above, which
                // yields text.
                threadingJson.put("getThreadAllocatedBytes",threadMXBean.getThreadAllocatedBytes(Long.valueOf(values[0])));
            }
        }
    }


    /**
     * Parses the argument the same way as getThreadAllocatedBytes, and the values are user-mode
     * CPU times in nanoseconds.
     */
    private void getThreadUserTime(String value,com.sun.management.ThreadMXBean threadMXBean,JSONObject threadingJson){
        String[] values = value == null ? new String[0] : value.split("\\|");
        if (values.length==1){
            if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                String subString = values[0].substring(1,values[0].length()-1);
                String[] subStrings = subString.split(",");
                long[] longs = new long[subStrings.length];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = Long.valueOf(subStrings[i]);
                if(threadMXBean.getThreadUserTime(longs)==null){
                    threadingJson.put("getThreadUserTime","null");
                }else {
                    threadingJson.put("getThreadUserTime",Arrays.toString(threadMXBean.getThreadUserTime(longs)));
                }
            }else if (values[0].matches("\\d*")){
                threadingJson.put("getThreadUserTime",threadMXBean.getThreadUserTime(Long.valueOf(values[0])));
            }
        }
    }

    /**
     * Parses the argument the same way as getThreadAllocatedBytes. "getThreadCpuTime:[1,2]" stores
     * bracketed text of two nanosecond values, while "getThreadCpuTime:1" stores one number.
     */
    private void getThreadCpuTime(String value, com.sun.management.ThreadMXBean threadMXBean, JSONObject threadingJson){
        String[] values = value == null ? new String[0] : value.split("\\|");
        if (values.length==1){
            if (values[0].substring(0, 1).equals("[") && values[0].substring(values[0].length() - 1, values[0].length()).equals("]")) {
                String subString = values[0].substring(1,values[0].length()-1);
                String[] subStrings = subString.split(",");
                long[] longs = new long[subStrings.length];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = Long.valueOf(subStrings[i]);
                if(threadMXBean.getThreadCpuTime(longs)==null){
                    threadingJson.put("getThreadCpuTime","null");
                }else {
                    threadingJson.put("getThreadCpuTime",Arrays.toString(threadMXBean.getThreadCpuTime(longs)));
                }
            }else if (values[0].matches("\\d*")){
                threadingJson.put("getThreadCpuTime",threadMXBean.getThreadCpuTime(Long.valueOf(values[0])));
            }

            
        }
    }

    /**
     * Converts every ThreadInfo from dumpAllThreads into a nested object holding counters, lock
     * details, stack frames, locked monitors and locked synchronizers, and stores the resulting
     * array under dumpAllThreads.
     */
    private void getdumpAllThreads(String value,com.sun.management.ThreadMXBean threadMXBean,JSONObject threadingJson){
        String[] values = value == null ? new String[0] : value.split("\\|");
        if (values.length==2){
            if(values[0].toUpperCase().equals("TRUE")||values[0].toUpperCase().equals("FALSE")){
                if(values[1].toUpperCase().equals("TRUE")||values[1].toUpperCase().equals("FALSE")){
                    JSONArray threadInfoJsonArray = new JSONArray();

                    // When a flag is false, the matching lockedMonitors or lockedSynchronizers
                    // array below comes back with zero length and serializes as [].
                    ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(Boolean.valueOf(values[0]),Boolean.valueOf(values[1]));

                    for (ThreadInfo threadInfo:threadInfos){
                        JSONObject jsonObject = new JSONObject(new LinkedHashMap());

                        jsonObject.put("threadName",threadInfo.getThreadName());
                        jsonObject.put("threadId",threadInfo.getThreadId());
                        // The blocked and waited times are -1 unless thread contention monitoring
                        // is enabled in the monitored JVM.
                        jsonObject.put("blockedTime",threadInfo.getBlockedTime());
                        jsonObject.put("blockedCount",threadInfo.getBlockedCount());
                        jsonObject.put("waitedTime",threadInfo.getWaitedTime());
                        jsonObject.put("waitedCount",threadInfo.getWaitedCount());

                        // lockInfo is always written and stays {} when the thread is not blocked
                        // or waiting on any object.
                        JSONObject lockInfo = new JSONObject(new LinkedHashMap());
                        if (threadInfo.getLockInfo()!=null){
                            lockInfo.put("className",threadInfo.getLockInfo().getClassName());
                            lockInfo.put("identityHashCode",threadInfo.getLockInfo().getIdentityHashCode());
                        }

                        jsonObject.put("lockInfo",lockInfo);
                        jsonObject.put("lockName",threadInfo.getLockName());
                        // lockOwnerId is -1 and lockOwnerName is null when no other thread owns
                        // the lock.
                        jsonObject.put("lockOwnerId",threadInfo.getLockOwnerId());
                        jsonObject.put("lockOwnerName",threadInfo.getLockOwnerName());

                        jsonObject.put("inNative",threadInfo.isInNative());
                        jsonObject.put("suspended",threadInfo.isSuspended());

                        // The state enum is stored by its name, for example "RUNNABLE" or
                        // "WAITING".
                        jsonObject.put("threadState",threadInfo.getThreadState().toString());

                        //堆栈信息
                        StackTraceElement[] elements = threadInfo.getStackTrace();
                        JSONArray stackTraceJsonArray = new JSONArray() ;
                        for (StackTraceElement element:elements){
                            JSONObject stackTraceJsonObject = new JSONObject(new LinkedHashMap());
                            stackTraceJsonObject.put("className",element.getClassName());
                            stackTraceJsonObject.put("fileName",element.getFileName());
                            // A line number of -2 marks a native frame, and other negative values
                            // mean the line is unknown.
                            stackTraceJsonObject.put("lineNumber",element.getLineNumber());
                            stackTraceJsonObject.put("methodName",element.getMethodName());
                            stackTraceJsonObject.put("nativeMethod",element.isNativeMethod());
                            stackTraceJsonArray.add(stackTraceJsonObject);
                        }
                        jsonObject.put("stackTrace",stackTraceJsonArray);

                        //监视器信息
                        MonitorInfo[] monitorInfos = threadInfo.getLockedMonitors();
                        JSONArray monitorJsonArray = new JSONArray();
                        for (MonitorInfo monitorInfo:monitorInfos){
                            JSONObject monitorJsonObject = new JSONObject(new LinkedHashMap());

                            monitorJsonObject.put("className",monitorInfo.getClassName());
                            monitorJsonObject.put("identityHashCode",monitorInfo.getIdentityHashCode());
                            // The depth indexes the stackTrace array above, so 0 means the top
                            // frame took the lock.
                            monitorJsonObject.put("lockedStackDepth",monitorInfo.getLockedStackDepth());

                            StackTraceElement element = monitorInfo.getLockedStackFrame();
                            JSONObject stackTraceElementJsonObject = new JSONObject(new LinkedHashMap());
                            // A monitor locked from native code has no stack frame, and it gets an
                            // empty lockedStackFrame object.
                            if (element!=null){
                                stackTraceElementJsonObject.put("className",element.getClassName());
                                stackTraceElementJsonObject.put("fileName",element.getFileName());
                                stackTraceElementJsonObject.put("lineNumber",element.getLineNumber());
                                stackTraceElementJsonObject.put("methodName",element.getMethodName());
                                stackTraceElementJsonObject.put("nativeMethod",element.isNativeMethod());
                            }

                            monitorJsonObject.put("lockedStackFrame",stackTraceElementJsonObject);
                            monitorJsonArray.add(monitorJsonObject);
                        }
                        jsonObject.put("lockedMonitors",monitorJsonArray);

                        LockInfo[] lockInfos = threadInfo.getLockedSynchronizers();
                        JSONArray lockinfoJsonArray = new JSONArray();

                        for (LockInfo lockedSynchronizers:lockInfos){
                            JSONObject lockedJsonObject = new JSONObject(new LinkedHashMap());

                            lockedJsonObject.put("className",lockedSynchronizers.getClassName());
                            lockedJsonObject.put("identityHashCode",lockedSynchronizers.getIdentityHashCode());

                            lockinfoJsonArray.add(lockedJsonObject);
                        }

                        jsonObject.put("lockedSynchronizers",lockinfoJsonArray);
                        threadInfoJsonArray.add(jsonObject);
                    }

                    // This helper is the only writer of this key, and nothing is written unless
                    // both flags were valid.
                    threadingJson.put("dumpAllThreads",threadInfoJsonArray);
                }
            }
        }


    }
}
