/*
 * Stand-in for org.apache.commons.json.JSONObject (no served package has it): the members the product
 * calls, handing the work on to Apache Wink JSON4J, whose API this package has. Parsed nested values
 * come back as this package's JSONObject and JSONArray.
 */
package org.apache.commons.json;

import java.util.Collection;
import java.util.Map;

public class JSONObject extends org.apache.wink.json4j.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String str) throws JSONException {
        try {
            putAll(new org.apache.wink.json4j.JSONObject(str));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
        convertValues(this);
    }

    public JSONObject(Object bean) throws JSONException {
        try {
            putAll(new org.apache.wink.json4j.JSONObject(bean));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
        convertValues(this);
    }

    /** Replaces the nested objects and arrays that JSON4J made with this package's types. */
    static Object convert(Object value) {
        if (value instanceof org.apache.wink.json4j.JSONObject && !(value instanceof JSONObject)) {
            JSONObject obj = new JSONObject();
            obj.putAll((Map) value);
            return convertValues(obj);
        }
        if (value instanceof org.apache.wink.json4j.JSONArray && !(value instanceof JSONArray)) {
            JSONArray array = new JSONArray();
            for (Object element : (java.util.List) value) {
                array.add(convert(element));
            }
            return array;
        }
        return value;
    }

    private static JSONObject convertValues(JSONObject obj) {
        for (Object entry : obj.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            e.setValue(convert(e.getValue()));
        }
        return obj;
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        try {
            super.put(key, value);
            return this;
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, (Object) Boolean.valueOf(value));
    }

    @Override
    public JSONObject put(String key, int value) throws JSONException {
        return put(key, (Object) Integer.valueOf(value));
    }

    @Override
    public JSONObject put(String key, long value) throws JSONException {
        return put(key, (Object) Long.valueOf(value));
    }

    @Override
    public JSONObject put(String key, Collection value) throws JSONException {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, Map value) throws JSONException {
        return put(key, (Object) value);
    }

    @Override
    public String toString(int indentDepth) throws JSONException {
        try {
            return super.toString(indentDepth);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject put(String key, Object[] value) throws JSONException {
        try {
            super.put(key, value);
            return this;
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject putOnce(String key, Object value) throws JSONException {
        try {
            super.putOnce(key, value);
            return this;
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public Object get(String key) throws JSONException {
        try {
            return super.get(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public String getString(String key) throws JSONException {
        try {
            return super.getString(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public long getLong(String key) throws JSONException {
        try {
            return super.getLong(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("The value for key: [" + key + "] was not a JSONObject");
    }

    @Override
    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("The value for key: [" + key + "] was not a JSONArray");
    }
}
