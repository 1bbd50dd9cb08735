/*
 * Wraps a prebuilt body string and a status code, 200 unless set otherwise, as a Wink
 * ClientResponse for the mock resource. getEntity hands back the stored body cast to the requested
 * type, so callers should ask for String. Headers, attributes, message and status type come back
 * null, and every setter except setStatusCode does nothing.
 */
package com.pelrara.sync.admin.rest.api;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.EntityType;

public class MockSaasApiResponse implements ClientResponse {

  String responseBody;

  int httpStatusCode = 200;

  public MockSaasApiResponse(String _responseBody) {
    this.responseBody = _responseBody;
  }

  @Override
  public <T> T getAttribute(Class<T> type) {
    return null;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return null;
  }

  @Override
  public MultivaluedMap<String, String> getHeaders() {
    return null;
  }

  @Override
  public <T> void setAttribute(Class<T> type, T value) {
  }

  @Override
  public void consumeContent() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getEntity(Class<T> type) {
    return (T) responseBody;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getEntity(EntityType<T> entityType) {
    return (T) responseBody;
  }

  @Override
  public String getMessage() {
    return null;
  }

  @Override
  public int getStatusCode() {
    return httpStatusCode;
  }

  @Override
  public Response.StatusType getStatusType() {
    return null;
  }

  @Override
  public void setEntity(Object entity) {
  }

  @Override
  public void setMessage(String message) {
  }

  @Override
  public void setStatusCode(int _httpStatusCode) {
    // MockSaasApiResource.get calls this to report failure type 1 as status 503.
    this.httpStatusCode = _httpStatusCode;
  }

}
