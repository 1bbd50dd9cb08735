package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Test helper: an Exchange ActiveSync device of one user. Requests go to
 * /traveler/Microsoft-Server-ActiveSync with HTTP Basic sign-in, the command in the query string,
 * the protocol version and (once provisioned) the policy key as headers, and WBXML bodies built
 * and read with the product's own ActiveSync DTD and WBXML codec.
 */
public final class EasClient
{
    static final String WBXML = "application/vnd.ms-sync.wbxml";

    /** One answer: HTTP status, body and its decoded WBXML (null when the body is not WBXML). */
    public static final class Response
    {
        final int status;
        final HttpResponse<byte[]> http;
        public final Document doc;

        Response(HttpResponse<byte[]> http) throws Exception
        {
            this.http = http;
            this.status = http.statusCode();
            this.doc = (0 < http.body().length && header("Content-Type").contains("wbxml"))
                ? ActiveSyncDTD.WBXMLAS.decode(http.body()) : null;
        }

        String header(String name)
        {
            return http.headers().firstValue(name).orElse("");
        }

        /** The text of the first element on the path below the root ("Collections/Collection/SyncKey"), or null. */
        String text(String path)
        {
            Element e = find(doc.getDocumentElement(), path);
            return (null == e) ? null : e.getTextContent();
        }
    }

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String url;
    private final String authorization;
    private final String user;
    final String deviceId;
    final String deviceType;
    String protocolVersion = "14.1";
    String policyKey;

    /** @param base the server's base URL, for example http://localhost:8080 */
    public EasClient(String base, String user, String password, String deviceId, String deviceType)
    {
        this.url = base + "/traveler/Microsoft-Server-ActiveSync";
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.user = user;
    }

    /** A new request document with this root element. */
    public static Document newDoc(String namespace, String root)
    {
        return ActiveSyncDTD.DTD.newDocument(namespace, root);
    }

    /** Adds a child element in DTD order (text may be null). */
    public static Element add(Element parent, String tag, String namespace, String text)
    {
        return (null == text) ? ActiveSyncDTD.DTD.makeSubelement(parent, tag, namespace)
            : ActiveSyncDTD.DTD.makeSubelement(parent, tag, namespace, text);
    }

    public static Element add(Element parent, String tag, String namespace)
    {
        return add(parent, tag, namespace, null);
    }

    /** The first element on a '/' path of local names below parent, or null. */
    static Element find(Node parent, String path)
    {
        List<Element> all = findAll(parent, path);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every element on a '/' path of local names below parent. */
    static List<Element> findAll(Node parent, String path)
    {
        List<Element> level = new ArrayList<Element>();
        if (parent instanceof Document)
            parent = ((Document) parent).getDocumentElement();
        if (null == parent)
            return level;
        level.add((Element) parent);
        for (String name : path.split("/")) {
            List<Element> next = new ArrayList<Element>();
            for (Element e : level)
                for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling())
                    if (Node.ELEMENT_NODE == n.getNodeType() && name.equals(n.getLocalName()))
                        next.add((Element) n);
            level = next;
        }
        return level;
    }

    private HttpRequest.Builder request(String cmd, String extraQuery)
    {
        String query = (null == cmd) ? "" : "?Cmd=" + cmd + "&User=" + user + "&DeviceId=" + deviceId + "&DeviceType=" + deviceType
            + ((null == extraQuery) ? "" : '&' + extraQuery);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + query)).timeout(Duration.ofSeconds(60))
            .header("Authorization", authorization).header("User-Agent", deviceType + "/1.0")
            .header("MS-ASProtocolVersion", protocolVersion);
        if (null != policyKey)
            b.header("X-MS-PolicyKey", policyKey);
        return b;
    }

    private Response send(HttpRequest r) throws Exception
    {
        return new Response(http.send(r, HttpResponse.BodyHandlers.ofByteArray()));
    }

    /** OPTIONS: the versions and commands the server offers. */
    Response options() throws Exception
    {
        return send(request(null, null).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build());
    }

    /** A command with a WBXML body (or none when body is null). */
    public Response post(String cmd, Document body) throws Exception
    {
        return post(cmd, null, WBXML, (null == body) ? new byte[0] : ActiveSyncDTD.WBXMLAS.encode(body, (byte) 3, 106, null));
    }

    /** A command with any body and content type, and further query parameters (or null). */
    Response post(String cmd, String extraQuery, String contentType, byte[] body) throws Exception
    {
        return send(request(cmd, extraQuery).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build());
    }

    /** A GET command, such as GetAttachment (extraQuery: AttachmentName=...). */
    Response get(String cmd, String extraQuery) throws Exception
    {
        return send(request(cmd, extraQuery).GET().build());
    }

    /**
     * A first FolderSync (SyncKey 0), sent again while it is answered 503 (the server has not read
     * the mail file's folders yet, as while the user's prime sync runs), for at most a minute.
     */
    public Response firstFolderSync() throws Exception
    {
        Document d = newDoc("FolderHierarchy:", "FolderSync");
        add(d.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        Response r = post("FolderSync", d);
        for (long end = System.currentTimeMillis() + 60000; 503 == r.status && System.currentTimeMillis() < end; r = post("FolderSync", d))
            Thread.sleep(1000);
        return r;
    }

    /**
     * Both steps of Provision: the policy with a temporary key, then the acknowledgement that
     * gets the final key, which is kept for every later request.
     * @return the final policy key
     */
    public String provision() throws Exception
    {
        policyKey = null;
        for (int step = 0; step < 2; step++) {
            Document d = newDoc("Provision:", "Provision");
            Element policy = add(add(d.getDocumentElement(), "Policies", "Provision:"), "Policy", "Provision:");
            add(policy, "PolicyType", "Provision:", "MS-EAS-Provisioning-WBXML");
            if (null != policyKey) {
                add(policy, "PolicyKey", "Provision:", policyKey);
                add(policy, "Status", "Provision:", "1");
            }
            Response r = post("Provision", d);
            if (200 != r.status)
                throw new IllegalStateException("Provision answered " + r.status + ' ' + r.header("X-IBM-TRAVELER-ERROR-MESSAGE"));
            policyKey = r.text("Policies/Policy/PolicyKey");
        }
        return policyKey;
    }
}
