package com.torneno.ps.plugins.filetransfer;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An FTP server (Apache FtpServer) and an SSH server serving SFTP and SCP (Apache MINA SSHD) on
 * 127.0.0.1, free ports (or the ports given), one user whose home is the given folder. Used by the
 * tests; its main starts both for trying a job by hand:
 * {@code TransferServers <folder> <user> <password> [<ftp port> <ssh port>]}.
 */
public class TransferServers implements AutoCloseable {

	public final int ftpPort;
	public final int sshPort;
	private final FtpServer ftp;
	private final SshServer sshd;

	public TransferServers(File home, String user, String password) throws Exception {
		this(home, user, password, 0, 0);
	}

	public TransferServers(File home, String user, String password, int ftpPort, int sshPort) throws Exception {
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		ftpFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.getAbsolutePath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(u);
		ftpFactory.setUserManager(users);
		ftp = ftpFactory.createServer();
		ftp.start();
		this.ftpPort = ((Listener) ftpFactory.getListener("default")).getPort();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(sshPort);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.getAbsoluteFile().toPath()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setCommandFactory(new ScpCommandFactory() {
			// The command comes as a shell would get it: take the single quotes off as the shell would.
			@Override
			protected Command executeSupportedCommand(ChannelSession channel, String command) {
				return super.executeSupportedCommand(channel, command.replace("'\\''", "\u0000").replace("'", "").replace('\u0000', '\''));
			}
		});
		sshd.start();
		this.sshPort = sshd.getPort();
	}

	/** Lets the user log in over SSH also with the keys of an OpenSSH authorized_keys file. */
	public void acceptKeys(File authorizedKeys) {
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys.toPath()));
	}

	/** Connections open to the FTP server now. */
	public int ftpConnections() {
		return ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	/** Sessions open to the SSH server now. */
	public int sshSessions() {
		return sshd.getActiveSessions().size();
	}

	@Override
	public void close() throws Exception {
		ftp.stop();
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		TransferServers servers = new TransferServers(new File(args[0]), args[1], args[2],
				args.length > 4 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 0);
		System.out.println("FTP on 127.0.0.1:" + servers.ftpPort + ", SFTP and SCP on 127.0.0.1:" + servers.sshPort
				+ ", user " + args[1] + ", folder " + new File(args[0]).getAbsolutePath() + " (Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
