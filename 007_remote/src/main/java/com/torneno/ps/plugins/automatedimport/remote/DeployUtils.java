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
import java.text.ParseException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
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

/**
 * These are static helpers for one deployment. A multipart POST starts it, then GETs to the same
 * servlet URL poll until the status leaves "In Progress"; both use preemptive Basic
 * authentication.
 */
public class DeployUtils {

	private static Logger LOG = Logger.getLogger(DeployUtils.class);
	private static String 
	STATUS_IN_PROGRESS = "In Progress",
	STATUS_COMPLETE = "Complete";
	
	/**
	 * Sends a POST request with the supplied application zip file and DDL files and polls the deployment status
	 * 
	 * @param url URL of the configured Appian environment
	 * @param convertedUrl the url that has been converted into a Java URL class
	 * @param port the port number the Appian instance is on
	 * @param username username of the Appian user to login with
	 * @param password password of the Appian user to login with
	 * @param applicationZip the application or automated deployment package zip file to import
	 * @param ddlSql the DDL scripts to run, can be null
	 * @param ddlDatasources the datasources for which the DDL scripts will be executed, can be null
	 * @param uuid UUID of the application into which the patch content is being deployed
	 * @param updateDbSchema true if the user allows database schemas to be updated, false otherwise
	 * @param forceImport true if user wants to ignore impact analysis results, false otherwise
	 * @throws Exception
	 */
	public static void deploy(String url, URL convertedUrl, int port, String username, String password, 
			File applicationZip, File[] ddlSql, String[] ddlDatasources, String uuid, boolean updateDbSchema, boolean forceImport) throws Exception {
		JSONObject jResult = sendPost(url, convertedUrl, port, username, password, applicationZip, ddlSql, ddlDatasources, uuid, updateDbSchema, forceImport);
		refreshStatus(jResult, url, port, convertedUrl, username, password);
	
	}


	/**
	 * Send a post request to start app deployment
	 * 
	 * @param url URL of the configured Appian environment.
	 * @param convertedUrl the url that has been converted into a Java URL class
	 * @param port the port number the Appian instance is on
	 * @param username username of the Appian user to login with
	 * @param password password of the Appian user to login with
	 * @param applicationZip the application or automated deployment package zip file to import
	 * @param ddlSql the DDL scripts to run, can be null
	 * @param ddlDatasources the datasources for which the DDL scripts will be executed, can be null
	 * @param uuid UUID of the application into which the patch content is being deployed
	 * @param updateDbSchema true if the user allows database schemas to be updated, false otherwise
	 * @param forceImport true if user wants to ignore impact analysis results, false otherwise
	 * @throws Exception
	 */
	public static JSONObject sendPost(String url, URL convertedUrl, int port, String username, String password, 
			File applicationZip, File[] ddlSql, String[] ddlDatasources, String uuid, boolean updateDbSchema, boolean forceImport) throws Exception {

		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {			
			HttpPost post = new HttpPost(url);
			InetAddress address = InetAddress.getByName(convertedUrl.getHost());
			// The host name is resolved here, and the request goes to that address with the given
			// port and scheme. The same HttpHost is passed to execute and keys the auth cache, so
			// preemptive Basic auth applies.
			HttpHost targetHost = new HttpHost(address, port, convertedUrl.getProtocol());
			
			// Set up authentication details
			HttpClientContext context = getAuthenticatedContext(targetHost, username, password);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			 
			// Add in the application zip file			
			builder.addPart("applicationFile", new FileBody(applicationZip));
			
			// Add a key and file value for each DDL script to execute.
			// Keys must be identical to what the servlet code that deals with DDL expects.
			// Note that dsName and corresponding ddlFile have the index appended to keys in order to associate with each other
			if(ddlSql!=null) {
				for (int i=0; i< ddlSql.length; i++) {
					// Each key carries the index so the server can pair them: dsName0 with
					// ddlFile0, dsName1 with ddlFile1. Callers must pass ddlDatasources at least
					// as long as ddlSql; main ensures equal lengths before calling.
					builder.addTextBody("dsName"+i, ddlDatasources[i]);
	             	builder.addPart("ddlFile"+i, new FileBody(ddlSql[i]));
	         	}
			}

			// Add in the appUuid value if it is available
			if(uuid!=null) {
				 // The field is left out entirely when no UUID was given, not sent empty.
				 builder.addTextBody("targetAppUUID", uuid);
			}
			
			// Add in the boolean values
			builder.addTextBody("updateDbSchema", String.valueOf(updateDbSchema));
			builder.addTextBody("forceImport", String.valueOf(forceImport));
			
			// Put together the POST request
			post.setEntity(builder.build());		

			// send request
			CloseableHttpResponse response = client.execute(targetHost, post, context);
			BufferedInputStream bis = null;

			try {
				HttpEntity entity = response.getEntity();
				
				if(LOG.isDebugEnabled()){
					logResponseDetails(response);
				}
				
				bis = new BufferedInputStream(entity.getContent());
				// Retrieve response body and status code from the response
				String result = fromStream(bis);
				// The body is read before the status check so the error message can include it.
				// Only exactly 200 counts as success; any other code, including other 2xx codes,
				// throws. The body must then be a single JSON object, or JSONObject throws.
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					throw new IllegalStateException("The deployment post request was not successful. Response is:" + result);
				}
				
				// Convert plain text String response to a JSON Object for further processing
				return new JSONObject(result);
			} 
			finally {
				// The body stream is closed before the response. Both are closed even when
				// reading, the status check or JSON parsing throws.
				if (bis != null) {
					bis.close();
				}
				if (response != null) {
					response.close();
				}
			}
		} 
	}
	
	/**
	 * Generate text with the current status of the deployment
	 * 
	 * @param jResult the JSON Object with the JSON returned from the remote service
	 * @return Text with a human-readable representation of the current status
	 */
	public static String getDeploymentStatus(JSONObject jResult) {
		// org.json's getString throws if a key is absent, so the service must return all four
		// fields even when they are empty.
		String step = jResult.getString("deploymentCurrentStep");
		String status = jResult.getString("deploymentStatus");
		String logFileId = jResult.getString("deploymentLogFileId");
		String errorMessage = jResult.getString("deploymentErrorMessage");
		
		String result = 
				"Status: " + status + ". " +
				"Current step: " + step + ". ";
		
		// Blank or whitespace-only values are left out of the text.
		if(logFileId != null && logFileId.trim().length()>0) {
			result += "Log file id: " + logFileId + ". ";
		}
		
		if(errorMessage != null && errorMessage.trim().length()>0) {
			result += " Error message: " + errorMessage + ".";
		}
		
		return result;
	}
	
	/**
	 * Log the details of the response in the case of debug logging
	 * 
	 * @param response response from the rest API
	 */
	private static void logResponseDetails(CloseableHttpResponse response){
		int statusCode = response.getStatusLine().getStatusCode();
		
		LOG.debug("Response Code : " + statusCode);
		Header[] responseHeaders = response.getAllHeaders();
		
		for (Header header : responseHeaders){
			LOG.debug(header.toString());
		}
	}
	
	/**
	 * Send a get request to check on the app deployment
	 * 
	 * @param url URL of the configured Appian environment.
	 * @param port the port number the Appian instance is on
	 * @param convertedUrl the url that has been converted into a Java URL class
	 * @param username username of the Appian user to login with
	 * @param password password of the Appian user to login with
	 * @throws Exception
	 */
	public static JSONObject sendGet(String url, int port, URL convertedUrl, String username, String password) throws Exception {
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			// Retrieve the current status from the deployment web service with a GET request
			HttpGet get = new HttpGet(url);
			InetAddress address = InetAddress.getByName(convertedUrl.getHost());
			HttpHost targetHost = new HttpHost(address, port, convertedUrl.getProtocol());
			HttpClientContext context = getAuthenticatedContext(targetHost, username, password);
			 
			// Send request
			CloseableHttpResponse response = client.execute(targetHost, get, context);
			BufferedInputStream bis = null;
 
			try {
				HttpEntity entity = response.getEntity();
				if(LOG.isDebugEnabled()){
					logResponseDetails(response);
				}
				bis = new BufferedInputStream(entity.getContent());
				// Retrieve response body and status code from the response
				String result = fromStream(bis);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					throw new IllegalStateException("The deployment get request was not successful. Response is:" + result);
				}			
				
				// Convert plain text String response to a JSON Object for further processing
				return new JSONObject(result);
			} 
			finally {
				if (bis != null) {
					bis.close();
				}
				if (response != null) {
					response.close();
				}
			}
		} 
	}
	
	/**
	 * Generates an authenticated http context.
	 * 
	 * @param targetHost an HttpHost object with the host name, port number and URL scheme
	 * @param username username of the user
	 * @param password password of the user
	 * @return the http context with the relevant authentication credentials and scope
	 */
	private static HttpClientContext getAuthenticatedContext(HttpHost targetHost, String username, String password) {
		HttpClientContext context = HttpClientContext.create();

		// Setup the credentials needed for authentication
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password); 
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to any host or realm that challenges.
		credsProvider.setCredentials(AuthScope.ANY, creds);
		context.setCredentialsProvider(credsProvider);
		
		// Generate BASIC scheme object and add it in the local authorization cache
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		// Caching a BasicScheme for the target host makes the client send the Authorization header
		// on the first request instead of waiting for a 401 challenge.
		authCache.put(targetHost, basicAuth);
		context.setAuthCache(authCache);
		 
		return context;
	}

	
	/**
	 * Checks the deployment status
	 * 
	 * @param jResult JSON object with the deployment information
	 * @return boolean indicating whether or not deployment is in progress
	 */
	public static boolean deploymentInProgress(JSONObject jResult) {
		
		// Any value other than the exact, case-sensitive "In Progress" stops the polling loop in
		// refreshStatus, including an unrecognised status.
		String status = jResult.getString("deploymentStatus"); 
		
		//Only a status of "In Progress" returns true, any other status returns false
		if( status!=null && STATUS_IN_PROGRESS.equals(status)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Retrieve a string with all the lines from our stream response
	 * 
	 * @param in input stream retrieved from http response
	 * @return String with all of the data from the response
	 * @throws IOException throw IOException if there is an error reading the stream
	 */
	public static String fromStream(InputStream in) throws IOException
	{
		// This reads with the platform default charset. readLine strips line endings and each line
		// gets the platform separator back, so "a\r\nb" on Linux comes out as "a\nb\n". An empty
		// stream gives "".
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
	 * Tests to see if a URL is valid
	 * 
	 * @param urlStr String with URL to test
	 * @return true if the URL is valid, false if it is not
	 */
	public static boolean isValidURL(String urlStr) {
		
		try {
			new URL(urlStr);
		}
		catch(MalformedURLException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks that the length of the DDL file array is the same as the length
	 * of the datasource array.
	 * 
	 * @param ddlSql the array of DDL scripts provided
	 * @param ddlDatasources  the array of datasource names provided
	 * @return true if the array sizes are the same, otherwise false
	 */
	public static boolean isDdlArrayLengthSame(File[] ddlSql, String[] ddlDatasources) {
		
		// Both arrays absent is valid and means no DDL; exactly one absent is not. Two empty
		// arrays count as equal.
		if(ddlSql==null) {
			if(ddlDatasources==null) {
				return true;
			}
			return false;
		}
		
		if(ddlDatasources == null || ddlSql.length != ddlDatasources.length) {
			return false;
		}
		return true;
		
	}


	/**
	 * Refresh the deployment status until the deployment completes or fails.
	 * @param jResult the json object with the deployment result
	 * @param url URL of the deployment service on the configured Appian environment
	 * @param convertedUrl the url that has been converted into a Java URL class
	 * @param port the port number the Appian instance is on
	 * @param username username of the Appian user to login with
	 * @param password password of the Appian user to login with
	 * @throws ParseException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public static void refreshStatus(JSONObject jResult, String url, int port, 
			URL convertedUrl, String username, String password) throws ParseException, InterruptedException, Exception {
		
		// Refresh the deployment status until deployment is complete or fails
		while(deploymentInProgress(jResult)) { 
			// The first status logged comes from the POST response, before any wait.
			LOG.info(getDeploymentStatus(jResult));
			
			// Wait before checking status again
			Thread.sleep(5000);
			jResult = DeployUtils.sendGet(url, port, convertedUrl, username, password);
		}
		
		String finalResult = jResult.getString("deploymentStatus");
		LOG.info(getDeploymentStatus(jResult));
		
		// Exit with an error if the deployment did not complete successfully
		if (finalResult != null && finalResult.equals(STATUS_COMPLETE)) {
			System.exit(0);
		} else {
			System.exit(1);
		}
	}
	
	/**
	 * Gets the port specified for the Appian instance, or a default port if none is specified.
	 * Default port for http is 80, default port for https is 443.
	 * If the port number is 0, the program exits.
	 * 
	 * @param url the url that has been converted into a Java URL class
	 * @return the port number Appian is running on
	 */
	public static int getPort(URL url) {
		int port=-1;
		
		if(url.getPort()!= -1) {
			port = url.getPort();
		}
		else {
			switch (url.getProtocol().toLowerCase()) {
				case "http": port=80;
					break;
				case "https": port = 443;
					break;
				// Any other scheme without a port falls back to 80.
				default: port =80;
					break;
			}
		}
		
		// Port 0 ends the process with status 1 instead of being returned.
		if(port==0) {
			LOG.error("Invalid Port number. Exiting");
			System.exit(1);
		}
		
		LOG.info("Port set to "+port);
		
		return port;

	}
	
}
