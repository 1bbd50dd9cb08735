package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SaaSDeploymentState;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSServerRoles;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.json.JSONObject;
import org.apache.wink.client.Resource;

/**
 * MockSaasApiBuilder loads mock values for an API to use organizations and number of users per organization. Use this builder to set
 * per organization population into several different mock pools.
 *
 */
public class MockSaasApiBuilder {

  private static final String LOG_SOURCE = "com.pelrara.sync.admin.rest.api";

  /**
   * Internal data structure
   */
  public class UsersAndFailureType {

    public int users = 0;

    public int failureType = 0;

    /**
     * Constructor to create an ordered pair of int users and int failureType
     *
     * @param users number of users for this orgId
     * @param failureType type of failure to return for this orgId such as returning 503, invalid payload, etc.
     */
    public UsersAndFailureType(int users, int failureType) {
      super();
      this.users = users;
      this.failureType = failureType;
    }

    /**
     * @return the users
     */
    public int getUsers() {
      return users;
    }

    /**
     * @return the failureType
     */
    public int getFailureType() {
      return failureType;
    }
  }

  /**
   * Built eagerly at class load, so the constructor reads the mock file once before any caller
   * asks; getInstance only rebuilds after reset() clears it.
   */
  private static MockSaasApiBuilder instanceSelf = new MockSaasApiBuilder();

  private boolean enabled = false;

  private Map<String, SaaSServerContext> mockPools;

  private final Map<String, Map<String, UsersAndFailureType>> pools2OrgPopulation;

  private final JSONObject userPayloadTemplate = new JSONObject();

  private final JSONObject devicePayloadTemplate = new JSONObject();

  private final JSONObject deviceSecurityPayloadTemplate = new JSONObject();

  /**
   * protected constructor for a Singleton instance of the MockSaasApiBuilder builder
   */
  protected MockSaasApiBuilder() {

    pools2OrgPopulation = new Hashtable<String, Map<String, UsersAndFailureType>>();

    String fName = Configuration.NTS_MDM_API_MOCK_RESPONDER_FILE.getString();
    // An empty file name leaves the builder disabled with mockPools null, so loadMockDeployedPools
    // adds nothing and every lookup finds no org.
    if (!fName.isEmpty()) {
      try {

        mockPools = new HashMap<String, SaaSServerContext>();

        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine(LOG_SOURCE, "MockSaasApiBuilder", "<init>", 94, 0,
              "MockSaasApiBuilder using properties from " + fName);
        }

        final FileReader fileReader = new FileReader(fName);
        final BufferedReader bufferedReader = new BufferedReader(fileReader);

        String line = "";
        while ((line = bufferedReader.readLine()) != null) {

          // CSV file order format is <POOL_VHOST_NAME>,<ORG_ID>,<USERS>,<FailureType>
          if (!line.isEmpty() && line.charAt(0) != '#') {
            final String[] data = line.split(",");

            if (data.length != 4) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(
                    LOG_SOURCE, "MockSaasApiBuilder", "<init>", 113, 0,
                    "Data line requires 4 parts, in the format <POOL_VHOST_NAME>,<ORG_ID>,<USERS>,<FailureType>.  Skipping line '" + line
                        + "'");
              }
              continue;
            }

            // Pool names are lowercased here and URL hosts are lowercased in hasResource and
            // getResource, so matching ignores case on both sides.
            final String poolVHostName = data[0].toLowerCase();
            final String orgId = data[1];
            // A non-numeric count throws out of the loop into the catch below, which aborts
            // loading of the rest of the file and leaves enabled false.
            final Integer users = Integer.parseInt(data[2]);
            final Integer failureType = Integer.parseInt(data[3]);

            UsersAndFailureType userNfailureType = new UsersAndFailureType(users, failureType);

            SaaSServerContext serverCtx = mockPools.get(poolVHostName);
            if (serverCtx == null) {
              // One server context per pool, created on the first line naming it; later lines for
              // the same pool reuse it.
              serverCtx = new SaaSServerContext(
                  poolVHostName, SaaSServerRoles.HA_TRAVELER, SaaSDeploymentState.SAASSERVERDEPLOYED_AVAILABLE, "SOMEUNID",
                  poolVHostName, 30000, true, false,
                  poolVHostName);

              mockPools.put(poolVHostName, serverCtx);
            }

            Map<String, UsersAndFailureType> org2UsersNFailures = pools2OrgPopulation.get(poolVHostName);
            if (org2UsersNFailures == null) {
              org2UsersNFailures = new HashMap<String, UsersAndFailureType>();
              pools2OrgPopulation.put(poolVHostName, org2UsersNFailures);
            }

            // overwrite any previous value
            org2UsersNFailures.put(orgId, userNfailureType);
          }
        }
        // Reached only when every line parsed; on an exception the reader is never closed and the
        // templates stay empty.
        bufferedReader.close();

        // Init the standard template used to generate usernames
        userPayloadTemplate.put("href", "/api/traveler/users/Qmx1ZSUyMExlYWRlciUyRlRvcHNhaWwy/");
        userPayloadTemplate.put("user_state", "6");

        // Init the standard device payload template to match NTS and allow for mock provisioning
        devicePayloadTemplate.put("deletion_state", "0");
        devicePayloadTemplate.put("device_level", "");
        devicePayloadTemplate.put("device_provider", "Black iPad 2");
        devicePayloadTemplate.put("device_type", "Apple-iPad2C1/1206.69 (OS 8)");
        devicePayloadTemplate.put("deviceid", "ApplDMQG5B80DFHW");
        devicePayloadTemplate.put("email", "sample.user@mockorg.example");
        devicePayloadTemplate.put("href", "/api/traveler/users/Qmx1ZSUyMExlYWRlciUyRlRvcHNhaWwy/devices/QXBwbERNUUc1QjgwREZIVw==");
        devicePayloadTemplate.put("last_sync_time", "1441370282000");
        devicePayloadTemplate.put("mod_time", "1441369674477");
        devicePayloadTemplate.put("notification_type", "8");

        devicePayloadTemplate.put("registration_time", "1441303526653");

        // Init the standard device seucirty payload template to match NTS and allow for mock status checking
        deviceSecurityPayloadTemplate.put("access_status", "0");
        deviceSecurityPayloadTemplate.put("action_date", "");
        deviceSecurityPayloadTemplate.put("approval_date", "1395782735080");
        deviceSecurityPayloadTemplate.put("approval_policy", "4");
        deviceSecurityPayloadTemplate.put("approver_id", "Traveler Server");
        deviceSecurityPayloadTemplate.put("deletion_state", "0");
        deviceSecurityPayloadTemplate.put("device_level", "");
        deviceSecurityPayloadTemplate.put("device_provider", "iPhone 5");
        deviceSecurityPayloadTemplate.put("device_type", "Apple-iPhone5C1/1104.167 (OS 7)");
        deviceSecurityPayloadTemplate.put("deviceid", "ApplDQGKL2UNFH19");
        deviceSecurityPayloadTemplate.put("email", "sample.user@mockorg.example");
        deviceSecurityPayloadTemplate.put(
            "href",
            "/api/traveler/users/QW5keSUyMEFuZHJvaWQlMkZUb3BzYWlsMg==/devices/QXBwbERRR0tMMlVORkgxOQ==/security");
        deviceSecurityPayloadTemplate.put("last_sync_time", "1395789684000");
        deviceSecurityPayloadTemplate.put("mod_time", "1441714484664");
        deviceSecurityPayloadTemplate.put("notification_type", "8");
        deviceSecurityPayloadTemplate.put("policy_compliance", "4");
        deviceSecurityPayloadTemplate.put("registration_time", "0");
        deviceSecurityPayloadTemplate.put("requested_wipe_options", "4");
        deviceSecurityPayloadTemplate.put("sms_address", "");
        deviceSecurityPayloadTemplate.put("wipe_action_date", "");
        deviceSecurityPayloadTemplate.put("wipe_request_status", "8");
        deviceSecurityPayloadTemplate.put("wipe_types_supported", "0");

        // Set last, so enabled is true only when the file was read fully and all three templates
        // were filled.
        enabled = true;

      } catch (Exception ex) {

        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiBuilder", "<init>", 201, 0, "Failed to initialize MockSaasApiBuilder",
              ex);
        }
      }
    }

  }

  /**
   * Gets a singleton instance of the mock API builder
   *
   * @return instance of the mock API builder
   */
  public synchronized static MockSaasApiBuilder getInstance() {
    // Synchronized so two threads after reset() cannot both build and replace the instance.
    if (instanceSelf == null) {
      instanceSelf = new MockSaasApiBuilder();
    }
    return instanceSelf;
  }

  /**
   * Clears the singleton so the next getInstance() call re-initializes it.
   */
  protected void reset() {
    // Only clears the static reference; holders of the old instance keep using it.
    instanceSelf = null;
  }

  /**
   * Return true if a mock record exists for the supplied orgId and base URL.
   *
   * @param orgId that exists in the property file
   * @param reqUrl request URL of type String whose host name selects the mock pool
   * @return true if a mock server value exists for the supplied orgId and URL hostName pool
   */
  public boolean hasResource(String orgId, String reqUrl) {
    boolean found = false;
    try {

      URL url = new URL(reqUrl);

      final String hostName = url.getHost().toLowerCase();

      // The full host name is the pool key, so a URL host must equal the first CSV column exactly,
      // not just share its first label.
      final Map<String, UsersAndFailureType> org2users = pools2OrgPopulation.get(hostName);
      if (org2users != null) {
        // Any bad URL is logged and reported as false rather than thrown.
        found = org2users.containsKey(orgId);
      }

    } catch (Exception ex) {

      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiBuilder", "hasResource", 263, 0, ex);
      }
    }
    return found;
  }

  /**
   * Return a mock resource for the given orgId and base URL. If not not found return null
   *
   * @param orgId that exists in the property file
   * @param reqUrl request URL whose host name selects the mock pool
   *
   * @return MockSaasApiResource a resource for making API calls against a list of mocked orgIds and pools
   */
  public Resource getResource(String orgId, String reqUrl) {

    UsersAndFailureType usersAndFailure = null;
    int users = -1;
    int failureType = -1;

    URL url = null;

    try {

      url = new URL(reqUrl);

      final String hostName = url.getHost().toLowerCase();

      final Map<String, UsersAndFailureType> org2users = pools2OrgPopulation.get(hostName);
      // An unknown pool leaves users at -1 and falls through to the null return below, same as an
      // unknown org.
      if (org2users != null) {

        usersAndFailure = org2users.get(orgId);
        if (null == usersAndFailure) {
          return null;
        }

        users = usersAndFailure.getUsers();
        failureType = usersAndFailure.getFailureType();
      }

    } catch (Exception ex) {

      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiBuilder", "getResource", 296, 0, ex);
      }

    }

    // -1 marks "no record found"; a CSV value of -1 for users or failure type also yields null.
    if (-1 == users || -1 == failureType) {
      return null;
    }

    // url is non-null here, since users only changes from -1 after the URL parsed.
    return new MockSaasApiResource(url, orgId, users, failureType);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Load the mock deployed pools into the supplied map
   *
   * @param deployedPools
   */
  public void loadMockDeployedPools(Map<String, SaaSServerContext> deployedPools) {
    // Null when no mock file is configured; the supplied map is then left as is.
    if (mockPools != null) {
      deployedPools.putAll(mockPools);
    }
  }

  /**
   * Returns a copy of the payload template matching the request path, or null if the path is not supported.
   */
  public JSONObject getPayloadTemplate(URL reqUrl) {

    JSONObject payloadTemplate = null;

    final String path = reqUrl.getPath();

    // The security prefix must be tested before the plain devices prefix, which it also starts
    // with; reversing them would serve device templates for security paths.
    if (path.startsWith("/api/traveler/users")) {
      // A clone is returned so callers adding fields per record never change the shared template.
      payloadTemplate = (JSONObject) userPayloadTemplate.clone();

    } else if (path.startsWith("/api/traveler/devices/security")) {
      payloadTemplate = (JSONObject) deviceSecurityPayloadTemplate.clone();

    } else if (path.startsWith("/api/traveler/devices")) {
      payloadTemplate = (JSONObject) devicePayloadTemplate.clone();

    } else {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror(LOG_SOURCE, "MockSaasApiBuilder", "getPayloadTemplate", 347, 0,
            "Mock API does not support this path: " + path);
      }
    }

    return payloadTemplate;
  }

}
