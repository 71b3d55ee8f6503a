/*
 * Builds pay-report events into one URL-encoded form POST per batch and sends it to a fixed HTTPS
 * endpoint. report() either gives a copy of the events to the two-thread pool or appends them to
 * the shared pending buffer, and flush() schedules a task that empties that buffer. send() turns
 * an event list into a request: a JSON array, wrapped in a keyid/events form, then posted. Each
 * step catches and logs its own failures, so no exception reaches the caller, and send() does not
 * retry a failed post.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付事件上报：report(events, false) 把事件放入内存队列（超过 200 条丢弃最旧的）；report(events, true) 复制事件后提交到 2
 * 线程的线程池异步 POST；flush() 把内存队列一次性提交到线程池 POST。上报内容为 keyid 与事件 JSON 数组的表单。
 */
public final class HttpPayReporter implements PayReporter {
    /**
     * The pool has two worker threads built by PayReportThreadFactory, so async sends and flushes
     * can run at the same time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new PayReportThreadFactory(this));
    /**
     * This buffer is guarded by its own monitor. PayReportFlushTask reads and clears it under the
     * same lock.
     */
    final List<PayReportEvent> pending = new ArrayList<PayReportEvent>();

    /**
     * Returns true only for a 2xx status. Any exception, including one thrown while opening the
     * connection, is logged and becomes false.
     */
    private static boolean post(String form) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading are each limited to 5000 ms, so a dead endpoint cannot hold a
            // pool thread indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = form.getBytes("UTF-8");
            // The length counts the encoded bytes actually written, not the characters of the
            // string.
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));

            os = conn.getOutputStream();
            os.write(body);
            os.flush();

            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // The response body of either stream is read to the end and discarded; only the status
            // code decides the result.
            drain(ok ? conn.getInputStream() : conn.getErrorStream());
            if (!ok) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return ok;
        } catch (final IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (final Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final Throwable ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    private static void drain(InputStream is) {
        // getErrorStream() may return null when the server sent no error body, so null means there
        // is nothing to read.
        if (is == null) {
            return;
        }
        try {
            // The body is read in 512-byte chunks and thrown away. A read failure ends draining
            // quietly, and the stream is still closed.
            byte[] buf = new byte[512];
            while (is.read(buf) != -1) {
            }
        } catch (final Throwable ignored) {
        } finally {
            try {
                is.close();
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Each value is URL-encoded in UTF-8, so an events array such as [{"a":1}] is sent as
     * events=%5B%7B%22a%22%3A1%7D%5D. A null result makes send() stop.
     */
    private static String buildBody(String eventsJson) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("keyid=").append( URLEncoder.encode("REPORT_KEY_ID_PLACEHOLDER", "UTF-8") );
            sb.append("&events=").append( URLEncoder.encode(eventsJson, "UTF-8") );
            return sb.toString();
        } catch (final Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    /**
     * Null events, and events whose toJson() returns null, are skipped. If none remain the result is
     * null and no request is made.
     */
    private static String buildEventsJson(List<PayReportEvent> events) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                PayReportEvent event = events.get(i);
                if (event == null) {
                    continue;
                }
                JSONObject json = event.toJson();
                if (json != null) {
                    array.put(json);
                }
            }
            if (array.length() == 0) {
                return null;
            }
            return array.toString();
        } catch (final Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    /**
     * Makes at most one request for the whole list. A null JSON or form result ends it silently.
     */
    static void send(List<PayReportEvent> events) {
        String eventsJson = buildEventsJson(events);
        if (eventsJson == null) {
            return;
        }
        String form = buildBody(eventsJson);
        if (form == null) {
            return;
        }
        post(form);
    }

    @Override
    public final void report(List<PayReportEvent> events, boolean async) {
        // Null or empty input is ignored in both modes.
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            if (async) {
                // The task gets its own list, so the caller may clear or reuse its list after
                // report() returns.
                List<PayReportEvent> copy = new ArrayList<PayReportEvent>(events);
                executor.execute(new PayReportSendTask(this, copy));
                return;
            }
            synchronized (pending) {
                pending.addAll(events);
                // Keeps only the newest 200. With 195 buffered and 10 added, size is 205, so the
                // five oldest entries at the front are removed.
                while (pending.size() > 200) {
                    pending.remove(0);
                }
            }
        } catch (final Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // Only schedules the task that empties the pending buffer; it returns before anything
            // is sent.
            executor.execute(new PayReportFlushTask(this));
        } catch (final Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + t.getMessage());
        }
    }
}
