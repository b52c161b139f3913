/*
 * Client side of the remote deployment: it sends the deployment as a multipart HTTP POST to the
 * servlet URL, then polls the same URL with GET requests until the reported status is no longer In
 * Progress. Both requests carry a Basic Authorization header built from the username and password.
 * They connect to a host made from the resolved hostname, the chosen port and the URL's protocol,
 * and any reply other than 200 throws with the response body. Static helpers also validate URLs,
 * check that DDL file and datasource counts match, and pick a default port. refreshStatus ends the
 * JVM, so deploy never returns normally.
 */
package com.torneno.ps.plugins.automatedimport.remote;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DeployUtils {

    private static Logger LOG = Logger.getLogger(DeployUtils.class);

    /**
     * Compared exactly against the deploymentStatus field: In Progress keeps polling, and Complete
     * gives exit code 0.
     */
    private static String STATUS_IN_PROGRESS = "In Progress";
    private static String STATUS_COMPLETE = "Complete";

    /**
     * Posts once, then hands the POST reply to refreshStatus as the first status to check;
     * refreshStatus calls System.exit, so this method leaves only by exception.
     */
    public static void deploy(String url, URL convertedUrl, int port, String username, String password,
        File applicationZip, File adminConsoleZip, File acCustomizationFile, File[] ddlSql, String[] ddlDatasources,
        String uuid, boolean updateDbSchema, boolean forceImport, boolean inspectOnly, String proxyUrl, int proxyPort) throws Exception {
        JSONObject jResult = sendPost(url, convertedUrl, port, username, password, applicationZip, adminConsoleZip, acCustomizationFile, ddlSql, ddlDatasources,
            uuid, updateDbSchema, forceImport, inspectOnly, proxyUrl, proxyPort);
        refreshStatus(jResult, url, port, convertedUrl, username, password);
    }

    //HTTP POST request
    public static JSONObject sendPost(String url, URL convertedUrl, int port, String username, String password, File applicationZip, File adminConsoleZip,
      File acCustomizationFile,File[] ddlSql, String[] ddlDatasources,
        String uuid, boolean updateDbSchema, boolean forceImport, boolean inspectOnly, String proxyUrl, int proxyPort) throws Exception {
        // A new client is built for each request and closed by try-with-resources.
        try (CloseableHttpClient client = HttpClientBuilder
            .create()
            .build()) {
            HttpPost post = new HttpPost(url);

            // The hostname is resolved here, so the request goes to that address at the given port
            // with the URL's protocol; the request path still comes from url.
            InetAddress address = InetAddress.getByName(convertedUrl.getHost());
            HttpHost targetHost = new HttpHost(address, port, convertedUrl.getProtocol());

            // Only the host and protocol of the proxy URL are used; its port comes from proxyPort.
            if(proxyUrl != null) {
              URL convUrl = new URL(proxyUrl);
              HttpHost proxy = new HttpHost(convUrl.getHost(), proxyPort, convUrl.getProtocol());
              RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
              post.setConfig(config);
              LOG.debug("Using proxy - " + proxy.toString());
            }

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Each file part is added only when its file was given, under a fixed form field name.
            if(applicationZip != null) {
                builder.addPart("applicationFile", new FileBody(applicationZip));
            }

            if(adminConsoleZip!=null){
              builder.addPart("adminConsoleFile",new FileBody(adminConsoleZip));
            }

            if(acCustomizationFile!=null){
              builder.addPart("acCustomizationFile",new FileBody(acCustomizationFile));
            }

            // DDL pairs are numbered from 0, so dsName0 goes with ddlFile0 and dsName1 with
            // ddlFile1; ddlDatasources must be at least as long as ddlSql, which main checks
            // before calling.
            if(ddlSql != null) {
                for (int i=0; i < ddlSql.length; i++){
                    builder.addTextBody("dsName" + i, ddlDatasources[i]);
                    builder.addPart("ddlFile" + i, new FileBody(ddlSql[i]));
                }
            }

            if(uuid != null) {
                builder.addTextBody("targetAppUUID", uuid);
            }


            // The three flags are always sent, as the text true or false.
            builder.addTextBody("updateDbSchema", String.valueOf(updateDbSchema));
            builder.addTextBody("forceImport", String.valueOf(forceImport));
            builder.addTextBody("inspectOnly",String.valueOf(inspectOnly));

            post.setEntity(builder.build());

            // The Basic header is set directly on the request, so the credentials go with the
            // first request rather than after a challenge.
            post.setHeader("Authorization", getAuthHeader(username,password));

            // Executing against targetHost sends the request to the resolved address and computed
            // port instead of letting the client derive them from url.
            CloseableHttpResponse response = client.execute(targetHost, post);
            BufferedInputStream stream = null;
            try {
                HttpEntity entity = response.getEntity();

                if (LOG.isDebugEnabled()) {
                    logResponseDetails(response);
                }

                // The body is read before the status check so that the text of a failing reply can
                // go into the exception message.
                stream = new BufferedInputStream(entity.getContent());
                String result = fromStream(stream);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != 200) {
                    throw new IllegalStateException("The deployment post request was not successful. Response is:" + result);
                }

                // A 200 reply must hold a JSON object; otherwise the JSONObject constructor
                // throws.
                return new JSONObject(result);

            } finally {
                // Closes the stream and the response on both the return and the throw paths; the
                // client is closed by the outer try.
                if (stream != null) stream.close();
                if (response != null) response.close();
            }
        }
    }

    /**
     * Builds a one-line summary such as Status: In Progress. Current step: X. The log link is
     * added only when the log file id is not blank, and the error text only when it is not blank.
     * org.json getString throws for a missing key, so every reply passed here must carry all five
     * fields.
     */
    public static String getDeploymentStatus(JSONObject json) {
        String step = json.getString("deploymentCurrentStep");
        String status = json.getString("deploymentStatus");
        String logFileId = json.getString("deploymentLogFileId");
        String logFileLink = json.getString("deploymentLogFileLink");
        String errorMessage = json.getString("deploymentErrorMessage");
        String result = "Status: " + status + ". Current step: " + step + ". ";

        if(logFileId != null && logFileId.trim().length() > 0) {
            result += "Log file URL: " + logFileLink + ". ";
        }

        if(errorMessage != null && errorMessage.trim().length() > 0) {
            result += " Error message: " + errorMessage + ".";
        }

        return result;
    }

    /**
     * Called only when debug logging is on; logs the status code and then each response header on
     * its own line.
     */
    private static void logResponseDetails(CloseableHttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        LOG.debug("Response Code : " + statusCode);
        Header[] responseHeaders = response.getAllHeaders();
        for (Header header : responseHeaders) {
            LOG.debug(header.toString());
        }
    }

    //HTTP GET request
    public static JSONObject sendGet(String url, int port, URL convertedUrl, String username, String password) throws Exception {
        try (CloseableHttpClient client = HttpClientBuilder
            .create()
            .build()) {
            // Extracting protocol and hostname from URL
            HttpGet get = new HttpGet(url);
            InetAddress address = InetAddress.getByName(convertedUrl.getHost());
            HttpHost targetHost = new HttpHost(address, port, convertedUrl.getProtocol());

            get.setHeader("Authorization", getAuthHeader(username,password));

            CloseableHttpResponse response = client.execute(targetHost, get);
            BufferedInputStream stream = null;
            try {
                HttpEntity entity = response.getEntity();

                if (LOG.isDebugEnabled()) {
                    logResponseDetails(response);
                }

                stream = new BufferedInputStream(entity.getContent());
                String result = fromStream(stream);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    throw new IllegalStateException("The deployment get request was not successful. Response is:" + result);
                }

                return new JSONObject(result);

            } finally {
                if (stream != null) stream.close();
                if (response != null) response.close();
            }
        }
    }

    /**
     * Builds a context that registers the credentials for any scope and pre-caches a Basic scheme
     * for targetHost.
     */
    private static HttpClientContext getAuthenticatedContext(HttpHost targetHost, String username, String password) {

        HttpClientContext context = HttpClientContext.create();
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, creds);
        context.setCredentialsProvider(credsProvider);

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(targetHost, basicAuth);
        context.setAuthCache(authCache);

        return context;
    }

    /**
     * The header value is Basic followed by the Base64 of username:password taken as ISO-8859-1
     * bytes.
     */
    private static String getAuthHeader(String username, String password){
      String auth = username + ":" + password;
      byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
      return "Basic " + new String(encodedAuth);
    }

    /**
     * True only for the exact text In Progress; any other status ends the polling in
     * refreshStatus.
     */
    public static boolean deploymentInProgress(JSONObject jResult){
        String status = jResult.getString("deploymentStatus");
        if(status != null && (STATUS_IN_PROGRESS.equals(status))){
            return true;
        }
        return false;
    }

    /**
     * Reads the whole stream line by line with the platform default charset and ends every line,
     * including the last, with the system line separator, so a one-line reply gains a trailing
     * separator. The caller closes the stream.
     */
    public static String fromStream(InputStream in) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder out = new StringBuilder();
      String newLine = System.getProperty("line.separator");
      String line;
      while ((line = reader.readLine()) != null) {
        out.append(line);
        out.append(newLine);
      }
      return out.toString();
    }

    public static boolean isValidURL(String urlStr) {
      try {
        new URL(urlStr);
        return true;
      }
      catch (MalformedURLException e) {
        return false;
      }
    }

    /**
     * Both null is valid and means no DDL; one null and the other set, or arrays of different
     * lengths, is invalid.
     */
    public static boolean isDdlArrayLengthSame(File[] ddlSql, String[] ddlDatasources) {
        if(ddlSql == null) {
            if(ddlDatasources == null) {
                return true;
            }
            return false;
        }
        if(ddlDatasources == null || ddlSql.length != ddlDatasources.length) {
            return false;
        }
        return true;
    }

    public static void refreshStatus(JSONObject jResult, String url, int port, URL convertedUrl,
        String username, String password) throws ParseException, InterruptedException, Exception {

        // The POST reply is the first status checked. Each loop logs it, waits 5 seconds and
        // fetches a fresh one with no limit on the number of polls; the loop stops only when the
        // status changes or a GET throws.
        while(deploymentInProgress(jResult)) {
            LOG.info(getDeploymentStatus(jResult));

            // Call every 5 seconds to see if the status has changed.
            Thread.sleep(5000);
            jResult = sendGet(url, port, convertedUrl, username, password);
        }

        // Exit code 0 only for Complete; any other final status gives 1.
        String finalResult = jResult.getString("deploymentStatus");
        LOG.info(getDeploymentStatus(jResult));

        if(finalResult != null && finalResult.equals(STATUS_COMPLETE)) {
            System.exit(0);
        } else {
            System.exit(1);
        }
    }

    public static int getPort(URL url) {
        int port = -1;
        if (url.getPort() != -1) {
            port = url.getPort();
        } else {
            switch (url.getProtocol().toLowerCase()) {
                case "http": {
                    port = 80;
                    break;
                }
                case "https": {
                    port = 443;
                    break;
                }
                default: {
                    port = 80;
                }
            }
        }

        // Only an explicit port 0 can reach this, and it ends the process with code 1.
        if (port == 0) {
            LOG.error("Invalid Port number. Exiting");
            System.exit(1);
        }

        LOG.info("Port set to " + port);
        return port;
    }
}
