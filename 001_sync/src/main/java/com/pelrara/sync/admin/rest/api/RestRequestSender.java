package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.InventoryDocumentsManager;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.SaaSDeploymentState;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSServerRoles;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.SaaSTravelerServersMapListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

/**
 * Sends REST requests to servers. Can broadcast or unicast. If broadcasting,
 * sends requests to all nodes in parallel and combines the results.
 */
public class RestRequestSender
    extends InternalRequestSender
{
  private static final String CLASSNAME = "com.pelrara.sync.admin.rest.api";
  
  /** API path of the common traveler configuration */
  public static final String COMMON_CONFIG_REST_URI = "/api/admin/traveler/config";

  private enum Method
  {
    GET, PUT, POST, DELETE
  };
  private static final String  checkURL = "http://dummyserver/api/traveler";
  private static final String  propertiesFileName = "/SaasTravelerServerMap.properties";
  static ExecutorService       executor;
  static Map<String, SaaSServerContext> deployedServers = new HashMap<String, SaaSServerContext>();
  static int           minThreads = Configuration.NTS_REST_API_THREAD_POOL_SIZE_MIN.getInt();
  static final int     multiplier = Configuration.NTS_REST_API_THREAD_POOL_SIZE_MULTIPLIER.getInt();
  static int           maxThreads;

  RestAPIException     exception;
  String               exceptionServerKey;

  Method               method;
  String               uriTemplate;
  String               orgId; // UNIQUE organization id
  HttpHeaders          headers;
  boolean isPartial = false;
  Object               reqEntity;

  /**
   * Collects the deployed HA pool servers, creates the thread pool for
   * broadcast requests and registers a listener for changes of the
   * SaaSTravelerServersMap.
   */
  public static void initialize()
  {
    synchronized (RestRequestSender.class)
    {
      // The null check inside the class lock makes initialize idempotent; a second call adds no
      // second listener. After shutdown() a new call registers another listener.
      if (executor == null)
      {
    	  // Check as to whether we are installing in a lotus live
    	  // environment. if so, we do not need to create the
    	  // SaasTraveler map.
    	  if (!Configuration.isInstallLotusLive()) {
    	  
	  	      //Load SaasTravelerServerMap.properties file and populate the SaasTravelerServerMap
		      try{
		    	  InputStream is = RestRequestSender.class.getResourceAsStream(propertiesFileName);
		          if (is != null) {
			          Properties props = new Properties();
			          props.load(is);
			          if (XLog.isLoggable(XLog.INFO))
			          {
			            XLog.zIMPLinfo(CLASSNAME, "RestRequestSender", "initialize", 100, 0,
			              "Loading SaaSTravelerServersMap from properties.");
			          }
			          //Read through the properties and place in map of SaaSServerContext
			          //where, the key is the Server and the value is a comma separated
			          //list starting with the hostname
			          String unidPrefix = "B82A312873836D0F852579EA0066000";
			          int i = 0;
			          for (String serverName : props.stringPropertyNames()) {
			        	  // Each property value must hold at least three comma separated fields
			        	  // (host name first); fewer fields throw ArrayIndexOutOfBoundsException,
			        	  // which the IOException handler does not catch.
			        	  String[] parms = props.getProperty(serverName).split(",");
			        	  // Entries get a sequential suffix in the iteration order of the property
			        	  // names, which is not sorted, so a given server may receive a different
			        	  // unid on each start.
			        	  String unid = unidPrefix+(i++);
			        	  SaaSServerContext context = new SaaSServerContext(serverName, SaaSServerRoles.TRAVELER, SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED, 
			            		  unid, parms[0], 42, false, false, "", parms[1], parms[2]);
			        	  SaaSTravelerServersMap.getInstance().put(serverName, context);
			        	  if (XLog.isLoggable(XLog.INFO)) {
					        	XLog.zIMPLinfo(CLASSNAME, "RestRequestSender", "initialize", 112, 0,
				              "Added context: " + context.toString());
				          }
			          }
			          // Not reached when load throws, leaving the stream open.
			          is.close();
		          }
		      }catch(IOException ioex){
            // ignored
		      }
    	  }
          
          for (String key : SaaSTravelerServersMap.getInstance().keySet())
          {
            SaaSServerContext context = SaaSTravelerServersMap.getInstance().get(key);
            if (SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED.equals(context.getDeploymentState()) &&
                context.isHaPool())
            {
              deployedServers.put(key, context);
              if (XLog.isLoggable(XLog.FINEST))
              {
                XLog.zIMPLfinest(
                  CLASSNAME, "RestRequestSender", "initialize", 133, 0,
                  "Added context: " + context.toString());
              }

            }
          }

          // With no deployed servers the executor stays null, so the next initialize call repeats
          // this whole setup.
          if (!deployedServers.isEmpty())
          {
            // List down servers on initialize.
            if (XLog.isLoggable(XLog.INFO))
            {
              XLog.zIMPLinfo(CLASSNAME,
                             "RestRequestSender", "initialize", 140, 0,
                             "### List of deployed Traveler MDM Virtual servers ###");
            }

            for (String serverKey : deployedServers.keySet())
            {
              // Log the server values
              if (XLog.isLoggable(XLog.INFO))
              {
                XLog.zIMPLinfo(CLASSNAME, "RestRequestSender",
                               "initialize", 143, 0,
                               "MDM Virtual Server = " + serverKey + "; Context = " + deployedServers.get(serverKey));
              }
            }

            // fall back to one thread per deployed server
            if (minThreads <= 0)
              minThreads = deployedServers.size();

            // Example: 4 servers, no configured minimum and a multiplier of 3 give 4 core and 12
            // maximum threads; a multiplier of zero or less keeps both at 4.
            maxThreads = (multiplier <= 0) ? minThreads : minThreads * multiplier;

            // Initialized the executor.
            executor = new ThreadPoolExecutor(
                minThreads,
                maxThreads,
                Configuration.NTS_REST_API_THREAD_POOL_IDLE_TIMEOUT.getLong(),
                TimeUnit.MINUTES,
                new SynchronousQueue<Runnable>(),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());

            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest(CLASSNAME,
                               "RestRequestSender", "initialize", 156, 0,
                               "RestRequestSender:  SaaSServerContexts intialized.");
            }
          }

          // register listener for map changes
          SaaSTravelerServersMap.getInstance().addSaaSTravelerServersMapListener(new SaaSTravelerServersMapListener()
          {
            @Override
            public void saaSTravelerServerMapRefreshed(Object o) throws Exception
            {
              if (XLog.isLoggable(XLog.FINEST))
              {
                XLog.zIMPLfinest(CLASSNAME,
                                 "RestRequestSender", "saaSTravelerServerMapRefreshed", 165, 0,
                                 "Refreshing SaaSServerConexts from SaaSTravelerServersMap.");
              }

              SaaSTravelerServersMap serversMap = (SaaSTravelerServersMap)o;
              Map<String, SaaSServerContext> newDeployedServers = new HashMap<String, SaaSServerContext>();
              for (String key : serversMap.keySet())
              {
                SaaSServerContext context = serversMap.get(key);
                if (SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED.equals(context.getDeploymentState()) &&
                    context.isHaPool())
                {
                  newDeployedServers.put(key, context);
                  if (XLog.isLoggable(XLog.FINEST))
                  {
                    XLog.zIMPLfinest(
                      CLASSNAME, "RestRequestSender", "saaSTravelerServerMapRefreshed",
                      178, 0, "Added context via listener: " + context.toString());
                  }
                }
              } // for
              // Update the thread pool executor size if the map has new
              // SaaSServer entries; create it if initialize found none or shutdown cleared it.
              ExecutorService currentExecutor = executor;
              if (!newDeployedServers.isEmpty())
              {
                // minThreads only changes while it is still unset, so the core size never follows
                // later growth of the server list; only the maximum is adjusted.
                if (minThreads <= 0)
                  minThreads = newDeployedServers.size();

                maxThreads = (multiplier <= 0) ? minThreads : minThreads * multiplier;

                if (currentExecutor == null)
                  executor = new ThreadPoolExecutor(minThreads, maxThreads,
                      Configuration.NTS_REST_API_THREAD_POOL_IDLE_TIMEOUT.getLong(), TimeUnit.MINUTES,
                      new SynchronousQueue<Runnable>(), Executors.defaultThreadFactory(),
                      new ThreadPoolExecutor.CallerRunsPolicy());
                else
                  // set the max pool size
                  ((ThreadPoolExecutor)currentExecutor).setMaximumPoolSize(maxThreads);
              }

              // Replaced, not modified, so a broadcast in progress keeps the map it started with.
              deployedServers = newDeployedServers;

              if (XLog.isLoggable(XLog.INFO))
              {
                // list down servers
                XLog.zIMPLinfo(CLASSNAME,
                               "RestRequestSender", "saaSTravelerServerMapRefreshed",
                               193, 0, "### List of deployed Traveler MDM Virtual servers ###");
                for (String serverKey : deployedServers.keySet())
                {
                  if (XLog.isLoggable(XLog.INFO))
                  {
                    XLog.zIMPLinfo(CLASSNAME, "RestRequestSender",
                                   "saaSTravelerServerMapRefreshed", 196, 0,
                                   "Server = " + serverKey + "; Context = " + deployedServers.get(serverKey));
                  }
                }
              }
            }
          });
      } // if (executor == null)
    }
  }

  public static void shutdown()
  {
    synchronized (RestRequestSender.class)
    {
      // do the shutdown while holding the lock
      if (executor != null)
      {
        executor.shutdown();
        try
        {
          // Waits up to one request timeout for running broadcasts, then interrupts them and waits
          // once more.
          if (!executor.awaitTermination(
            Configuration.NTS_REST_API_REQUEST_TIMEOUT.getLong(), TimeUnit.SECONDS))
          {
            // force the remaining request threads to stop
            executor.shutdownNow();

            if (!executor.awaitTermination(
              Configuration.NTS_REST_API_REQUEST_TIMEOUT.getLong(), TimeUnit.SECONDS))
            {
              if (XLog.isLoggable(XLog.SEVERE))
              {
                XLog.zIMPLerror(CLASSNAME,
                                "RestRequestSender", "shutdown", 219, 0,
                                "Thread pool did not terminate.");
              }
            }
          }
        }
        catch (InterruptedException e)
        {
          // (Re-)Cancel if current thread also interrupted
          executor.shutdownNow();
          // Preserve interrupt status
          Thread.currentThread().interrupt();
        }
        finally
        {
          // Cleared in finally so initialize can build a new pool even when termination failed or
          // was interrupted.
          executor = null;
        }
      }

    }
  }

  // ************************************************************
  // * BROADCAST REQUESTS *
  // ************************************************************
  public Map<String, List<JSONObject>> doGet(String reqUri, HttpHeaders _headers)
    throws RestAPIException
  {

    setMethod(Method.GET);
    setUriTemplate(reqUri);
    headers = _headers;
    return processBroadcast();
  }

  public Map<String, List<JSONObject>> doPost(String reqUri, HttpHeaders _headers, Object _reqEntity)
    throws RestAPIException
  {
    setMethod(Method.POST);
    setUriTemplate(reqUri);
    headers = _headers;
    reqEntity = _reqEntity;
    return processBroadcast();
  }

  public Map<String, List<JSONObject>> doPut(String reqUri, HttpHeaders _headers, Object _reqEntity)
    throws RestAPIException
  {
    setMethod(Method.PUT);
    setUriTemplate(reqUri);
    headers = _headers;
    reqEntity = _reqEntity;
    return processBroadcast();
  }

  public Map<String, List<JSONObject>> doDelete(String reqUri, HttpHeaders _headers)
    throws RestAPIException
  {
    setMethod(Method.DELETE);
    setUriTemplate(reqUri);
    headers = _headers;
    return processBroadcast();
  }

  /**
   * Send a request to each server in the cluster. Do this via multiple threads
   * so the time to process is tied to the slowest one, not all n times of n
   * server count.
   */
  private Map<String, List<JSONObject>> processBroadcast()
    throws RestAPIException
  {
  
    orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
    Map<String, List<JSONObject>> results = new HashMap<String, List<JSONObject>>();

    // Keep a local reference, so the same map is used for the whole broadcast
    // even if the class member variable gets replaced meanwhile.
    Map<String, SaaSServerContext> dServers = deployedServers;

    //Check if MDM Admin REST API unit test is running, if so, mock the SaaSTravelerServers map
 	if(MockSaasApiBuilder.getInstance().isEnabled())
 		MockSaasApiBuilder.getInstance().loadMockDeployedPools(dServers);

    if (!dServers.isEmpty())
    {
      // One count per server; each RRSRunnable counts down exactly once in its finally block.
      CountDownLatch doneSignal = new CountDownLatch(dServers.size());
      MaxRecordCounter totalRecordsCounter = new MaxRecordCounter(Configuration.NTS_MDM_API_MAX_RECORDS.getLong());
      for (String key : dServers.keySet())
      {

        if (XLog.isLoggable(XLog.FINE))
        {
          XLog.zIMPLfine(CLASSNAME, "RestRequestSender", "processBroadcast",
                         341, 0, "Traveler API broadcast: " +
                                       "orgid=" + orgId + ";" +
                                       "request=" + uriTemplate + ";" +
                                       "aggregator=" + DominoConfig.getServerCanonicalName() + ";" +
                                       "pool=" + key);
        }

        SaaSServerContext context = dServers.get(key);
        // Assumes initialize() has created the executor; when it is null, or after shutdown(),
        // this submit throws NullPointerException. The pool uses a SynchronousQueue with
        // CallerRunsPolicy, so when all threads are busy the task runs on this thread and the loop
        // continues only after that server is done.
        executor.submit(new RRSRunnable(doneSignal, context, results, key, totalRecordsCounter));
      }

      // wait for all threads to finish processing or timeout.
      try
      {
        // On timeout the method still returns whatever lists have been filled so far; threads that
        // are still running keep writing into them.
        if (!doneSignal.await(Configuration.NTS_MDM_API_BROADCAST_TIMEOUT.getInt(), TimeUnit.MINUTES))
        {
          if (XLog.isLoggable(XLog.WARNING))
          {
            XLog.zIMPLwarning(CLASSNAME, "RestRequestSender",
                              "processBroadcast",
                              351, 0,
                              "MDM api broadcast timed out after " +
                              Configuration.NTS_MDM_API_BROADCAST_TIMEOUT.getInt() + " minutes. " +
                              "Timeout is set via notes.ini key " + Configuration.NTS_MDM_API_BROADCAST_TIMEOUT.getNotesIniName());
          }
        }
      }
      catch (InterruptedException ie)
      {
        throw new RestAPIException("Interrupted", ie);
      }

      // rethrow the exception reported by any of the server threads
      if (exception != null)
      {
        if (XLog.isLoggable(XLog.SEVERE))
        {
          XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
                          "processBroadcast", 363, 0,
                          exceptionServerKey + " threw exception (" + exception.getErrCode() + "):" + exception.getMessage(),
                          exception);
        }

        // The exception is rethrown only after the wait, so results of servers that succeeded are
        // discarded.
        throw exception;
      }
      // Reached only when no server threw; with an empty server map the partial flag is left
      // untouched.
      RestRequestThreadLocal.getTravelerRestContext().setPartial(isPartial);
    }

    return results;
  }

  // ************************************************************
  // * UNICAST REQUESTS *
  // ************************************************************
  public List<JSONObject> doGet(String serverKey, String reqUri, HttpHeaders _headers)
    throws RestAPIException
  {
    setMethod(Method.GET);
    setUriTemplate(reqUri);
    headers = _headers;
    return processUnicast(serverKey);
  }

  public List<JSONObject> doPost(String serverKey, String reqUri, HttpHeaders _headers, Object _reqEntity)
    throws RestAPIException
  {
    setMethod(Method.POST);
    setUriTemplate(reqUri);
    headers = _headers;
    reqEntity = _reqEntity;
    return processUnicast(serverKey);
  }

  public List<JSONObject> doPut(String serverKey, String reqUri, HttpHeaders _headers, Object _reqEntity)
    throws RestAPIException
  {
    setMethod(Method.PUT);
    setUriTemplate(reqUri);
    headers = _headers;
    reqEntity = _reqEntity;
    return processUnicast(serverKey);
  }
  
  /**
   * Traveler->Admin private API request
   */
  public JSONObject doAdminInternalPut(String orgId, HttpHeaders headers, Object _reqEntity)
    throws RestAPIException
    {
    String poolServerHostName = InventoryDocumentsManager.getServiceManagerPool();
    if (null == poolServerHostName || poolServerHostName.isEmpty()) {
      if (XLog.isLoggable(XLog.SEVERE))
      {
        XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
          "doAdminInternalPut", 464, 0,
          "Service Manager pool (virtual) server information is missing from Inventory document");
      }
      throw new RestAPIException("API request failed. Internal Server Error");
    } 

    String requestURL = poolServerHostName.concat(COMMON_CONFIG_REST_URI);
    ClientConfig config = new ClientConfig();
    RestClient client = new RestClient(config);
    ClientResponse response = null;
    JSONObject jsonRsp = null;

    Resource resource = client.resource(requestURL);

    // Without caller headers, only the internal headers and a JSON content type are sent.
    if (null == headers) {
    	setInternalHeaders(resource, orgId);
		resource.contentType(MediaType.APPLICATION_JSON);
	} else {
		MultivaluedMap<String, String> reqHeaders = headers.getRequestHeaders();
		for (String name : reqHeaders.keySet()) {
			String value = reqHeaders.getFirst(name);
			// Add the SCN Server role to the role header
			if ("X-DominoRole".equalsIgnoreCase(name)) {
				StringBuilder bld = new StringBuilder();
				bld.append(value);
				bld.append(',');
				bld.append("SCNServer");
				value = bld.toString();
			}

			// If X-DominoDN header is not present, and X-DominoMail
			// header is present, only then append the
			// X-DominoDN header
			if ("X-DominoMail".equalsIgnoreCase(name) && !headers.getRequestHeaders().containsKey("X-DominoDN")) {
				String dominoDN = Base64.encode(value.getBytes());
				setHeader(resource, "X-DominoDN", dominoDN);
			}

			// Client's accept-encoding header is always sent empty
			if (HttpHeaders.ACCEPT_ENCODING.equalsIgnoreCase(name))
				value = "";

			// Content type is always JSON
			if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(name))
				value = MediaType.APPLICATION_JSON;
			setHeader(resource, name, value);
		}
		
		//Add any cookies in the original request to the internal request
    Map<String, Cookie> cookies = headers.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies.values()) {
        resource.cookie(cookie);
      }
    }
		
		//Set content type to json since we always work with json
		resource.contentType(MediaType.APPLICATION_JSON);
	}

    if (XLog.isLoggable(XLog.INFO))
    {
      XLog.zIMPLinfo(CLASSNAME, "RestRequestSender",
        "doAdminInternalPut", 527, 0,
        "Traveler -> LiveAdmin PUT API request = " + requestURL + ", input = " + _reqEntity);
    }

    try
    {
      response = resource.put(_reqEntity);
    } 
    catch (Exception e) 
    {
      if (XLog.isLoggable(XLog.SEVERE))
      {
        XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
          "doAdminInternalPut", 534, 0,
          "Internal request to SCN Admin failed",
          e);
      }
      throw new RestAPIException("Internal service error", e);
    }
    // A null response leaves jsonRsp null, so the caller gets null instead of an exception.
    if (null != response)
    {
      String str = response.getEntity(String.class);
      if (XLog.isLoggable(XLog.INFO))
      {
        XLog.zIMPLinfo(CLASSNAME, "RestRequestSender",
          "doAdminInternalPut", 540, 0,
          "LiveAdmin PUT API response = " + str);
      }
      
      if (response.getStatusCode() != 200)
      {
        if (XLog.isLoggable(XLog.SEVERE))
        {
          XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
            "doAdminInternalPut", 543, 0,
            "LiveAdmin API Request failed with response code " +
              response.getStatusCode()
          );
        }
        // return internal server error here
        throw new RestAPIException("Internal API processing error");
      }
      try
      {
        jsonRsp = new JSONObject(str);
      } catch (JSONException e)
      {
        // return to the caller
        throw new RestAPIException("Bad response data: ", e);
      }
    }
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLexiting(CLASSNAME, "RestRequestSender",
        "doAdminInternalPut", 556, 0,
        orgId, jsonRsp);
    }
    return jsonRsp;
  }


  public List<JSONObject> doDelete(String serverKey, String reqUri, HttpHeaders _headers)
    throws RestAPIException
  {
    setMethod(Method.DELETE);
    setUriTemplate(reqUri);
    headers = _headers;
    return processUnicast(serverKey);
  }

  private List<JSONObject> processUnicast(String serverKey)
    throws RestAPIException
  {
    // check requested server name and find its server context
    SaaSServerContext context = SaaSTravelerServersMap.getInstance().get(serverKey);
    if (context == null)
    {
      throw new RestAPIException("Unrecognized server key: " + serverKey);
    }
    RestClient client = getClient(context);
    List<JSONObject> responses = new ArrayList<JSONObject>();
    long startTime = System.currentTimeMillis();
    // A null counter skips the record limit; unicast is bounded only by the memory check and
    // paging.
    processRequest(responses, serverKey, client, context, null, startTime); // no need to keep track of totalRecords param for unicast, thus passing null
    return responses;
  }

  /**
   * Simple diagnostic to determine if all deployed servers are up and running.
   *
   * @param _headers The HTTP headers for the request
   * @return rc True if every deployed server returned exactly one response
   */
  public static boolean checkStatus(HttpHeaders _headers)
  {
    boolean rc = true;
    RestRequestSender sender = new RestRequestSender();
    try
    {
      Map<String, List<JSONObject>> responseMap = sender.doGet(checkURL, _headers);
      // Compares against the current server map, which may have been replaced during the
      // broadcast; any such change or any server returning zero or several pages reports false.
      if (responseMap.size() != deployedServers.size())
      {
        rc = false;
      }
      else
      {
        for (String serverKey : responseMap.keySet())
        {
          List<JSONObject> responseList = responseMap.get(serverKey);
          if (responseList.size() != 1)
          {
            rc = false;
            break;
          }
        }
      }
    }
    catch (RestAPIException e)
    {
      rc = false;
    }
    return rc;
  }

  // ************************************************************
  // * Utility methods
  // ************************************************************
  private void setMethod(Method _method)
    throws RestAPIException
  {
    // A sender keeps per-request state (method, headers, entity, results of the exception fields),
    // so each instance can send exactly one request; reuse throws.
    if (method != null)
    {
      throw new RestAPIException("Sender has already been used to send request: " + method.name());
    }
    method = _method;
  }

  private void setUriTemplate(String uri)
  {
    uriTemplate = uri;
  }

  String getRequestUri(SaaSServerContext context)
  {
    UriBuilder builder = UriBuilder.fromUri(uriTemplate);
    builder.host(context.getHostName());
    return builder.build().toASCIIString();
  }

  /**
   * Send the request and process the response.
   * Follow next links as necessary to fetch the complete result. This happens
   * in the same thread.
   */
  void processRequest(List<JSONObject> responses,
                      String serverKey,
                      RestClient client, SaaSServerContext context, MaxRecordCounter maxRecordCounter, long startTime)
    throws RestAPIException
  {

    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLentering(CLASSNAME, "RestRequestSender",
        "processRequest", 667, 0,
        serverKey);
    }

    Resource resource;
    String reqUri = getRequestUri(context);
    boolean firstPage = true;

    MockSaasApiBuilder mockBuilder = MockSaasApiBuilder.getInstance();
    // process all the pages to get the full result
    while (exception == null && reqUri != null && !Dispatch.isQuitRequested())
    {
      // Checked before each request, since the results gathered so far take up heap memory.
      // This is a heuristic as we do not know the size of the records being requested.
      // It lets the API fail with a proper error code rather than running out of memory.
      long memoryRequired = Configuration.NTS_MDM_API_MEM_PER_RECORD.getLong() *
        Configuration.NTS_MDM_API_PROXY_PM.getLong() * 10 + 25 * 1024 * 1024; // add a 25M buffer minimum to continue 
      long memoryAvailable = MemoryUsage.getJavaAvailableMemory();
      
      if (memoryAvailable < memoryRequired)
      {
        // Error code 503 is set so the caller reports the service as unavailable instead of
        // failing with OutOfMemoryError.
        RestAPIException rae = new RestAPIException(
          "Aborting API query.  Not enough memory to continue API query.  Available=" +
            memoryAvailable + ", Required=" + memoryRequired);
        rae.setErrCode(503);
        throw rae;
      }
      
      //Check if MDM Admin REST API unit test is running, if so, return the mock resource
      if (mockBuilder.isEnabled() && mockBuilder.hasResource(orgId, reqUri)) {
        resource = mockBuilder.getResource(orgId, reqUri);
      } else {
        resource = client.resource(reqUri);
      }

      // defaults
      resource.contentType(MediaType.TEXT_PLAIN).accept(MediaType.APPLICATION_JSON);

      // set custom HTTP headers into the Resource
      if (headers != null)
      {
        MultivaluedMap<String, String> reqHeaders = headers.getRequestHeaders();
        for (String name : reqHeaders.keySet())
        {

          // add the header alone if its single valued else add as arrays (for multivalued headers)
          List<String> valueList = reqHeaders.get(name);
          String[] valueArray = new String[valueList.size()];
          valueArray = valueList.toArray(valueArray);
          // Accept-Encoding is forwarded empty, presumably so responses arrive uncompressed and
          // can be read directly as a JSON string.
          if ((HttpHeaders.ACCEPT_ENCODING.equalsIgnoreCase(name)))
            resource.header(name, "");
          else
            resource.header(name, valueArray);

          if (XLog.isLoggable(XLog.INFO))
          {
            XLog.zIMPLinfo(CLASSNAME, "RestRequestSender",
              "processRequest", 719, 0,
              "Adding header=" + name);
          }
        }
        
        //Add any cookies in the original request to the internal request
        Map<String, Cookie> cookies = headers.getCookies();
        if (cookies != null) {
          for (Cookie cookie : cookies.values()) {
            resource.cookie(cookie);
          }
        }
        
        // use client specified content type in the resource, if specified
        if ( headers.getMediaType() != null)
        {
          resource.contentType(headers.getMediaType());
        }
      }

      try
      {
        ClientResponse response = null;
        switch (method)
        {
          case GET:
            response = resource.get();
            break;
          case PUT:
            response = resource.put(reqEntity);
            break;
          case POST:
            response = resource.post(reqEntity);
            break;
          case DELETE:
            response = resource.delete();
            break;
          default:
            throw new RestAPIException("Invalid method for API call: " + method);
        }

        if (XLog.isLoggable(XLog.FINER))
        {
          XLog.zIMPLfiner(CLASSNAME, "RestRequestSender",
            "processRequest", 764, 0,
            "Traveler API processing: " +
              "orgid=" + orgId + ";" +
              "request=" + reqUri + ";" +
              "virtual server " + serverKey + ";" +
              "timeTaken=" + (System.currentTimeMillis() - startTime));
        }

        // A non-200 status drops the response body; nothing from that page is added to the
        // results.
        if (response.getStatusCode() != 200)
        {
          if (XLog.isLoggable(XLog.FINER))
          {
            XLog.zIMPLfiner(CLASSNAME, "RestRequestSender",
              "processRequest", 769, 0,
              "Bad HTTP status code while sending to " +
                serverKey + ", status code = " + response.getStatusCode());
          }
          // Check whether feature gatekeeper for partial results is enabled, 
          // if enabled then break out of the while-loop if the HTTP status code is not SUCCESS
          if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
        	  // isPartial is a shared field written by several pool threads; it is only ever set
        	  // to true, so any one server stopping early marks the whole broadcast as partial.
        	  isPartial = true;
        	  break;
          } else {        
        	  throw new RestAPIException("Bad HTTP status code while sending to " +
                		serverKey + ", status code = " + response.getStatusCode());
          }
        }

        // Convert JSON Stream to object.
        String str = response.getEntity(String.class);
        JSONObject jsonRsp = new JSONObject(str);

        // Only the first page reports the total for the whole query, so each server adds its total
        // to the shared counter once; later pages would count the same records again.
        if (maxRecordCounter != null && firstPage)
        {
          firstPage = false; // not first page anymore (for this first api call at least)
          long totalRecords = 0L;
          try
          {
            // Parse the totalRecords count from the first request
            String records = jsonRsp.has("totalRecords") ? jsonRsp.getString("totalRecords") : "0";
            // A missing, non-numeric or null count falls back to zero, so such a server never
            // trips the record limit.
            totalRecords = Long.parseLong(records);
          }
          catch (Exception ignored)
          {
            // zero for unknown
          }

          // check if the API is going to exceed the max number of records allowed
          if (maxRecordCounter.add(totalRecords))
          {
            RestAPIException rae = new RestAPIException(
              "Aborting API query.  Expected totalRecords of " +
                maxRecordCounter.getCount() + " exceeds maximum of " + maxRecordCounter.getMaxAllowed());
            rae.setErrCode(AdminConstants.ERROR_ENTITY_TOO_LARGE);
            throw rae;
          }
        }

        responses.add(jsonRsp);

        // follow the next page link, if any
        String next_reqUri = jsonRsp.has("next") ? jsonRsp.getString("next") : null;
        if (null != next_reqUri)
        {
          StringBuilder rqUri = new StringBuilder(next_reqUri);
          UriBuilder builder = UriBuilder.fromUri(reqUri);
          // keep scheme, host and port of the current request
          builder.replaceQuery("");
          builder.replacePath(rqUri.toString());
          reqUri = builder.build().toASCIIString().replaceFirst("%3F", "?");
        }
        else
        {
          reqUri = null;
        }
      }
      catch (RestAPIException rae)
      {
    	  // Check whether feature gatekeeper for partial results is enabled,
          // if enabled then break out of the while-loop 
    	  if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
        	  isPartial = true;
        	  if (XLog.isLoggable(XLog.SEVERE))
              {
                XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
                  "processRequest", 838, 0,
                  "RestAPIException: ",
                  rae);
              }
        	  break;
          } else {
        	  throw rae;
          }         
      }
      catch (JSONException je)
      {
    	  // Check whether feature gatekeeper for partial results is enabled,
          // if enabled then break out of the while-loop 
    	  if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
        	  isPartial = true;
        	  if (XLog.isLoggable(XLog.SEVERE))
              {
                XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
                  "processRequest", 852, 0,
                  "Bad response data: ",
                  je);
              }
        	  break;
          } else {
        	  throw new RestAPIException("Bad response data: ", je);
          }
      }
      catch (Exception e)
      {
    	// Check whether feature gatekeeper for partial results is enabled,
          // if enabled then break out of the while-loop 
    	  if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
        	  isPartial = true;
        	  if (XLog.isLoggable(XLog.SEVERE))
              {
                XLog.zIMPLerror(CLASSNAME, "RestRequestSender",
                  "processRequest", 865, 0,
                  "Unexpected exception",
                  e);
              }
        	  break;
          } else {
        	  throw new RestAPIException("Unexpected exception", e);
          }
      }
      // With partial results enabled, stop fetching further pages once the per server timeout is exceeded:
      // log that the aggregation timed out, set the isPartial attribute and return what is available.
      if (null != reqUri && Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled() && (System.currentTimeMillis() - startTime) >
              Configuration.NTS_MDM_API_INDIVIDUAL_SERVER_REQUESTS_TIMEOUT.getLong() * 1000) { //startTime is in milliseconds
          if(XLog.isLoggable(XLog.INFO))
              XLog.zIMPLinfo(CLASSNAME, "RestRequestSender", "processRequest", 880, 0, "Request aggregation for server " +
                  serverKey + " has timed out after "+ Configuration.NTS_MDM_API_INDIVIDUAL_SERVER_REQUESTS_TIMEOUT.getLong() + "s, so returning partial results");
          isPartial = true;
          break;
      }  
    }// while

    // Check if the Dispatch Manager has been requested to quit before all
    // pages were fetched. If so, fail the request as Service Unavailable.
    if (Dispatch.isQuitRequested() && null != reqUri)
    {
      if (XLog.isLoggable(XLog.FINE))
      {
        XLog.zIMPLfine(CLASSNAME, "RestRequestSender", "processRequest", 892, 0,
          "Quit Requested.  Traveler API " + method + " request for " + reqUri + " will terminate");
      }
      RestAPIException rae = new RestAPIException("Service Unavailable");
      rae.setErrCode(503);
      throw rae;
    }
  }


  // Class for keeping track of how many records are being requested
  class MaxRecordCounter
  {
    private final long maxRecordsAllowed;
    private long currentCount = 0;

    MaxRecordCounter(long maxAllowed)
    {
      this.maxRecordsAllowed = maxAllowed;
    }

    synchronized boolean add(long count)
    {
      boolean maximumReached = false;
      this.currentCount += count;
      if (currentCount > maxRecordsAllowed)
      {
        maximumReached = true;
      }
      return maximumReached;
    }

    long getCount()
    {
      return currentCount;
    }

    long getMaxAllowed()
    {
      return maxRecordsAllowed;
    }
  };

  /**
   * Runnable class for send request.
   */
  class RRSRunnable
    implements Runnable
  {
    private final CountDownLatch doneSignal;
    private final String         serverKey;
    private final SaaSServerContext context;
    private final List<JSONObject> responses = new ArrayList<JSONObject>();
    private final MaxRecordCounter recordCounter;
    

    RRSRunnable(CountDownLatch doneSignal, SaaSServerContext context,
                Map<String, List<JSONObject>> results, String serverKey, MaxRecordCounter recordCounter)
    {
      this.doneSignal = doneSignal;
      this.context = context;
      this.serverKey = serverKey;
      // The list is registered in the shared results map before the task runs, so a server that
      // times out or fails still shows up as a key, possibly with an empty or partial list; the
      // caller may read it while this thread is still appending.
      results.put(serverKey, responses);
      this.recordCounter = recordCounter;
    }

    @Override
    public void run()
    {
      long startTime = System.currentTimeMillis();
      String reqUri = getRequestUri(context);
      RestClient client = getClient(context);
      try
      {
        // The host name, not the map key, is passed as server key, so log and error messages from
        // processRequest name the host.
        processRequest(responses, context.getHostName(), client, context, recordCounter, startTime);
        if (XLog.isLoggable(XLog.FINE))
        {
          XLog.zIMPLfine(CLASSNAME, "RestRequestSender$RRSRunnable", "run", 966, 0,
                         "Traveler API request completed. " +
                           "orgid=" + orgId + ";" +
                           "request=" + reqUri + ";" +
                           "pool=" + serverKey + ";" +
                           "time=" + (System.currentTimeMillis() - startTime) + "ms;" +
                           "threadName=" + Thread.currentThread().getName() + ";" +
                           "isPartial=" + RestRequestThreadLocal.getTravelerRestContext().isPartial());
        }

      }
      catch (RestAPIException rae)
      {
        exceptionServerKey = serverKey;
        // Written without synchronization from several pool threads; when more than one server
        // fails, whichever thread writes last wins, and the key and exception may come from
        // different threads.
        exception = rae;
      }
      finally
      {
        // release the dispatch thread data of this pool thread
        Dispatch.destroyDispatchThreadData();
        // Counting down in finally guarantees the broadcasting thread is released even when
        // processRequest throws an unchecked exception; without it the await would always run to
        // the full broadcast timeout.
        doneSignal.countDown();
      }
    }
  } // RRSRunnable
}
