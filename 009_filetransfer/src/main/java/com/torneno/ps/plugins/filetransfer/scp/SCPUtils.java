package com.torneno.ps.plugins.filetransfer.scp;

import com.torneno.ps.plugins.filetransfer.AppianUtils;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SCPUtils  {

	private static final Logger LOG = Logger.getLogger(SCPUtils.class);

	private Channel channel = null;
	private Session session = null;
	
	public SCPUtils(Config config, ContentService cs ) throws Exception{
		setup(config, cs);
	}
	
	public void setup(Config config, ContentService cs) throws Exception {
		try {
			JSch.setLogger(new MyLogger());
			JSch jsch = new JSch();
		
			if (config.getPrivateKeyFile() != null) {
			    
			    Document d = AppianUtils.getDocumentFromAppian(cs, config.getPrivateKeyFile());
				if (config.getPrivateKeyPassphrase() != null) {
					jsch.addIdentity(d.getInternalFilename(), config.getPrivateKeyPassphrase());
				} else
					jsch.addIdentity(d.getInternalFilename());
			}
			session = jsch.getSession(config.username(),
					config.getServerHostName(), config.getServerPort().intValue());

			if (config.getPrivateKeyFile() == null && config.password()!=null)
				session.setPassword(config.password());

			// Set the password from the configured credentials
			session.setPassword(config.password());
			// If we are connecting to an SSH server other than locally, you have to
			// configure the known_hosts file correctly or disable strict host
			// checking.
			session.setConfig("StrictHostKeyChecking", "no");
			// Connect to the SSH server with a 3 second timeout
			session.connect(3000);

		} catch (Exception e) {
			teardown();
			throw e;
		}

	}

	public Long receive(ContentService cs,String remoteFilePath, Long destinationDocument, Long destinationFolder,String documentName, String documentDescription) throws Exception {
		FileOutputStream fos = null;
		InputStream in = null;
		OutputStream out = null;
		String command = "scp -f " + shellQuote(remoteFilePath);
		channel = session.openChannel("exec");
		((ChannelExec) channel).setCommand(command);

		// Get the output stream for the channel from the session
		out = channel.getOutputStream();
		// Get the input stream for the channel from the session
		in = channel.getInputStream();

		channel.connect();

		// Sending null byte to ACK the response.
		sendAck(out);

		Document document = AppianUtils.createDocumentInAppian(cs,remoteFilePath,destinationFolder,destinationDocument,documentName,documentDescription); 
		
		try {
			int c;
			byte[] buf = new byte[1024];

			while (true) {

				c = checkAck(in);
				// If the server sends anything other than a file header
				// then we're done.
				if (c != 'C') {
				    File destFile = new File(document.getInternalFilename());
				    if (destinationDocument==null && destFile.length() <=0) {
				        cs.delete(document.getId(), false);
                        LOG.debug("Temp Appian document deleted " + document.getExternalFilename());
                        throw new Exception("File not found");
				    }
				    if (c == 1 || c == 2) {
				        throw new IllegalStateException("Failed to retrieve "+remoteFilePath+".  Verify file exists on remote server.");
				    }
					cs.setSizeOfDocumentVersion(document.getId());
					return document.getId();
				}
				// Skip the file mode
				in.read(buf, 0, 5);

				// Read the filesize that's returned, it ends with a space
				long filesize = 0L;
				while (true) {
					if (in.read(buf, 0, 1) < 0)
						break;
					if (buf[0] == ' ')
						break;
					filesize = filesize * 10L + (buf[0] - '0');
				}
				// Parse off the filename, because we're using the file
				// path for file output

				String fileName = null;
				for (int i = 0;; i++) {
					in.read(buf, i, 1);
					if (buf[i] == (byte) 0x0a) {
						fileName = new String(buf, 0, i);
						break;
					}
				}
				LOG.info("filesize=" + filesize + ", file=" + fileName);

				// Send acknowledgment
				sendAck(out);
				fos = new FileOutputStream(
						document.getInternalFilename());
				// Read the file itself off of the SSH connection
				int len;
				while (true) {
					if (buf.length < filesize) {
						len = buf.length;
					} else {
						len = (int) filesize;
					}
					len = in.read(buf, 0, len);
					if (len < 0) {
						// error
						break;
					}
					// Write data to the file
					fos.write(buf, 0, len);
					filesize -= len;
					if (filesize == 0L)
						break;
				}
				if (checkAck(in) != 0) {
					throw new IllegalStateException("Failed to retrieve "+remoteFilePath+".  Verify file exists on remote server.");
				}

				// Send an ACK to say we got the transfer
				sendAck(out);

			}
		} finally {
			// Close the opened files and streams
			if (out != null)
				out.close();
			if (in != null)
				in.close();

			if (fos != null) {
				fos.close();
				fos = null;
			}
		}
	}
	protected void send(ContentService cs, String filePath,Long documentId) throws Exception {

		InputStream in = null;
		OutputStream out = null;
		FileInputStream fis = null;
		String command = "scp -p -t " + shellQuote(filePath);
		// Create the channel to begin the transfer
		channel = session.openChannel("exec");
		// set the command for the channel
		((ChannelExec) channel).setCommand(command);
		// Get the output stream from the channel
		out = channel.getOutputStream();
		// Get the input stream from the channel
		in = channel.getInputStream();
		// Connect to the SSH server
		channel.connect();

		// Get the response from the SSH server
		int value = checkAck(in);
		// ASSERT value == 0
		if (value != 0) {
			throw new IllegalStateException(
					"checkAck() returned non 0 after channel connect");
		}

		Document document = AppianUtils.getDocumentFromAppian(cs,documentId);
		String internalFilePath = document.getInternalFilename();
		try {

			String remoteFileName = filePath.substring(filePath
					.lastIndexOf("/") + 1);

			long filesize = (new File(internalFilePath)).length();

			command = "C0644 " + filesize + " " + remoteFileName + "\n";

			// write the command to the stream
			out.write(command.getBytes());
			// flush the output
			out.flush();

			// get the response from the sshserver
			value = checkAck(in);
			// ASSERT value == 0
			if (value != 0) {
				throw new IllegalStateException(
						"checkAck() returned non 0 after protocol setup");
			}
			// send the file to the sshserver
			fis = new FileInputStream(internalFilePath);
			byte[] buf = new byte[1024];
			while (true) {
				int len = fis.read(buf, 0, buf.length);
				if (len <= 0)
					break;
				out.write(buf, 0, len);
			}
			// send an ACK
			sendAck(out);
			// get the response
			value = checkAck(in);
			// ASSERT value == 0
			if (value != 0) {
				throw new IllegalStateException(
						"checkAck() returned non 0 after transfer");
			}
		} finally {
			// close open file input stream
			if (fis != null)
				fis.close();
			// close the output stream
			if (out != null)
				out.close();
		}
	}

	/*
	 * Method to get the response from the input stream
	 */
	static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n');
			if (b == 1) { // error
				LOG.error(sb.toString());
			}
			if (b == 2) { // fatal error
				LOG.error(sb.toString());
			}
		}
		return b;
	}
	
	
	public void teardown() throws Exception {
		if (channel != null && channel.isConnected())
			channel.disconnect();
		if (session != null && session.isConnected())
			session.disconnect();
	}

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	static void sendAck(OutputStream out) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = 0;
		out.write(buf, 0, 1);
		out.flush();
	}
	
	public static class MyLogger implements com.jcraft.jsch.Logger {

		private static final Logger LOG = Logger
				.getLogger(MyLogger.class);

		public boolean isEnabled(int level) {

			return true;
		}

		public void log(int level, String message) {

			switch (level) {
			case com.jcraft.jsch.Logger.DEBUG:
				LOG.debug(message);
				break;
			case com.jcraft.jsch.Logger.INFO:
				LOG.info(message);
				break;
			case com.jcraft.jsch.Logger.WARN:
				LOG.warn(message);
				break;
			case com.jcraft.jsch.Logger.ERROR:
				LOG.error(message);
				break;
			case com.jcraft.jsch.Logger.FATAL:
				LOG.fatal(message);
				break;
			}
		}
	}

	
}
