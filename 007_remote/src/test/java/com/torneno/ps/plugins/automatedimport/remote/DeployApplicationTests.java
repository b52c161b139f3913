/*
 * Checks how DeployUtils.getPort picks a port: an explicit port in the URL is returned whatever
 * the scheme is, and without one the scheme decides between 443 and 80.
 */
package com.torneno.ps.plugins.automatedimport.remote;

import java.net.URL;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class DeployApplicationTests extends TestCase {
	
	    @Override
	    protected void setUp() throws Exception {
	        // Runs before each test and sends log output to the console, so getPort's "Port set
	        // to" message is visible at INFO level.
	        BasicConfigurator.configure();
	        Logger.getRootLogger().setLevel(Level.INFO);
	    }           

	    //Standard http port, no port number specified
	    @Test
	    public void testPortImplicitHttp() throws Exception {
	    	// With no port in the URL, getPort sees -1 and takes the http branch, giving 80.
	    	URL convertedUrl = new URL("http://server.example/suite");
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(80, port);
	    }
	    
	    //Standard http port, port specified
	    @Test
	    public void testPortExplicitHttp() throws Exception {
	    	URL convertedUrl = new URL("http://server.example:80/suite");
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(80, port);
	    }
	    
	    //Go to standard port, no port number specified
	    @Test
	    public void testPortImplicitHttps() throws Exception {
	    	URL convertedUrl = new URL("https://server.example/suite");
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(443, port);
	    }
	    
	    //Go to standard port, port specified
	    @Test
	    public void testPortExplicitHttps() throws Exception {
	    	URL convertedUrl = new URL("https://server.example:443/suite"); 	
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(443, port);
	    }
	    
	    //Non-standard port uses http
	    @Test
	    public void testPortHttpsNonStandard() throws Exception {
	    	// Port 80 is returned even with https, because an explicit port skips the scheme
	    	// switch.
	    	URL convertedUrl = new URL("https://server.example:80/suite");    	
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(80, port);
	    }
	    
	    //Non-standard port uses https
	    @Test
	    public void testPortHttpNonStandard() throws Exception {
	    	// The explicit 443 is kept under http for the same reason, so the scheme alone never
	    	// overrides a given port.
	    	URL convertedUrl = new URL("http://server.example:443/suite");	    	
	    	
	    	int port = DeployUtils.getPort(convertedUrl);
	    	
	    	assertEquals(443, port);
	    }

}
