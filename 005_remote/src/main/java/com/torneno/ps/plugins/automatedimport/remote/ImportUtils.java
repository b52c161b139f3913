/*
 * Uploads import artifacts to a remote deployment endpoint as one multipart POST, then polls the
 * same URL with GET until the reported status leaves "In Progress". It then ends the JVM with exit
 * code 0 for "Complete" or 1 otherwise. deploy ties the steps together: sendPost returns the first
 * JSON status, and refreshStatus loops over sendGet and formats each reply with
 * getDeploymentStatus. Both HTTP methods share the same setup: a basic-auth header from
 * getAuthHeader, an optional proxy, and pre-emptive credentials from getAuthenticatedContext when
 * a proxy and both its credentials are given. getPort derives a port from a URL's scheme when the
 * URL names none.
 */
package com.torneno.ps.plugins.automatedimport.remote;

import com.torneno.ps.plugins.automatedimport.remote.properties.MetricsProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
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

public class ImportUtils {
	
	private static Logger LOG = Logger.getLogger(ImportUtils.class);
	
	/**
	 * Compared exactly and case-sensitively against the server's deploymentStatus; any other value
	 * ends polling.
	 */
	private static String STATUS_IN_PROGRESS = "In Progress";
	
	/**
	 * Only this final status gives exit code 0 in refreshStatus.
	 */
	private static String STATUS_COMPLETE = "Complete";
	
	/**
	 * Named in ValidateParameters' message for unknown parameter names.
	 */
	public static final String IMPORT_MANAGER_PROPERTIES_FILENAME = "import-manager.properties";
	
    /**
     * Used for the multipart text parts and for the bytes of the basic-auth credentials.
     */
    public static final Charset HTTP_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Runs the whole import: one upload, then polling until the deployment leaves In Progress.
	 * Because refreshStatus calls System.exit, this does not return normally; it either throws or
	 * ends the JVM.
	 */
	public static void deploy(String url, URL convertedUrl, int port, String username, String password, File applicationZip, 
			File adminConsoleZip, File acCustomizationFile, File[] ddlSql, HashMap<String, File[]> flywaySql,
			String[] ddlDatasources, String uuid, boolean updateDbSchema, boolean forceImport,
			boolean inspectOnly, String proxyUrl, int proxyPort, String proxyUsername, String proxyPassword)
			throws Exception {
		
		JSONObject jResult = sendPost(url, convertedUrl, port, username, password, applicationZip, adminConsoleZip, 
				acCustomizationFile, ddlSql, flywaySql, ddlDatasources, uuid,
				updateDbSchema, forceImport, inspectOnly, proxyUrl, proxyPort, proxyUsername, proxyPassword);

		refreshStatus(jResult, url, port, convertedUrl, username, password, proxyUrl, proxyPort, proxyUsername, proxyPassword);

	}
	
	/**
	 * Sends the multipart upload and returns the server's JSON reply only when the status is
	 * exactly 200. Any other status, 201 or 204 included, raises IllegalStateException carrying
	 * the body. Null file and array arguments leave their parts out, while the three boolean flags
	 * are always sent.
	 */
	public static JSONObject sendPost(String url, URL convertedUrl, int port, String username, String password, File applicationZip, 
			File adminConsoleZip, File acCustomizationFile, File[] ddlSql, HashMap<String, File[]> flywaySql,
			String[] ddlDatasources, String uuid, boolean updateDbSchema, boolean forceImport,
			boolean inspectOnly, String proxyUrl, int proxyPort, String proxyUsername, String proxyPassword) throws Exception {
		
		// The client is closed on leaving this block, after the inner finally has closed the
		// stream and the response.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
					
			HttpPost post = new HttpPost(url);
			// Host and scheme come from convertedUrl, but the port is the separate argument rather
			// than one read from the URL.
			HttpHost targetHost = new HttpHost(convertedUrl.getHost(), port, convertedUrl.getProtocol());
			CloseableHttpResponse response;
			
			if (proxyUrl != null) {
				
				// A malformed proxyUrl throws MalformedURLException here, before any request is
				// made. The proxy port comes from proxyPort, not from proxyUrl.
				URL convUrl = new URL(proxyUrl);
				HttpHost proxy = new HttpHost(convUrl.getHost(), proxyPort, convUrl.getProtocol());
				
				// Exactly one of the two proxy credentials is rejected; both or neither pass.
				if ((proxyUsername != null && proxyPassword == null) || (proxyUsername == null && proxyPassword != null)) {
					throw new AuthenticationException("Need to have both username and password information");
				}

				if (proxyUsername != null) {
					// Sets the process-wide default java.net authenticator, so it stays in effect
					// after this call returns.
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
						}
					});
				}
				
				// The proxy is attached per request through its config, not to the client.
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				post.setConfig(config);
				LOG.debug("Using proxy - " + proxy.toString());
			}
			
	        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        builder.setCharset(HTTP_CHARSET);
	        // Part names are the server's field names, and each file becomes a separate part.
	        if (applicationZip != null) {
	        	builder.addPart("applicationFile", new FileBody(applicationZip));
	        }
	        if (adminConsoleZip != null) {
	        	builder.addPart("adminConsoleFile", new FileBody(adminConsoleZip));
	        }
			if (acCustomizationFile != null) {
				builder.addPart("acCustomizationFile", new FileBody(acCustomizationFile));
			}
			if (ddlDatasources != null) {
				// Names are numbered by array index, so dsName i and ddlFile i share a number:
				// datasources [a, b] with scripts [x.sql, y.sql] give dsName0=a and
				// ddlFile0=x.sql, then dsName1=b and ddlFile1=y.sql.
				for (int i = 0; i < ddlDatasources.length; i++) {
					builder.addTextBody("dsName" + i, ddlDatasources[i]);
				}
			}
	        if (ddlSql != null) {
	        	for (int i = 0; i < ddlSql.length; i++) {
	        		builder.addPart("ddlFile" + i, new FileBody(ddlSql[i]));
	        	}
	        }
	        if (flywaySql != null) {
	            // Every file of an entry goes under its key ("flywayDirectory" + the folder's index in
	            // flyway_path), so folder i pairs with dsName i whatever the HashMap's order.
	            for (String key : flywaySql.keySet()) {
	                File[] files = flywaySql.get(key);
	                for (File file : files) {
	                    builder.addPart(key, new FileBody(file));
	                }
	            }
	        }
	        if (uuid != null) {
	        	builder.addTextBody("targetAppUUID", uuid);
	        }
	        // parseBoolean reads a missing or non-"true" value as false, so metrics are opted out
	        // unless this property reads "true" in any letter case.
	        if(!Boolean.parseBoolean(MetricsProperties.getProperty(MetricsProperties.ScriptProperty.COLLECT_METRICS))) {
	        	builder.addTextBody("metricsOptOut", "true");
	        }
	        // pipelineUsage is sent only when its property is "true"; otherwise the field is
	        // absent rather than false.
	        if(Boolean.parseBoolean(MetricsProperties.getProperty(MetricsProperties.ScriptProperty.PIPELINE_USAGE))) {
	        	builder.addTextBody("pipelineUsage", "true");
	        }
	        builder.addTextBody("updateDbSchema", String.valueOf(updateDbSchema));
	        builder.addTextBody("forceImport", String.valueOf(forceImport));
	    	builder.addTextBody("inspectOnly", String.valueOf(inspectOnly));
	        
	        post.setEntity(builder.build());			
	        // Basic credentials for the target always go in this header up front, independent of
	        // the proxy context below.
	        post.setHeader("Authorization", getAuthHeader(username, password));
	        
	        // The pre-emptive auth context is built only when a proxy and both of its credentials
	        // are present.
	        if (proxyUrl != null && proxyUsername != null && proxyPassword != null) {

				HttpClientContext context = getAuthenticatedContext(targetHost, proxyUsername, proxyPassword);	
				response = client.execute(targetHost,post, context);
				
			} else {
	        	
	        	response = client.execute(targetHost, post);
	        }
	        BufferedInputStream stream = null;
	        
	        try { 
	        	HttpEntity entity = response.getEntity();
	        	
	        	if (LOG.isDebugEnabled()) {
	        		logResponseDetails(response);
	        	}
	        	// The body is read in full before the status is checked, so a failure message can
	        	// quote what the server returned.
	        	stream = new BufferedInputStream(entity.getContent());	        	
		        String result = ImportUtils.fromStream(stream);        
		        int statusCode = response.getStatusLine().getStatusCode();
		        if (statusCode == HttpURLConnection.HTTP_OK) {        
			        // org.json throws if a 200 body is not a JSON object.
			        return new JSONObject(result);
		        } else {
		        	throw new IllegalStateException("The deployment post request was not successful. Response is:" + result);
		        }
	        } finally {
	        	if (stream != null)
	        		stream.close();
	        	
	        	if (response != null)
					response.close();
	        }
		} 
	}
	
	/**
	 * Formats one status line. For example, status In Progress and step Upload, with a blank log
	 * id and error, give "Status: In Progress. Current step: Upload. ". The log part depends on
	 * deploymentLogFileId being non-blank but prints deploymentLogFileLink. org.json's getString
	 * throws if any of the five keys is missing.
	 */
	public static String getDeploymentStatus(JSONObject json) {
		String step = json.getString("deploymentCurrentStep");
		String status = json.getString("deploymentStatus");
		String logFileId = json.getString("deploymentLogFileId");
	    String logFileLink = json.getString("deploymentLogFileLink");
	    String errorMessage = json.getString("deploymentErrorMessage");
		
		String result = "Status: " + status + ". Current step: " + step + ". ";
		
		if (logFileId != null && logFileId.trim().length() > 0) {
			result = result + "Log file URL: " + logFileLink + ". ";
		}
		if (errorMessage != null && errorMessage.trim().length() > 0) {
			result = result + " Error message: " + errorMessage + ".";
		}
		return result;
	}
	
	/**
	 * Called only when debug logging is on; logs the status code and then each header.
	 */
	private static void logResponseDetails(CloseableHttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
        
		LOG.debug("Response Code : " + statusCode);
        
		Header[] responseHeaders = response.getAllHeaders();
		for(Header header : responseHeaders) {
			            	LOG.debug(header.toString());
		}
	}
	
	/**
	 * Same proxy, header and response handling as sendPost, but a plain GET with no body;
	 * refreshStatus uses it to re-read the status.
	 */
	public static JSONObject sendGet(String url, int port, URL convertedUrl, 
			String username, String password, String proxyUrl, int proxyPort, String proxyUsername, String proxyPassword) throws Exception {
		
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			
			HttpGet get = new HttpGet(url);
			HttpHost targetHost = new HttpHost(convertedUrl.getHost(), port, convertedUrl.getProtocol());
			CloseableHttpResponse response;
			
			if (proxyUrl != null) {
				
				URL convUrl = new URL(proxyUrl);					
				HttpHost proxy = new HttpHost(convUrl.getHost(), proxyPort, convUrl.getProtocol());
				
				if (proxyUsername != null) {
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
						}
					});
				}
				
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				get.setConfig(config);
				LOG.debug("Using proxy - " + proxy.toString());
			} 
			
			get.setHeader("Authorization", getAuthHeader(username, password));
			
			if (proxyUrl != null && proxyUsername != null && proxyPassword != null) {
				
				HttpClientContext context = getAuthenticatedContext(targetHost, proxyUsername, proxyPassword);	        
	        	response = client.execute(targetHost, get, context);
				
			} else {
				
				response = client.execute(targetHost, get);				
			}
	        BufferedInputStream stream = null;
			try { 
            	HttpEntity entity = response.getEntity();
            	
            	if (LOG.isDebugEnabled()) {
            		logResponseDetails(response);
            	}
            	stream = new BufferedInputStream(entity.getContent());	 
		        String result = ImportUtils.fromStream(stream);        
		        int statusCode = response.getStatusLine().getStatusCode();        
		        // As in sendPost, only 200 yields JSON.
		        if (statusCode == HttpURLConnection.HTTP_OK) {  
			        return new JSONObject(result);
		        } else {
		        	throw new IllegalStateException("The deployment get request was not successful. Response is:" + result);
		        }
			} finally {
	        	if (stream != null)
	        		stream.close();
	        	
				if (response != null)
					response.close();
	        }
		} 
	}
	
	/**
	 * Puts the credentials under AuthScope.ANY and caches a BasicScheme for targetHost, so the
	 * client sends basic auth to that host pre-emptively instead of waiting for a 401 challenge.
	 * Both callers pass the proxy credentials here.
	 */
	private static HttpClientContext getAuthenticatedContext(HttpHost targetHost, String username, String password) {
		
		HttpClientContext context = HttpClientContext.create();
		
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, creds);
		context.setCredentialsProvider(credsProvider);
		
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		context.setAuthCache(authCache);
		
		return context;
	}
	
	
	/**
	 * "user:pass" encodes to "Basic dXNlcjpwYXNz". A null username or password becomes the text
	 * "null" through string concatenation.
	 */
	private static String getAuthHeader(String username, String password) {
		String auth = username + ":" + password;
		byte[] encodedAuth = Base64.encodeBase64(
		  auth.getBytes( HTTP_CHARSET ));
		
		return "Basic " + new String(encodedAuth);
	}
	
	/**
	 * True only for an exact "In Progress"; a missing key throws from getString instead of
	 * returning false.
	 */
	public static boolean deploymentInProgress(JSONObject jResult) {
		String status = jResult.getString("deploymentStatus");
		
		if (status != null && STATUS_IN_PROGRESS.equals(status)) {
			return true;
		}		
		return false;		
	}
	
	/**
	 * Reads lines with the platform default charset and re-joins them with the system line
	 * separator, adding one after the last line. On Unix, "a\r\nb" gives "a\nb\n", and an empty
	 * stream gives "".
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
	
	/**
	 * Checks syntax only through the URL constructor: no connection is made, and an unknown
	 * protocol counts as invalid.
	 */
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
	 * Polls while the status is In Progress, logging each interim status, then logs the final one
	 * and ends the JVM. The loop ends only when the server reports another status or a GET throws.
	 */
	public static void refreshStatus(JSONObject jResult, String url, int port, URL convertedUrl, 
			String username, String password, String proxyUrl, int proxyPort, String proxyUsername, String proxyPassword) throws Exception {
		
		while(deploymentInProgress(jResult)) {		 
			LOG.info(ImportUtils.getDeploymentStatus(jResult));
	        // Sleeps before each GET, so the first poll comes 5000 ms after the upload reply.
	        Thread.sleep(5000);	        
	        jResult = ImportUtils.sendGet(url, port, convertedUrl, username, password, proxyUrl, proxyPort, proxyUsername, proxyPassword);        
		}
		String finalResult = jResult.getString("deploymentStatus");
		
		LOG.info(ImportUtils.getDeploymentStatus(jResult));

		// The exit code indicates success or failure to the caller
		if (finalResult != null && finalResult.equals(STATUS_COMPLETE)) {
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
				case "http":
					port = 80;
					break;
					
				case "https":
					port = 443;
					break;
					
				default:
					port = 80;
			}			
		}
		if (port == 0) {
			LOG.error("Invalid Port number. Exiting");
			System.exit(1);
		}
		LOG.info("Port set to " + port);
		
		return port;
	}
}
