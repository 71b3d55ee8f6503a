/*
 * Holds one report event as a name plus a field map and turns it into a JSONObject on request. Any
 * failure while building the object yields null instead of a partial object.
 */
package com.tencent.mm.opensdk.a;

import java.util.Map;

import org.json.JSONObject;

/** 一条上报事件：事件名加字段，toJson() 给出它的 JSON（无法构造时为 null）。 */
public final class PayReportEvent {
    final String name;
    final Map<String, Object> fields;

    public PayReportEvent(String event, Map<String, Object> fields) {
        this.name = event;
        this.fields = fields;
    }

    /**
     * Builds a new object on each call: event first, then each field in map order. A field named
     * event overwrites the name.
     */
    final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("event", name);
            if (fields != null) {
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    json.put(field.getKey(), field.getValue());
                }
            }
            return json;
        } catch (final Throwable t) {
            return null;
        }
    }
}
