/*
 * Stand-in for org.apache.commons.json.JSONArray (no served package has it): the members the product
 * calls, handing the work on to Apache Wink JSON4J, whose API this package has. JSON4J's writer takes
 * only its own array class as a property value, or a JSONString: as one, this array is still written
 * as an array.
 */
package org.apache.commons.json;

import java.util.Collection;
import java.util.Map;

public class JSONArray extends org.apache.wink.json4j.JSONArray implements org.apache.wink.json4j.JSONString {

    public JSONArray() {
        super();
    }

    public JSONArray(Object[] values) throws JSONException {
        try {
            addAll(new org.apache.wink.json4j.JSONArray(values));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    public JSONArray(Collection values) throws JSONException {
        try {
            addAll(new org.apache.wink.json4j.JSONArray(values));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONArray put(Map value) throws JSONException {
        try {
            super.put(value);
            return this;
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public String getString(int index) throws JSONException {
        try {
            return super.getString(index);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public String toJSONString() {
        return toString();
    }
}
