/*
 * A command-line client that connects to a remote MBean server through a JDMK RMI connector. init
 * adds host and port options to those of ManagementClient, with the port defaulting to the
 * standard RMI registry port. main parses the arguments and passes a client built from them to
 * ManagementClient.runApplication. The constructor connects at once, so every instance that gets
 * built is already connected.
 */
package com.sytatix.management;

import com.sytatix.util.CommandLine;
import com.sun.jdmk.comm.CommunicationException;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.RemoteMBeanServer;
import com.sun.jdmk.comm.RmiConnectorAddress;
import com.sun.jdmk.comm.RmiConnectorClient;

import java.rmi.registry.Registry;

public class RmiManagementClient extends ManagementClient
{
	private RemoteMBeanServer remoteMBeanServer;

	private ConnectorAddress connectorAddress;

	static void init()
	{
		ManagementClient.init();
		// Must run before CommandLine.parse, which can only recognise options that are already
		// registered.
		CommandLine.addOption("host", "name/ip", "specifies the hostname or ip address\n"
				+ "of the alert server, default is localhost");
		CommandLine.addOption("port", "int", "specifies the rmi connector listen port\ndefault is "
				+ Registry.REGISTRY_PORT, String.valueOf(Registry.REGISTRY_PORT));
	}

	public static void main(String[] args)
	{
		init();
		CommandLine.parse(RmiManagementClient.class, args);
		try
		{
			ManagementClient.runApplication(new RmiManagementClient(CommandLine
					.getString("host"), CommandLine.getInt("port")));
		}
		catch (ManagementException ex)
		{
			ex.printStackTrace();
		}
	}

	public RmiManagementClient(String hostname, int port) throws ManagementException,
			ManagementCommunicationException
	{
		try
		{
			remoteMBeanServer = new RmiConnectorClient();
			// The address combines host, port and the fixed service name string used to find the
			// connector server.
			connectorAddress = new RmiConnectorAddress(hostname, port,
					"name=RmiConnectorServer");
			remoteMBeanServer.connect(connectorAddress);
		}
		catch (CommunicationException ex)
		{
			ManagementCommunicationException e = new ManagementCommunicationException();
			e.setRoot(ex);
			throw e;
		}
		catch (RuntimeException ex)
		{
			ManagementException e = new ManagementException();
			e.setRoot(ex);
			throw e;
		}
	}

	protected RemoteMBeanServer getRemoteMBeanServer()
	{
		return remoteMBeanServer;
	}

	protected ConnectorAddress getConnectorAddress()
	{
		return connectorAddress;
	}
}
