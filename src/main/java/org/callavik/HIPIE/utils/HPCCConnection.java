/*
 * Holds the settings for one HPCC connection (host, ports, credentials, scheme, chosen clusters)
 * and builds URLs and web service clients from them. Clients, `Connection` objects, cluster lists
 * and the legacy flag are created lazily and cached in transient fields. `resetTransients` drops
 * them whenever host, port, user, password or scheme change, so the next getter rebuilds them from
 * the current settings. `testConnection` checks the server with an HTTP HEAD request and a
 * workunit info request. The other methods list files, read dataset schemas, list workunits, and
 * compile or run ECL packages through the cached clients, while the password is written to JSON in
 * encrypted form.
 */
package org.callavik.HIPIE.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.axis.AxisProperties;
import org.apache.commons.codec.binary.Base64;
import org.callavik.HIPIE.dude.FieldInstance;
import org.callavik.HIPIE.dude.RecordInstance;
import org.hpccsystems.ws.client.ECLWorkunitWrapper;
import org.hpccsystems.ws.client.HPCCWSClient;
import org.hpccsystems.ws.client.HPCCWsDFUClient;
import org.hpccsystems.ws.client.HPCCWsTopologyClient;
import org.hpccsystems.ws.client.HPCCWsWorkUnitsClient;
import org.hpccsystems.ws.client.legacy.HPCCWsAttributesClient;
import org.hpccsystems.ws.client.soap.wsdfu.DFUDataColumn;
import org.hpccsystems.ws.client.soap.wsdfu.DFULogicalFile;
import org.hpccsystems.ws.client.utils.Connection;

public class HPCCConnection {

    /**
     * Host for the ESP and attribute connections; also the fallback when no separate roxie host is
     * set.
     */
    private String serverHost;
    /**
     * ESP port used by `getUrl()`, `getESPUrl` and the ESP `Connection`, and the fallback for the
     * roxie ESP port.
     */
    private Integer serverPort;
    /**
     * Null or 0 here makes `getAttributesPort` return 8145.
     */
    private Integer attributesPort;

    private String userName;

    /**
     * An explicitly chosen cluster; when null (or, for roxie, empty) the getters fall back to the
     * first discovered cluster if `useDefaultCluster` is true.
     */
    private String thorCluster;
    private String roxieCluster;
    private String createdBy; //user who added this conn

    /**
     * Controls whether an unset cluster choice resolves to the first discovered cluster or to an
     * empty string.
     */
    private Boolean useDefaultCluster = true;

    /**
     * Cached result of `isLegacyFlag`; null means not yet probed, and `resetTransients` sets it
     * back to null.
     */
    private transient Boolean legacyFlag = null;

    /**
     * Lazily filled from the server's cluster groups; stays null after a failed lookup, so the
     * next call tries again.
     */
    private transient List<String> thorclusters;
    private transient List<String> roxieclusters;

    /**
     * Kept unencrypted in memory; only the JSON getter and setter pass it through
     * `Utility.encrypt` and `decrypt`.
     */
    private String pwd;

    public String label;

    /**
     * Chooses the scheme for every URL built here and for both `Connection` objects.
     */
    public Boolean isHttps = false;
    public Boolean allowInvalidCerts = false;

    /**
     * Roxie host and ports are optional overrides; while null, the getters derive them from the
     * ESP settings or from scheme defaults.
     */
    private String roxieServerHost;
    private Integer roxieServicePort;
    private Integer roxieEspPort;

    @JsonIgnore
    private transient HPCCWSClient hpccWsService = null;
    @JsonIgnore
    private transient HPCCWsAttributesClient hpccWsAttributesService = null;
    @JsonIgnore
    private transient HPCCWsDFUClient hpccWsDFUService = null;
    @JsonIgnore
    private transient HPCCWsWorkUnitsClient hpccWsWorkunitService = null;
    @JsonIgnore
    private transient HPCCWsTopologyClient hpccWsTopologyService = null;
    /**
     * One `Connection` on the ESP port, shared by the DFU, WS, workunit and topology clients.
     */
    private transient Connection hpccWsConnection = null;
    /**
     * A separate `Connection` on the attributes port, used only by the attributes client.
     */
    private transient Connection hpccAttributeConnection = null;

    @Override
    public String toString() {
        // The cluster getters may contact the server and may throw, so each is wrapped and a
        // failure just leaves that field blank; the password is not included.
        StringBuilder sb = new StringBuilder();
        sb.append("Label:").append(this.label).append("\n");
        sb.append("URL:").append(this.getUrl()).append("\n");
        sb.append("attributePort:").append(String.valueOf(attributesPort)).append("\n");
        sb.append("thorCluster:");
        try {
            sb.append(this.getThorCluster());
        } catch (Exception e) {
        }
        sb.append("\n");
        sb.append("roxieCluster:");
        try {
            sb.append(getRoxieCluster());
        } catch (Exception e) {
        }
        sb.append("\n");
        sb.append("useDefaultClusters:").append(String.valueOf(useDefaultCluster)).append("\n");
        sb.append("userName:").append(userName).append("\n");
        sb.append("allowInvalidCerts:").append(String.valueOf(allowInvalidCerts)).append("\n");
        return sb.toString();
    }

    /**
     * Clears every cached client, connection, cluster list and the legacy flag so the next access
     * rebuilds them from current settings. It is called by the host, port, user, password, scheme
     * and `setAuthString` setters.
     */
    private void resetTransients() {
        thorclusters = null;
        roxieclusters = null;
        hpccWsService = null;
        legacyFlag = null;
        hpccWsDFUService = null;
        hpccWsAttributesService = null;
        hpccWsWorkunitService = null;
        hpccWsTopologyService = null;
        hpccWsConnection = null;
        hpccAttributeConnection = null;
    }

    public String getUrl(Integer port) {
        String url = "://" + serverHost + ":" + port + "/";
        if (isHttps) {
            url = "https" + url;
        } else {
            url = "http" + url;
        }
        return url;
    }

    public String getESPUrl() {
        // Gives the same result as `getUrl()`, built from `serverPort` directly.
        String url = "://" + serverHost + ":" + serverPort + "/";
        if (isHttps) {
            url = "https" + url;
        } else {
            url = "http" + url;
        }
        return url;
    }

    public String getRoxieESPUrl() {
        // Uses the fallback getters, so with no roxie overrides this equals the ESP URL.
        String url = "://" + getRoxieServerHost() + ":" + String.valueOf(getRoxieEspPort()) + "/";
        if (isHttps) {
            url = "https" + url;
        } else {
            url = "http" + url;
        }
        return url;
    }

    public String getRoxieServiceUrl() {
        // The port comes from `getRoxieServicePort`, which has a different default per scheme.
        String url = "://" + getRoxieServerHost() + ":" + String.valueOf(getRoxieServicePort()) + "/";
        if (isHttps) {
            url = "https" + url;
        } else {
            url = "http" + url;
        }
        return url;
    }

    public String getRoxieServerHost() {
        // Only null counts as unset; an empty string is returned as is.
        if (roxieServerHost == null) {
            return serverHost;
        }
        return roxieServerHost;
    }

    public void setRoxieServerHost(String roxieServerHost) {
        this.roxieServerHost = roxieServerHost;
    }

    public Integer getRoxieEspPort() {
        if (roxieEspPort == null) {
            return this.serverPort;
        }
        return roxieEspPort;
    }

    public void setRoxieServicePort(Integer roxieServicePort) {
        this.roxieServicePort = roxieServicePort;
    }

    public Integer getRoxieServicePort() {
        // Without an explicit port, https gives 18002 and http gives 8002; an explicit port is
        // used whatever the scheme.
        if (roxieServicePort == null) {
            if (isHttps) {
                return 18002;
            }
            return 8002;
        }
        return roxieServicePort;
    }

    public void setRoxieEspPort(Integer roxieEspPort) {
        this.roxieEspPort = roxieEspPort;
    }

    public String getAuthString() {
        // Returns null unless both user and password are set, although empty strings are still
        // encoded. For user `a` and password `b` the result is Base64 of `a:b`, that is `YTpi`,
        // with bytes taken in the platform default charset.
        if (this.userName != null && this.pwd != null) {
            String str = this.userName + ":" + this.pwd;
            return Base64.encodeBase64String(str.getBytes()).trim();
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getWorkunitStatusUrl() {
        // Callers append the workunit id; `testConnection` uses this to check ESP.
        return getUrl() + "WsWorkunits/WUInfo.json?Wuid=";
    }

    public String getThorFieldsUrl() {
        // Callers append the logical file name; the query asks for the schema only, over a small
        // index range.
        return getUrl() + "WsDfu/DFUSearchData?ver_=1.2&StartIndex=0&EndIndex=2&SchemaOnly=1&OpenLogicalName=";
    }

    public String getDeleteWorkunitUrl() {
        return getUrl() + "WsWorkunits/WUAbort.json?Wuid=";
    }

    public List<String> getThorclusters() {
        // Keeps groups whose lowercased name contains "thor" but not "hthor"; e.g. ["myThor",
        // "hthor", "roxie1"] gives ["myThor"]. If the service call throws, the field stays null
        // and null is returned.
        if (this.thorclusters == null) {
            try {
                String[] thors = getHpccWsService().getAvailableClusterGroups();
                this.thorclusters = new ArrayList<String>();
                if (thors != null) {
                    for (int i = 0; i < thors.length; i++) {
                        if ((thors[i].toLowerCase().contains("thor") && (!thors[i].toLowerCase().contains("hthor")))) {
                            thorclusters.add(thors[i]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Trace.Warning("No thor clusters exist for " + getUrl());
            }
        }
        return thorclusters;
    }

    public List<String> getHthorclusters() {
        // Not cached, so the thor cluster list is never filled with hthor clusters
        List<String> hthorclusters = null;
        try {
            String[] thors = getHpccWsService().getAvailableClusterGroups();
            hthorclusters = new ArrayList<String>();
            if (thors != null) {
                for (int i = 0; i < thors.length; i++) {
                    if (thors[i].toLowerCase().contains("hthor")) {
                        hthorclusters.add(thors[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Trace.Warning("No thor clusters exist for " + getUrl());
        }
        return hthorclusters;
    }

    public List<String> getRoxieclusters() {
        // Cached like the thor list; keeps groups whose lowercased name contains "roxie", and
        // returns null after a failed lookup.
        if (roxieclusters == null) {
            try {
                String[] all = getHpccWsService().getAvailableClusterGroups();
                roxieclusters = new ArrayList<String>();
                if (all != null) {
                    for (int i = 0; i < all.length; i++) {
                        if (all[i].toLowerCase().contains("roxie")) {
                            roxieclusters.add(all[i]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Trace.Warning("No roxie clusters exist for " + getUrl());
            }
        }
        return roxieclusters;
    }

    public String getThorCluster() throws Exception {
        //If the user has selected a specific thor cluster, return that value
        if (thorCluster == null) {
            //Otherwise fall back to the first available cluster
            if (useDefaultCluster && this.getThorclusters() != null
                    && this.getThorclusters().size() > 0) {
                return getThorclusters().get(0);
            } else {
                return "";
            }
        }
        return thorCluster;
    }

    public String getRoxieCluster() throws Exception {
        //If the user has selected a specific roxie cluster, return that value
        if (roxieCluster == null || roxieCluster.equals("")) {
            //Otherwise fall back to the first available cluster
            if (useDefaultCluster && this.getRoxieclusters() != null
                    && this.getRoxieclusters().size() > 0) {
                return getRoxieclusters().get(0);
            } else {
                return "";
            }
        }
        return roxieCluster;
    }

    // Get the fields and the field-types of a HPCC dataset (thor file)
    // The thor file is assumed to be Served from a HPCC Instance
    // The returned set of fields is of the type RecordInstance and they don't have any
    // assigned values.
    public RecordInstance getDatasetFields(String datasetname, String fieldSeparator) throws Exception {
        // The DFU client returns the columns in server order; the second argument is passed as
        // null and the separator is forwarded unchanged.
        ArrayList<DFUDataColumn> resp = getHpccDFUService().getDatasetFields(datasetname, null, fieldSeparator);
        RecordInstance ri = new RecordInstance();
        for (DFUDataColumn d : resp) {
            // The "__fileposition__" column (matched ignoring case) is skipped; every other column
            // becomes an empty `FieldInstance` of its type and label.
            if (!d.getColumnLabel().equalsIgnoreCase("__fileposition__")) {
                ri.add(new FieldInstance(d.getColumnType(), d.getColumnLabel()));
            }
        }
        return ri;
    }

    public ArrayList<HPCCLogicalFile> getFilenames(String scope) throws Exception {

        // `replace` removes every tilde, not only the leading one; e.g. "~a::b" becomes "a::b",
        // and that stripped scope is what each entry records.
        if (scope != null && scope.startsWith("~")) {
            scope = scope.replace("~", "");
        }
        ArrayList<HPCCLogicalFile> filenames = new ArrayList<HPCCLogicalFile>();
        DFULogicalFile[] result = getHpccDFUService().getFiles(scope);
        // A null DFU result yields an empty list rather than null.
        if (result == null) {
            return filenames;
        }
        for (int i = 0; i < result.length; i++) {
            HPCCLogicalFile lf = new HPCCLogicalFile();
            String dirname = result[i].getDirectory();
            String filename = result[i].getName();
            // An entry with a null or empty file name is treated as a directory and named by its
            // directory value.
            Boolean isDir = (filename == null || filename.equals(""));
            String name = (isDir) ? dirname : filename;

            lf.setFileName(name);
            lf.setIsDirectory(isDir);
            lf.setScope(scope);
            lf.setSuperfile(result[i].getIsSuperfile());
            lf.setCompressed(result[i].getIsCompressed());
            lf.setClusterName(result[i].getClusterName());
            lf.setRecordCount(result[i].getIntRecordCount());
            lf.setModified(result[i].getModified());
            lf.setOwner(result[i].getOwner());
            filenames.add(lf);
        }

        return filenames;
    }

    //Lookup services
    public String getServiceListUrl() {
        // Callers append the service type to query.
        return getUrl() + "WsTopology/TpServiceQuery.json?type=";
    }

    public String getServerHost() {
        return serverHost;
    }

    /**
     * Changing the host invalidates every cached client and connection through `resetTransients`.
     */
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
        resetTransients();
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
        resetTransients();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        resetTransients();
    }

    public void setPassword(String password) {
        // The order does not matter, because `resetTransients` leaves `pwd` untouched.
        resetTransients();
        this.pwd = password;
    }

    public Boolean getIsHttps() {
        return isHttps;
    }

    /**
     * Takes a string: only "true" in any case, or "1", enables https; null or anything else gives
     * http.
     */
    public void setIsHttps(String isHttps) {
        resetTransients();
        this.isHttps = false;
        if (isHttps != null && (isHttps.equalsIgnoreCase("true") || isHttps.equals("1"))) {
            this.isHttps = true;
        }
    }

    public Boolean getAllowInvalidCerts() {
        return allowInvalidCerts;
    }

    public Boolean isUseDefaultCluster() {
        return useDefaultCluster;
    }

    /**
     * No reset is needed, because this flag only affects how the cached lists are read.
     */
    public void setUseDefaultCluster(Boolean useDefaultCluster) {
        this.useDefaultCluster = useDefaultCluster;
    }

    /**
     * Parsed like `setIsHttps`; it does not reset transients, and the ESP connection getter reads
     * the flag on every call.
     */
    public void setAllowInvalidCerts(String allowInvalidCerts) {
        this.allowInvalidCerts = false;
        if (allowInvalidCerts != null
                && (allowInvalidCerts.equalsIgnoreCase("true") || allowInvalidCerts.equals("1"))) {
            this.allowInvalidCerts = true;
        }
    }

    public HPCCWsDFUClient getHpccDFUService() {
        // Built from the shared ESP connection's protocol, host, port and credentials, and cached
        // until `resetTransients`.
        if (this.hpccWsDFUService == null) {
            Connection eclconn = getHpccWsConnection();
            this.hpccWsDFUService = new HPCCWsDFUClient(eclconn.getProtocol(), eclconn.getHost(), eclconn.getPort(),
                    eclconn.getUserName(), eclconn.getPassword());
        }
        return this.hpccWsDFUService;
    }

    public HPCCWsAttributesClient getHpccAttributeService() {
        // Uses the attributes-port connection rather than the ESP one.
        if (this.hpccWsAttributesService == null) {
            Connection eclconn = getHpccAttributeConnection();
            this.hpccWsAttributesService = new HPCCWsAttributesClient(eclconn.getProtocol(), eclconn.getHost(), eclconn.getPort(),
                    eclconn.getUserName(), eclconn.getPassword());
        }
        return this.hpccWsAttributesService;
    }

    public HPCCWSClient getHpccWsService() {
        if (this.hpccWsService == null) {
            Connection eclconn = getHpccWsConnection();
            this.hpccWsService = new HPCCWSClient(eclconn.getProtocol(), eclconn.getHost(), eclconn.getPort(),
                    eclconn.getUserName(), eclconn.getPassword());
        }
        return this.hpccWsService;
    }

    public Connection getHpccWsConnection() {
        // Sets a process-wide Axis socket factory property on each call while the flag is on;
        // nothing here sets it back.
        if (allowInvalidCerts) {
            AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
        }

        // Built once per reset. Any failure to set credentials is swallowed, and `getAuthString`
        // is null when user or password is missing.
        if (hpccWsConnection == null) {
            String protocol = isHttps ? "https" : "http";
            hpccWsConnection = new Connection(protocol, this.getServerHost(), String.valueOf(this.getServerPort()));
            try {
                hpccWsConnection.setEncodedCredentials(this.getAuthString());
            } catch (Exception e) {
            }
        }

        return hpccWsConnection;
    }

    public Connection getHpccAttributeConnection() {
        if (hpccAttributeConnection == null) {
            String protocol = isHttps ? "https" : "http";
            // Same construction as the ESP connection but on `getAttributesPort`, which defaults
            // to 8145.
            hpccAttributeConnection = new Connection(protocol, this.getServerHost(), String.valueOf(this.getAttributesPort()));
            try {
                hpccAttributeConnection.setEncodedCredentials(this.getAuthString());
            } catch (Exception e) {
            }
        }

        return hpccAttributeConnection;
    }

    public HPCCWsWorkUnitsClient getHpccWorkunitService() {
        if (hpccWsWorkunitService == null) {
            // The workunit and topology clients wrap the same cached ESP `Connection` object.
            hpccWsWorkunitService = new HPCCWsWorkUnitsClient(getHpccWsConnection());
        }
        return hpccWsWorkunitService;
    }

    public HPCCWsTopologyClient getHpccTopologyService() {
        if (hpccWsTopologyService == null) {
            hpccWsTopologyService = new HPCCWsTopologyClient(getHpccWsConnection());
        }
        return hpccWsTopologyService;
    }

    public boolean testConnection() throws Exception {
        // Tests the ESP port; throws rather than returning false on any failure.
        return testConnection(getServerPort());
    }

    public boolean testConnection(Integer port) throws Exception {
        int responseCode = 0;
        String url = getUrl(port);
        try {
            // Sends a HEAD request with 15-second connect and read timeouts; the Basic auth header
            // is added only for a non-empty user name.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (allowInvalidCerts) {
                SSLUtilities.trustAllHttpsCertificates(connection);
                SSLUtilities.trustAllHostnames(connection);
            }
            if (userName != null && !userName.equals("")) {
                connection.setRequestProperty("Authorization", "Basic " + this.getAuthString());
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("HEAD");
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            // `String.valueOf` turns a null message into "null", so the `contains` checks cannot
            // throw.
            if (String.valueOf(e.getMessage()).contains("unreachable")) {
                throw new Exception("Could not connect to the internet");
            }
            else if (String.valueOf(e.getMessage()).toLowerCase().contains("SSLHandshakeException")) {
                if (allowInvalidCerts) {
                    throw new Exception("Error connecting to " + url + ": " + "SSHHandshakeException");
                } else {
                    // Retries the HEAD request trusting all certificates and host names. If the
                    // retry also fails, a handshake error is reported; if it gets through, the
                    // user is told to enable invalid certificates.
                    try {
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                        SSLUtilities.trustAllHttpsCertificates(connection);
                        SSLUtilities.trustAllHostnames(connection);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        connection.setRequestMethod("HEAD");
                        responseCode = connection.getResponseCode();
                    } catch (Exception e2) {

                        throw new Exception("Error connecting to " + url + ": " + "SSHHandshakeException");
                    }
                    throw new Exception(url + "'s Certificate is invalid. Check \"Allow Invalid Certs\" in your HPCC Connection Properties to connect.");
                }
            } else {
                throw new Exception("Could not connect to " + url);
            }
        }

        // Any code outside 200 to 399 fails; e.g. 401 gives "returned HTTP Response Code 401".
        if (!(200 <= responseCode && responseCode <= 399)) {
            throw new Exception(url + " returned HTTP Response Code " + responseCode);
        }

        //Make sure ESP is up and running
        String status = HttpUtility.processRequest(getWorkunitStatusUrl() + "NOWORKUNIT", null, userName, pwd, allowInvalidCerts);
        // The request above asks for a workunit id "NOWORKUNIT" with the same credentials; ESP
        // counts as running only if the reply contains "20052", otherwise this throws.
        if (status.contains("20052")) {
            return true;
        } else {
            throw new Exception("Could not contact ESP on " + url);
        }
    }

    public String getUrl() {
        // Uses `serverPort`, so this is the ESP base URL that the path helpers above extend.
        return getUrl(getServerPort());
    }

    @JsonIgnore
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public ArrayList<ECLWorkunitWrapper> getWorkunits(String match) {
        // Returns an empty list, never null, when the connection test or the query throws.
        ArrayList<ECLWorkunitWrapper> wks = new ArrayList<ECLWorkunitWrapper>();
        try {
            testConnection();
        } catch (Exception e) {
            return wks;
        }
        // The match is used as a prefix wildcard; e.g. "abc" queries "abc*".
        String jobmatch = match + "*";
        try {
            wks = getHpccWorkunitService().getWorkunits(jobmatch, null, null);
        } catch (Exception e) {
            return wks;
        }

        for (ECLWorkunitWrapper ew : wks) {
            // Every occurrence of the job name prefix is removed; the rest is split at the first
            // underscore into job name and owner. For example, "job_owner_1" gives job "job" and
            // owner "owner_1", and a name with no underscore is left as is.
            ew.setJobname(ew.getJobname().replace(Utility.getJobNamePrefix(), ""));
            String[] nameparts = ew.getJobname().split("_", 2);
            if (nameparts.length >= 2) {
                ew.setJobname(nameparts[0]);
                ew.setOwner(nameparts[1]);
            }
        }

        return wks;
    }

    public Boolean isLegacyFlag() {
        // `getAttributesPort` falls back to 8145, so the probe runs against that port when none is
        // set. Success is cached as true, but a failed probe returns false without caching, so the
        // next call probes again.
        if (this.legacyFlag == null) {
            if (this.getAttributesPort() == null) {
                this.legacyFlag = false;
            } else {
                try {
                    testConnection(this.getAttributesPort());
                } catch (Exception e) {
                    return false;
                }
                this.legacyFlag = true;
            }
        }
        return legacyFlag;
    }

    /**
     * Does not reset transients; an empty string stored here is returned by `getThorCluster` as
     * is.
     */
    public void setThorCluster(String thorCluster) {
        this.thorCluster = thorCluster;
    }

    public void setRoxieCluster(String roxieCluster) {
        this.roxieCluster = roxieCluster;
    }

    public void setAuthString(String encodedCreds) throws Exception {
        // Decodes with the platform default charset and splits at the first colon only, so the
        // password may contain colons; e.g. "user:pa:ss" gives password "pa:ss". Input without a
        // colon throws.
        String credstring = new String(Base64.decodeBase64(encodedCreds));
        String[] creds = credstring.split(":", 2);
        if (creds.length != 2)
            throw new Exception("Invalid credentials: Should be base64-encoded <username>:<password>");
        userName = creds[0];
        pwd = creds[1];
        resetTransients();
    }

    /**
     * Storing 0 makes `getAttributesPort` report the default 8145.
     */
    public void setAttributesPort(int attributesPort) {
        this.attributesPort = attributesPort;
    }

    public Integer getAttributesPort() {
        if (this.attributesPort == null || this.attributesPort == 0) {
            return 8145;
        }
        return this.attributesPort;
    }

    @JsonProperty("pwd")
    public String getPwd() throws Exception {
        return Utility.encrypt(this.pwd);
    }

    @JsonProperty("pwd")
    public void setPwd(String pwd) throws Exception {
        this.pwd = Utility.decrypt(pwd);
    }

    public ECLPackage runECLPackage(ECLPackage actionpkg, String cluster, String jobname) throws Exception {
        // Monitoring is capped at 3,600,000 ms, one hour, and 100 results are requested. After
        // create-and-run, fresh info is fetched by the returned id and stored on the same package
        // object, which is returned changed.
        ECLWorkunitWrapper wu = new ECLWorkunitWrapper();
        wu.setMaxMonitorMillis(3600000);
        wu.setECL(actionpkg.getPackagedEcl());
        wu.setCluster(cluster);
        wu.setJobname(jobname);
        wu.setResultCount(100);
        wu.setDebugValues(null);
        wu.setNamedValues(actionpkg.getNamedValues());
        String wuid = getHpccWorkunitService().createAndRunWUFromECLAndGetWUID(wu);
        ECLWorkunitWrapper updated = getHpccWorkunitService().getWUInfo(wuid);
        actionpkg.setWorkunit(updated);
        return actionpkg;
    }

    public ECLPackage compileECLPackage(ECLPackage compilepkg, String cluster) throws Exception {
        //Submit the query to the target
        ECLWorkunitWrapper wu = new ECLWorkunitWrapper();
        wu.setMaxMonitorMillis(3600000);
        wu.setECL(compilepkg.getPackagedEcl());
        wu.setCluster(cluster);
        wu.setJobname(compilepkg.getJobname());
        wu.setResultCount(100);
        wu.setDebugValues(null);
        wu.setNamedValues(compilepkg.getNamedValues());
        ECLWorkunitWrapper result = getHpccWorkunitService().compileWUFromECL(wu);
        ECLWorkunitWrapper updated = getHpccWorkunitService().getWUInfo(result.getWuid());
        compilepkg.setWorkunit(updated);
        return compilepkg;
    }
}
