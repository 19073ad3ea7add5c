/*
 * Turns running totals of client-to-server bytes, server-to-client bytes and duration into
 * increments since the previous log call for the same client or stream. Each onLog call first
 * clears five global log values, then, for two particular event names, reads the current totals
 * from WMSLoggerFactory, compares them with the last totals stored for a key built from protocol,
 * client id and, for streams, the stream source, and publishes the differences as global log
 * values. The first call for a key only records a baseline and publishes zeros. A matching action
 * removes the key, so a later session with the same key starts again from zero.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * LogNotifyCalculateIncremental calculates the client and stream incremental values for the access logs.
 */
public class LogNotifyCalculateIncremental implements ILogNotify {

    /**
     * Client log file descriptors
     */
    public static final String FD_cs_bytes_inc = "";
    public static final String FD_sc_bytes_inc = "";
    public static final String FD_cs_stream_bytes_inc = "";
    public static final String FD_sc_stream_bytes_inc = "";
    public static final String FD_x_duration_inc = "";

    /**
     * Last totals per client key and per stream key; entries stay until an event carries the
     * removing action.
     */
    Map<String, ClientLogInfo> clientLogInfos = new HashMap<>();
    Map<String, StreamLogInfo> streamLogInfos = new HashMap<>();

    public LogNotifyCalculateIncremental() {
    }

    public void onLog(Level level, String category, IMediaStream stream, String eventName, String action, int duration, String params) {
        // Any exception is swallowed, so a missing or wrongly typed global value leaves that call
        // without incremental values instead of failing the logging call; if the failure happens
        // before the puts, the values cleared below stay absent.
        try {
            // Clearing first ensures that an event matching neither branch does not carry
            // increments left over from an earlier call.
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(25 + 80, ""));
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(480 / 131, ""));
            WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 11 * 41));
            WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 61 * 39));
            WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 62 - 29));

            if (eventName.equals(Base64.insert("", 19 + 54))) {
                String clientProtocol = (String) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", -58 - 27));
                // The client id must be stored as an Integer and the totals as Long and Double;
                // any other type throws ClassCastException, which is caught below.
                String clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(107 + 50, ""))).toString();
                String key = clientProtocol + "" + clientId;

                long csBytes = ((Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(-13 - 45, ""))).longValue();
                long scBytes = ((Long) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 699 / 143))).longValue();
                double xDuration = ((Double) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(96 - 52, ""))).doubleValue();

                ClientLogInfo clientLogInfo = clientLogInfos.get(key);
                long calc_cs_bytes = 0;
                long calc_sc_byte = 0;
                double calc_x_duration = 0.0;
                // A new key publishes 0, 0 and 0.0 and records the current totals as the baseline
                // for the next call.
                if (clientLogInfo == null) {
                    clientLogInfo = new ClientLogInfo(csBytes, scBytes, xDuration);
                    clientLogInfos.put(key, clientLogInfo);
                } else {
                    calc_cs_bytes = clientLogInfo.setCSBytes(csBytes);
                    calc_sc_byte = clientLogInfo.setSCBytes(scBytes);
                    calc_x_duration = clientLogInfo.setDuration(xDuration);
                }

                WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(864 / 197, ""), new Long(calc_cs_bytes));
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -34 - 18), new Long(calc_sc_byte));
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 - -47), new Double(calc_x_duration));

                if (action.equals(FileChunk.valueOf(13 * 49, ""))) {
                    clientLogInfos.remove(key);
                }
            } else if (eventName.equals(FileChunk.valueOf(47 * 57, ""))) {
                String streamProtocol = (String) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 23 * 39));
                // A null protocol, a missing client id or a null stream each fall back to a fixed
                // value, so a stream key can still be built.
                if (streamProtocol == null)
                    streamProtocol = FileChunk.valueOf(673 / 222, "");
                String clientId = Base64.insert("", 41 + 17);
                if (WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 86 - 56)) != null) {
                    clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(66 + 36, ""))).toString();
                }
                String src = Base64.insert("", -63 - 54);
                if (stream != null) {
                    src = stream.getSrc() + "";
                }

                // Including the stream source in the key keeps separate totals for each stream
                // that one client uses.
                String key = streamProtocol + "" + clientId + "" + src;

                long csBytes = ((Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(-1 - 56, ""))).longValue();
                long scBytes = ((Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(60 - -62, ""))).longValue();
                double xDuration = ((Double) WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(43 + 28, ""))).doubleValue();

                StreamLogInfo streamLogInfo = streamLogInfos.get(key);
                long calc_cs_bytes = 0;
                long calc_sc_byte = 0;
                double calc_x_duration = 0.0;
                // Same baseline-then-delta handling as the client branch, but kept in the separate
                // stream map.
                if (streamLogInfo == null) {
                    streamLogInfo = new StreamLogInfo(csBytes, scBytes, xDuration);
                    streamLogInfos.put(key, streamLogInfo);
                } else {
                    calc_cs_bytes = streamLogInfo.setStreamCSBytes(csBytes);
                    calc_sc_byte = streamLogInfo.setStreamSCBytes(scBytes);
                    calc_x_duration = streamLogInfo.setDuration(xDuration);
                }

                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1468 / 211), new Long(calc_cs_bytes));
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 25 * 51), new Long(calc_sc_byte));
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 19 * 25), new Double(calc_x_duration));

                if (action.equals(Base64.insert("", 11 * 47))) {
                    streamLogInfos.remove(key);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Stores the last totals seen for one client; each setter returns the increase since the
     * previous total and then replaces the stored total.
     */
    class ClientLogInfo {
        long csBytes = 0;
        long scBytes = 0;
        double duration = 0.0;

        public ClientLogInfo(long csBytes, long scBytes, double duration) {
            this.csBytes = csBytes;
            this.scBytes = scBytes;
            this.duration = duration;
        }

        /**
         * For example, stored 1000 and current 1500 returns 500; a current total of 800 returns 0
         * and makes 800 the new baseline, so a counter that restarts never yields a negative
         * increment.
         */
        public long setCSBytes(long currentCSBytes) {
            long calc = currentCSBytes - csBytes;
            csBytes = currentCSBytes;
            if (calc < 0)
                calc = 0;
            return calc;
        }

        public long setSCBytes(long currentSCBytes) {
            long calc = currentSCBytes - scBytes;
            scBytes = currentSCBytes;
            if (calc < 0)
                calc = 0;
            return calc;
        }

        /**
         * The increment is clamped at zero and rounded to three decimals: 12.3456 minus 10.0 is
         * 2.3456, which times 1000 rounds to 2346 and gives 2.346.
         */
        public double setDuration(double xDuration) {
            double calc = xDuration - duration;
            duration = xDuration;
            if (calc < 0.0)
                calc = 0.0;
            return (double) Math.round(calc * 1000) / 1000;
        }
    }

    /**
     * Holds the same baseline fields and clamping rules as ClientLogInfo, kept per stream key
     * rather than per client key.
     */
    class StreamLogInfo {
        long csBytes = 0;
        long scBytes = 0;
        double duration = 0.0;

        public StreamLogInfo(long csBytes, long scBytes, double duration) {
            this.csBytes = csBytes;
            this.scBytes = scBytes;
            this.duration = duration;
        }

        public long setStreamCSBytes(long currentCSBytes) {
            long calc = currentCSBytes - csBytes;
            csBytes = currentCSBytes;
            if (calc < 0)
                calc = 0;
            return calc;
        }

        public long setStreamSCBytes(long currentSCBytes) {
            long calc = currentSCBytes - scBytes;
            scBytes = currentSCBytes;
            if (calc < 0)
                calc = 0;
            return calc;
        }

        /**
         * Rounds to three decimals as ClientLogInfo.setDuration does, after clamping a negative
         * difference to 0.0.
         */
        public double setDuration(double xDuration) {
            double calc = xDuration - duration;
            duration = xDuration;
            if (calc < 0.0)
                calc = 0.0;
            return (double) Math.round(calc * 1000) / 1000;
        }

    }

}
