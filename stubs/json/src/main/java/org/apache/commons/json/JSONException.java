/*
 * Stand-in for org.apache.commons.json.JSONException, the checked exception of the JSON package the
 * product imports (no served package has it). It is Apache Wink JSON4J's exception, under this name.
 */
package org.apache.commons.json;

public class JSONException extends org.apache.wink.json4j.JSONException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }

    static JSONException of(org.apache.wink.json4j.JSONException e) {
        return e instanceof JSONException ? (JSONException) e : new JSONException(e);
    }
}
