package com.pelrara.sync.util;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.logging.XLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * A generic class to produce SSL (or non-SSL if desired) server sockets.  This abstracts some boilerplate SSL setting away from the listeners.
 */
public class TravelerSocketFactory {

    private final boolean isSSL;
    private boolean sslOkay = true;

    private ServerSocketFactory ssf = null;
    private SocketFactory sf = null;
    private InetAddress localHost = null;

    private static volatile TravelerSocketFactory instanceNonSSL = null;
    private static volatile TravelerSocketFactory instanceSSL = null;

    /**
     * Get the instance of Traveler Socket Factory.
     * If the Traveler socket factory had not already been constructed, it is constructed.
     * This method is thread safe.
     * @param _isSSL true if the instance should support SSL streams
     * @return Return the instance of the Traveler Socket Factory
     */
    public static TravelerSocketFactory getInstance(final boolean _isSSL) {
        // Double-checked locking on volatile fields; each of the SSL and non-SSL
        // kinds keeps its own cached instance.
        if (_isSSL) {
            if (instanceSSL == null) {
                synchronized (TravelerSocketFactory.class) {
                    if (instanceSSL == null) {
                        instanceSSL = new TravelerSocketFactory(_isSSL);
                    }
                }
            }
            return instanceSSL;
        }
        else {
            if (instanceNonSSL == null) {
                synchronized (TravelerSocketFactory.class) {
                    if (instanceNonSSL == null) {
                        instanceNonSSL = new TravelerSocketFactory(_isSSL);
                    }
                }
            }
            return instanceNonSSL;
        }
    }

    /**
     * Constructor that initializes the secure socket factories for server and client sockets.
     * @param _isSSL true if the socket factory should support SSL streams
     */
    private TravelerSocketFactory(final boolean _isSSL) {
        isSSL = _isSSL;
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "TravelerSocketFactory", "<init>", 107, 0, "isSSL=" + isSSL);
        }

        ssf = null;
        sf = null;

        // Set before getStore runs, because getStore can clear this flag while the constructor is
        // still executing.
        sslOkay = true;

        // Create localHost address from String
        if (! MainTaskUtil.runningJunit) {
            try {
                localHost = InetAddress.getByName(Configuration.NTS_HOST_IP_ADDR.getString());
            }
            catch (final UnknownHostException uhe) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "<init>", 125, 0, "Unable to create localHost address from " + Configuration.NTS_HOST_IP_ADDR.getString(), uhe);
                }
                localHost = null;
            }
        }

        if (! isSSL) {
            ssf = ServerSocketFactory.getDefault();
            sf = SocketFactory.getDefault();
        }
        else {
            final KeyStore keyStore = getStore(Configuration.NTS_SSL_KEYSTORE, Configuration.NTS_SSL_KEYSTORE_PASSWORD);
            KeyStore trustStore = getStore(Configuration.NTS_SSL_TRUSTSTORE, Configuration.NTS_SSL_TRUSTSTORE_PASSWORD);
            // With no separate trust store configured, the key store also serves as the trust
            // store, so the server trusts the certificates it holds itself.
            if (null == trustStore) {
                trustStore = keyStore;
            }

            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            if (null != keyStore) {
                try {
                    final KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    final String keystorePassword = Configuration.NTS_SSL_KEYSTORE_PASSWORD.getString();
                    kmFactory.init(keyStore, keystorePassword.toCharArray());
                    keyManagers = kmFactory.getKeyManagers();

                    // The alias wrapper is added only when a key alias is explicitly configured;
                    // otherwise the JSSE key managers choose the certificate themselves.
                    if (!Configuration.NTS_SSL_KEY_ALIAS.isDefaultValue()) {
                        for (int i = 0; i < keyManagers.length; i++) {
                            if (keyManagers[i] instanceof X509KeyManager) {
                                keyManagers[i] = new AliasForcingKeyManager((X509KeyManager) keyManagers[i]);
                            }
                        }
                    }

                }
                catch (final GeneralSecurityException gse) {
                    sslOkay = false;
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "<init>", 171, 0, "Error initializing SSL key managers.", gse);
                    }
                }
            }
            if (null != trustStore) {
                try {
                    final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmFactory.init(trustStore);
                    trustManagers = tmFactory.getTrustManagers();
                }
                catch (final GeneralSecurityException gse) {
                    sslOkay = false;
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "<init>", 187, 0, "Error initializing SSL trust managers.", gse);
                    }
                }
            }

            ServerSocketFactory tempSsf = null;
            SocketFactory tempSf = null;

            try {
                final SSLContext context = SSLContext.getInstance(Configuration.NTS_SSL_CONTEXT_PROTOCOL.getString());
                // Null key or trust managers make the SSLContext fall back to its own defaults,
                // and a null SecureRandom uses the default source.
                context.init(keyManagers, trustManagers, null);

                tempSsf = context.getServerSocketFactory();
                tempSf = context.getSocketFactory();
            }
            catch (final GeneralSecurityException gse) {
                // After a context failure the platform default SSL factories are still installed,
                // but sslOkay stays false so verifyInitialization refuses to start.
                sslOkay = false;
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "<init>", 204, 0, "Error initializing SSL socket factories.", gse);
                }

                tempSsf = SSLServerSocketFactory.getDefault();
                tempSf = SSLSocketFactory.getDefault();
            }

            ssf = tempSsf;
            sf = tempSf;
        }
    }

    /**
     * Drops the cached instance of this kind, so the next getInstance call builds a new one.
     */
    public void reinitialize() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "TravelerSocketFactory", "reinitialize", 220, 0, "isSSL=" + isSSL);
        }
        if (isSSL) {
            instanceSSL = null;
        }
        else {
            instanceNonSSL = null;
        }
    }

    /**
     * Ensure that the SSL factories are initialized properly.  If not, throw an exception.
     * @throws ComponentNotStartedException if the SSL factories were not initialized properly.
     */
    public void verifyInitialization() throws ComponentNotStartedException {
        // sslOkay stays true for a non-SSL instance, so this check only ever fails for the SSL
        // kind.
        if (! sslOkay) {
            throw new ComponentNotStartedException("Unable to configure SSL for the server.  Check the error log for details.");
        }
    }

    /**
     * Gets a KeyStore (or TrustStore, really the same thing).
     *
     * @param storeParm the configuration parameter for the file name
     * @param passwordParm the configuration parameter for the store/key password
     * @return the loaded store, or null if it is not configured
     */
    private KeyStore getStore(final Configuration storeParm, final Configuration passwordParm) {
        // A store is used only when both its file and its password have non-default values; a
        // missing key store marks SSL as failed, while a missing trust store is only logged at
        // FINEST.
        if (storeParm.isDefaultValue() || passwordParm.isDefaultValue()) {
            String msg = null;
            if (Configuration.NTS_SSL_KEYSTORE.equals(storeParm)) {
                sslOkay = false;
                final StringBuilder sb = new StringBuilder(256);
                sb.append("SSL is enabled, but values are not specified for both ").append(storeParm.name()).append(" and ").append(passwordParm.name());
                msg = sb.toString();

                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 259, 0, msg);
                }
            }
            else if (XLog.isLoggable(XLog.FINEST)) {
                msg = storeParm.name() + " was not specified, defaulting trust store to use key store.";
                XLog.zIMPLfinest("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 263, 0, msg);
            }
            return null;
        }

        final String storeFilename = storeParm.getString();
        KeyStore store = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(storeFilename);
            // The store type is fixed to JKS whatever the file holds; a load failure leaves null
            // or an unloaded store and clears sslOkay.
            store = KeyStore.getInstance("jks");

            // accept a null password
            store.load(fis, (null != passwordParm && null != passwordParm.getString()) ? passwordParm.getString().toCharArray() : null);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 277, 0, storeParm.name() + " = " + storeFilename);
            }
        }
        catch (final IOException ioe) {
            sslOkay = false;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 281, 0, "Unable to load key store or trust store: " + storeFilename, ioe);
            }
        }
        catch (final GeneralSecurityException gse) {
            sslOkay = false;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 286, 0, "Unable to load key store or trust store: " + storeFilename, gse);
            }
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (final IOException ioe) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "TravelerSocketFactory", "getStore", 299, 0, ioe);
                    }
                }
            }
        }

        return store;
    }

    /**
     * Creates a ServerSocket the bound to the specified port.
     * @param port - the port to attach the <code>ServerSocket</code> to
     * @return the newly created <code>ServerSocket</code>
     * @throws IOException if an IO error occurs or if an illegal port number is specified.
     */
    public ServerSocket createServerSocket(final int port) throws IOException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "TravelerSocketFactory", "createServerSocket", 316, 0, port);
        }

        final ServerSocket serverSocket = ssf.createServerSocket(port);

        // The cast is safe here because an SSL instance's factory comes from SSLContext or
        // SSLServerSocketFactory, both of which produce SSLServerSocket.
        if (isSSL && Configuration.NTS_SSL_CLIENT_AUTH.getBoolean()) {
            ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
        }

        return serverSocket;
    }

    /**
     * Creates a ServerSocket the bound to the specified port, IP address, and listens to the specified backlog
     * @param port - the port to attach the <code>ServerSocket</code> to
     * @param backlog - how many connections are queued.
     * @param addr - The local IP address to bind to.
     * @return the newly created <code>ServerSocket</code>
     * @throws IOException if an IO error occurs
     */
    public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress addr) throws IOException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "TravelerSocketFactory", "createServerSocket", 339, 0, port, backlog, addr);
        }

        final ServerSocket serverSocket = ssf.createServerSocket(port, backlog, addr);

        if (isSSL && Configuration.NTS_SSL_CLIENT_AUTH.getBoolean()) {
            ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
        }

        return serverSocket;
    }

    /**
     * Creates a client socket to a given host listening on a given port.
     * This method first binds to the configured Traveler bind address (or wildcard address if not specified).
     * It will retry if the randomly assigned local port coincides with one of the reserved push TCP, Traveler, or Servlet ports.
     * @param address the remote host to connect to
     * @param port the remote port to connect to
     * @return the connected socket, or null if no socket could be created
     */
    public Socket createClientSocket(final String address, final int port) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 359, 0, address, port);
        }

        final long timeStart = System.currentTimeMillis();
        Socket socket = null;
        int retryCountRemaining = Configuration.NTS_TRAVELER_SOCKET_FACTORY_LOCAL_PORT_RETRIES.getInt();
        try {
            // If the retry setting is zero or negative the loop never runs and null is returned;
            // if every attempt hits a reserved port the result is also null.
            while (retryCountRemaining > 0) {
                try {
                    socket = sf.createSocket();
                    // Binding to port 0 lets the OS pick a free local port; the chosen port is
                    // only known after connect, which is why the reserved-port check comes
                    // afterwards.
                    socket.bind(new InetSocketAddress(localHost, 0));

                    socket.connect(new InetSocketAddress(address, port), Configuration.NTS_TRAVELER_SOCKET_FACTORY_CONNECT_TIMEOUT.getInt());

                    final int localPort = socket.getLocalPort();
                    // A connection that landed on one of the configured listener ports is closed
                    // and retried, so each retry uses up one of the configured attempts.
                    if ((Configuration.NTS_PORT_PUSH_TCP.getInt() == localPort) || (Configuration.NTS_PORT_TRAVELER.getInt() == localPort) || (Configuration.NTS_PORT_SERVLET.getInt() == localPort)) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 381, 0, "Not allowed to use local port " + localPort + ", so retry with a different local port");
                        }
                        socket.close();  // reserved local port, discard this socket and try again
                        socket = null;
                    }
                    else {
                        if (Configuration.NTS_SSL.getBoolean() && Configuration.NTS_DEBUG_SSL.getBoolean() && (socket instanceof SSLSocket)) {
                            final SSLSocket sslSocket = (SSLSocket) socket;
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 391, 0, "Supported Cipher Suites: " + Arrays.toString(sslSocket.getSupportedCipherSuites()));
                            }
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 392, 0, "Enabled Cipher Suites: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
                            }
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 393, 0, "Supported Protocols: " + Arrays.toString(sslSocket.getSupportedProtocols()));
                            }
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 394, 0, "Enabled Protocols: " + Arrays.toString(sslSocket.getEnabledProtocols()));
                            }

                            // getSession starts the handshake if it has not happened yet, so
                            // enabling SSL debug logging changes when the handshake takes place.
                            final SSLSession sess = sslSocket.getSession();
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 396, 0, "Session: " + sess);
                            }
                            if (null != sess) {
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 399, 0, "   Session Cipher Suite: " + sess.getCipherSuite());
                                }
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 400, 0, "   Session Protocol: " + sess.getProtocol());
                                }
                            }
                        }

                        break;
                    }
                }
                catch (final Exception e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        }
                        catch (final IOException ioe) {
                            // ignore, the socket is being discarded
                        }
                    }
                    socket = null;
                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 412, 0, "Unable to open a socket connection to address " + address + " on port " + port + ".  This can be normal if the other process hasn't been started yet.", e);
                    }
                    break;
                }
                finally {
                    // The decrement runs on every pass, including the one that breaks out, so the
                    // exit log reports how many local ports were actually tried.
                    retryCountRemaining--;
                }
            }
        }
        finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", "TravelerSocketFactory", "createClientSocket", 425, 0, address, port, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms", (null == socket ? "No socket created" : ("Socket to remote " + socket.getInetAddress() + ":" + socket.getPort() + " from local " + socket.getLocalAddress() + ":" + socket.getLocalPort())), "Number of local ports attempted: " + (Configuration.NTS_TRAVELER_SOCKET_FACTORY_LOCAL_PORT_RETRIES.getInt() - retryCountRemaining));
            }
        }

        return socket;
    }

    // A key manager that forces usage of a specific alias.
    // This prevents accidentally selecting a different certificate from the
    // default key store.
    private static class AliasForcingKeyManager implements X509KeyManager {
        X509KeyManager baseKeyManager = null;
        /**
         * Read once when the wrapper is created, so changing the configuration later has no effect
         * on existing instances.
         */
        String myAlias = Configuration.NTS_SSL_KEY_ALIAS.getString();

        public AliasForcingKeyManager(final X509KeyManager keyManager) {
            baseKeyManager = keyManager;
        }

        private boolean isAliasFound(final String[] validAliases) {
            if (null != validAliases) {
                for (final String validAlias : validAliases) {
                    if (validAlias.equals(myAlias)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Checks each acceptable key type in order and stops at the first that lists the
         * configured alias among its client aliases.
         */
        private boolean isAliasFound(final String[] keyTypes, final Principal[] issuers) {
            for (final String keyType : keyTypes) {
                final String[] validAliases = baseKeyManager.getClientAliases(keyType, issuers);

                if (isAliasFound(validAliases)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
            return isAliasFound(keyType, issuers) ? myAlias : null;
        }

        @Override
        public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
            final String[] validAliases = baseKeyManager.getServerAliases(keyType, issuers);
            return isAliasFound(validAliases) ? myAlias : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(final String alias) {
            return baseKeyManager.getCertificateChain(alias);
        }

        @Override
        public String[] getClientAliases(final String keyType, final Principal[] issuers) {
            return baseKeyManager.getClientAliases(keyType, issuers);
        }

        @Override
        public PrivateKey getPrivateKey(final String alias) {
            return baseKeyManager.getPrivateKey(alias);
        }

        @Override
        public String[] getServerAliases(final String keyType, final Principal[] issuers) {
            return baseKeyManager.getServerAliases(keyType, issuers);
        }
    }
}
