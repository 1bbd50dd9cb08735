/*
 * Implements the Wink client Resource so that a GET returns a canned JSON body split into pages
 * instead of calling a server. The constructor reads page and pm from the request URL query,
 * fetches the payload template for the URL path from the MockSaasApiBuilder singleton, and takes
 * the host's first label as the pool name. get() builds the body with generateResponseBody and
 * wraps it in a MockSaasApiResponse, with failureType choosing a 503 status, a body without data,
 * or an empty object. Builder-style methods return this and change nothing, and the other HTTP
 * verbs return null, most of them after logging.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.logging.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.EntityType;
import org.apache.wink.client.Resource;

/**
 * MockSaasApiResource exposes Wink Resource interface for Mock Client testing of an REST API SaaS environment
 */
public class MockSaasApiResource implements Resource {

  private static final String LOG_SOURCE = "com.pelrara.sync.admin.rest.api";

  /**
   * Embedded in every generated username, so records from different orgs stay distinguishable.
   */
  private final String orgId;

  /**
   * Total record count reported in totalRecords and the highest index generated across all pages.
   */
  private final int users;

  /**
   * 1 gives a 503 status over a normal body, 2 gives code, message and href with no data, 3 gives
   * an empty object, and any other value gives normal paged data.
   */
  private final int failureType;

  private final URL reqUrl;

  /**
   * Page size multiplier: each page holds pm * 10 records; it stays 1 when the query has no pm.
   */
  private int pm = 1;

  /**
   * One-based page number from the query; it stays 1 when the query has no page.
   */
  private int page = 1;

  /**
   * Cloned once per generated record; the builder returns null here for paths it does not support.
   */
  private final JSONObject payloadTemplate;

  /**
   * Host text before its first dot, e.g. "pool1.example.com" gives "pool1"; it appears in every
   * generated username.
   */
  private final String poolVHostName;

  /**
   * Initialize this mock resource
   *
   * @param _orgId - must match entry in properties file
   * @param _reqUrl - rest api e.g. '/api/traveler/users'
   */
  public MockSaasApiResource(URL _reqUrl, String _orgId, int _users, int _failureType) {

    this.orgId = _orgId;
    this.users = _users;
    this.reqUrl = _reqUrl;
    this.failureType = _failureType;

    // Parsed before page and pm are read, so a missing parameter simply leaves its default of 1.
    final Map<String, String> queryParms = splitQuery(reqUrl);

    if (queryParms.containsKey("page")) {
      page = Integer.parseInt(queryParms.get("page"));
    }
    if (queryParms.containsKey("pm")) {
      pm = Integer.parseInt(queryParms.get("pm"));
    }

    // Fixed for the life of this resource, so every record on every page shares the same fields
    // apart from username.
    this.payloadTemplate = MockSaasApiBuilder.getInstance().getPayloadTemplate(reqUrl);

    final String vHost = reqUrl.getHost();
    poolVHostName = vHost.substring(0, vHost.indexOf('.'));

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting(LOG_SOURCE, "MockSaasApiResource", "<init>", 151, 0,
          "Initialize MockSaasApiResource" + " url=" + reqUrl + " orgId=" + orgId + " users=" + users + " failureType=" + failureType);
    }

  }

  /**
   * Splits the query on '&' and each pair at its first '=', URL-decoding both sides as UTF-8; a
   * later duplicate key overwrites an earlier one, and a URL without a query yields an empty map.
   * For example "page=2&pm=3" gives {page=2, pm=3}.
   */
  private static Map<String, String> splitQuery(URL url) {
    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
    String query = url.getQuery();
    if (query == null) {
      return query_pairs;
    }
    String[] pairs = query.split("&");
    for (String pair : pairs) {
      int idx = pair.indexOf("=");
      try {
        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "splitQuery", 170, 0, ex);
        }
      }
    }
    return query_pairs;
  }

  /**
   * Every builder-style method returns this and ignores its arguments, so chained calls leave the
   * state fixed at construction unchanged.
   */
  @Override
  public Resource accept(String... types) {
    return this;
  }

  @Override
  public Resource accept(MediaType... types) {
    return this;
  }

  @Override
  public Resource acceptLanguage(String... languages) {
    return this;
  }

  @Override
  public Resource acceptLanguage(Locale... locales) {
    return this;
  }

  /**
   * No attributes are stored, so the lookup returns the resource itself rather than a stored
   * value.
   */
  @Override
  public Object attribute(String name) {
    return this;
  }

  @Override
  public Resource attribute(String name, Object value) {
    return this;
  }

  @Override
  public Resource contentType(String contentType) {
    return this;
  }

  @Override
  public Resource contentType(MediaType mediaType) {
    return this;
  }

  @Override
  public Resource cookie(String name) {
    return this;
  }

  @Override
  public Resource cookie(Cookie cookie) {
    return this;
  }

  @Override
  public ClientResponse delete() {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "delete", 239, 0, "MockSaasApiClient - DELETE method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T delete(Class<T> type) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "delete", 246, 0, "MockSaasApiClient - DELETE method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T delete(EntityType<T> entityType) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "delete", 253, 0, "MockSaasApiClient - DELETE method not implemented.");
    }
    return null;
  }

  @Override
  public ClientResponse get() {

    // Failure type 1 still carries a full generated body; only the status changes from the default
    // 200 to 503.
    if (1 == failureType) {
      final MockSaasApiResponse resp = new MockSaasApiResponse(generateResponseBody());
      resp.setStatusCode(503);
      return resp;
    } else {
      return new MockSaasApiResponse(generateResponseBody());
    }

  }

  /**
   * Builds the JSON text for one page. With pm=1 and users=25, page 1 gives start 1 and end 11
   * (records 1 to 10, next page 2), while page 3 gives start 21 and, since 30 >= 25, end 26
   * (records 21 to 25, no next link).
   */
  private String generateResponseBody() {

    final JSONObject response = new JSONObject();
    long nextPage = 0;

    try {

      final JSONArray data = new JSONArray();

      if (2 == failureType) {

        response.put("code", "200");
        response.put("message", "OK");
        response.put("href", reqUrl.getPath() + "?" + reqUrl.getQuery());

      } else if (3 == failureType) {
        // malformed response: the body stays an empty JSON object

      } else {

        // normal JSON response
        response.put("code", "200");

        // determine page 'start' and 'end' index records
        final int maxRecordsPerPage = pm * 10;
        // One-based index of the first record on this page; page 2 with 10 per page starts at 11.
        final int startIndex = (page - 1) * maxRecordsPerPage + 1;
        int endIndex;

        // Marks the last page: the end is capped at users + 1 and nextPage stays 0, so no next
        // link is written.
        if ((page * maxRecordsPerPage) >= users) {
          endIndex = users + 1;
        } else {
          endIndex = startIndex + maxRecordsPerPage;
          nextPage = page + 1;
        }

        for (int i = startIndex; i < endIndex; i++) {
          final JSONObject record = (JSONObject) payloadTemplate.clone();
          // Username pattern is user_o<orgId>_p<pool>_i<index>, e.g. orgId "A1", pool "pool1",
          // index 7 gives user_oA1_ppool1_i7.
          record.put("username", String.format("user_o%s_p%s_i%d", orgId, poolVHostName, i));
          data.add(record);
        }

        response.put("data", data);
        response.put("message", "OK");
        response.put("href", reqUrl.getPath() + "?" + reqUrl.getQuery());
        if (nextPage > 0) {
          // The next link reuses the request query with only the page number replaced, so pm and
          // any other parameters carry over unchanged.
          response.put("next", reqUrl.getPath() + "?" + reqUrl.getQuery().replace("page=" + page, "page=" + nextPage));
        }
        // Always the full population, whatever page was requested.
        response.put("totalRecords", users);

      }

    } catch (Exception ex) {
      // Any failure while building is only logged; whatever keys were already put are still
      // returned as the body.
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "generateResponseBody", 351, 0, ex);
      }
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting(LOG_SOURCE, "MockSaasApiResource", "generateResponseBody", 354, 0, "Response:\n" + response.toString());
    }

    return response.toString();
  }

  @Override
  public <T> T get(Class<T> type) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "get", 361, 0, "MockSaasApiClient - GET<Class> method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T get(EntityType<T> entityType) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "get", 368, 0, "MockSaasApiClient - GET<EntityType> method not implemented.");
    }
    return null;
  }

  /**
   * Unsupported operations without logging: the URI builder, HEAD and invoke all return null.
   */
  @Override
  public UriBuilder getUriBuilder() {
    return null;
  }

  @Override
  public ClientResponse head() {
    return null;
  }

  @Override
  public Resource header(String name, String... values) {
    return this;
  }

  @Override
  public <T> T invoke(String method, Class<T> type, Object entity) {
    return null;
  }

  @Override
  public <T> T invoke(String method, EntityType<T> entityType, Object entity) {
    return null;
  }

  @Override
  public ClientResponse options() {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "options", 405, 0, "MockSaasApiClient - OPTIONS method not implemented.");
    }
    return null;
  }

  @Override
  public ClientResponse post(Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "post", 412, 0, "MockSaasApiClient - POST method not implemented.");
    }

    return null;
  }

  @Override
  public <T> T post(Class<T> type, Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "post", 419, 0, "MockSaasApiClient - POST method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T post(EntityType<T> entityType, Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "post", 426, 0, "MockSaasApiClient - POST method not implemented.");
    }
    return null;
  }

  @Override
  public ClientResponse put(Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "put", 433, 0, "MockSaasApiClient - PUT method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T put(Class<T> type, Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "put", 440, 0, "MockSaasApiClient - PUT method not implemented.");
    }
    return null;
  }

  @Override
  public <T> T put(EntityType<T> entityType, Object entity) {
    if (XLog.isLoggable(XLog.SEVERE)) {
      XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiResource", "put", 447, 0, "MockSaasApiClient - PUT method not implemented.");
    }
    return null;
  }

  /**
   * Query changes after construction are ignored; pagination comes only from the URL given to the
   * constructor.
   */
  @Override
  public Resource queryParam(String name, Object... values) {
    return this;
  }

  @Override
  public Resource queryParams(MultivaluedMap<String, String> params) {
    return this;
  }

  @Override
  public Resource uri(URI uri) {
    return this;
  }

  @Override
  public Resource uri(String uri) {
    return this;
  }

}
