package com.tencent.mm.opensdk.a;

import java.util.Map;

import org.json.JSONObject;

/** 一条上报事件：事件名加字段，b() 给出它的 JSON（无法构造时为 null）。 */
public final class f {
    final String F;
    final Map<String, Object> G;

    public f(String event, Map<String, Object> fields) {
        this.F = event;
        this.G = fields;
    }

    final JSONObject b() {
        try {
            JSONObject json = new JSONObject();
            json.put("event", F);
            if (G != null) {
                for (Map.Entry<String, Object> field : G.entrySet()) {
                    json.put(field.getKey(), field.getValue());
                }
            }
            return json;
        } catch (final Throwable t) {
            return null;
        }
    }
}
