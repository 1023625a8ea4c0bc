/*
 * Holds one process-wide MBean server, created on first request under the default domain that init
 * must set beforehand; until then getMBeanServer throws. Each JDMK communicator server (HTML
 * adaptor or RMI connector) is wrapped in a ManagementCommunicator whose start and stop poll the
 * server state. attachCommunicator registers the wrapped server in that MBean server and only then
 * starts it. createDynamicMBean wraps an implementation in a StandardMBean whose description and
 * parameter-name hooks read caller maps and fall back to the defaults.
 */
package com.sytatix.management;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.CommunicatorServer;
import com.sun.jdmk.comm.HtmlAdaptorServer;
import com.sun.jdmk.comm.RmiConnectorServer;

import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class ManagementFactory
{
	public static final String VERSION = "1.3";

	/**
	 * Publishes VERSION as a system property; a SecurityException is swallowed so loading this
	 * class never fails on it.
	 */
	static
	{
		try
		{
			System.setProperty("com.sytatix.management.version", VERSION);
		}
		catch (SecurityException ex)
		{
		}
	}

	/**
	 * Set once by init and never cleared; non-null means initialized and names the domain handed
	 * to the MBean server factory.
	 */
	private static String defaultDomain;

	private static MBeanServer server;

	/**
	 * Number of one-second polls that start and stop make while a server is still changing state,
	 * so each waits at most about five seconds.
	 */
	private static final int MAX_STATE_CHECK_ATTEMPTS = 5;

	private static class ManagementCommunicatorImpl implements
			ManagementCommunicator
	{
		private CommunicatorServer server;

		public ManagementCommunicatorImpl(CommunicatorServer server)
		{
			this.server = server;
		}

		/**
		 * start is skipped when the server is already ONLINE. Any state other than ONLINE after
		 * polling, including a server still STARTING after five seconds, is reported as a
		 * ManagementException carrying the numeric state.
		 */
		public void start() throws ManagementException
		{
			if (server.getState() != CommunicatorServer.ONLINE)
			{
				server.start();
			}

			for (int i = 0; i < MAX_STATE_CHECK_ATTEMPTS
					&& server.getState() == CommunicatorServer.STARTING; i++)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					// Kept for the caller; the remaining sleeps end at once.
					Thread.currentThread().interrupt();
				}
			}

			int state = server.getState();
			if (state != CommunicatorServer.ONLINE)
			{
				throw new ManagementException("invalid state: " + state);
			}
		}

		/**
		 * Mirrors start: stop is skipped when already OFFLINE, and anything but OFFLINE after at
		 * most five one-second polls raises ManagementException.
		 */
		public void stop() throws ManagementException
		{
			if (server.getState() != CommunicatorServer.OFFLINE)
			{
				server.stop();
			}

			for (int i = 0; i < MAX_STATE_CHECK_ATTEMPTS
					&& server.getState() == CommunicatorServer.STOPPING; i++)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					// Kept for the caller; the remaining sleeps end at once.
					Thread.currentThread().interrupt();
				}
			}

			int state = server.getState();
			if (state != CommunicatorServer.OFFLINE)
			{
				throw new ManagementException("invalid state: " + state);
			}
		}

		public boolean isActive()
		{
			return server.isActive();
		}
	}

	private ManagementFactory()
	{

	}

	public static synchronized boolean isIntialized()
	{
		return defaultDomain != null;
	}

	/**
	 * Only the first successful call takes effect. For example, init("A") then init("B") keeps
	 * "A", and init(null) after that returns quietly because null is only rejected while
	 * uninitialized.
	 */
	public static synchronized void init(String defaultDomain)
			throws ManagementException
	{
		if (ManagementFactory.defaultDomain == null)
		{
			if (defaultDomain == null)
			{
				throw new ManagementException(
						"default domain may not be null");
			}
			ManagementFactory.defaultDomain = defaultDomain;
		}
	}

	/**
	 * The adaptor accepts the single given credential pair; it is neither registered nor started
	 * until passed to attachCommunicator.
	 */
	public static ManagementCommunicator createHtmlAdaptor(String userName,
			String password, int port) throws ManagementException
	{
		return new ManagementCommunicatorImpl(new HtmlAdaptorServer(port,
				new AuthInfo[] {
					new AuthInfo(userName, password)
				}));
	}

	public static ManagementCommunicator createRmiConnector(int port)
			throws ManagementException
	{
		return new ManagementCommunicatorImpl(new RmiConnectorServer(port));
	}

	/**
	 * The communicator must come from createHtmlAdaptor or createRmiConnector, because of the
	 * cast; any other implementation fails with a ClassCastException that is wrapped like every
	 * registration failure. The object name depends only on the protocol, so attaching a second
	 * communicator with the same protocol fails in registerMBean and that one is never started.
	 */
	public static void attachCommunicator(ManagementCommunicator communicator)
			throws ManagementException
	{
		try
		{
			CommunicatorServer server = ((ManagementCommunicatorImpl) communicator).server;
			getMBeanServer()
					.registerMBean(
							server,
							new ObjectName("Management:type=communicator,protocol="
									+ server.getProtocol()));
		}
		catch (Exception ex)
		{
			ManagementException mex = new ManagementException();
			mex.setRoot(ex);
			throw mex;
		}
		// Runs only after registration succeeded; a start failure propagates unwrapped.
		communicator.start();
	}

	/**
	 * Fails until init has run; the first call creates the server and every later call returns
	 * that same instance.
	 */
	public static synchronized MBeanServer getMBeanServer()
			throws ManagementException
	{
		if (defaultDomain == null)
		{
			throw new ManagementException("not initialized");
		}
		if (server == null)
		{
			server = MBeanServerFactory.createMBeanServer(defaultDomain);
		}
		return server;
	}

	/**
	 * Each map is keyed by attribute or operation name; a null map or a missing key falls back to
	 * the StandardMBean default. Parameter maps hold a String[] indexed by parameter position, and
	 * since lookup is by name alone, overloaded operations share one entry.
	 */
	public static synchronized DynamicMBean createDynamicMBean(Object implementation,
			Class mbeanInterface, final String description, final Map attributeDescriptionMap,
			final Map operationDescriptionMap, final Map operationParameterNameMap,
			final Map operationParameterDescriptionMap) throws IllegalArgumentException,
			NotCompliantMBeanException
	{
		return new StandardMBean(implementation, mbeanInterface)
		{
			public MBeanInfo getMBeanInfo()
			{
				return super.getMBeanInfo();
			}

			/**
			 * Returns the description for this MBean. The method just returns
			 * the local description if there is one. Otherwise, it calls
			 * StandardMBean.getDescription(MBeanInfo).
			 */
			protected String getDescription(final MBeanInfo info)
			{
				if (description == null)
					return super.getDescription(info);
				else
					return description;
			}

			/**
			 * Returns the description for an attribute. The method just returns
			 * the local description if there is one. Otherwise, it calls
			 * StandardMBean.getDescription(MBeanAttributeInfo)
			 */
			protected String getDescription(final MBeanAttributeInfo info)
			{
				if (attributeDescriptionMap == null)
					return super.getDescription(info);

				if (!attributeDescriptionMap.containsKey(info.getName()))
					return super.getDescription(info);

				return (String) attributeDescriptionMap.get(info.getName());
			}

			/**
			 * Returns the description for an operation.
			 */
			protected String getDescription(final MBeanOperationInfo info)
			{
				if (operationDescriptionMap == null)
					return super.getDescription(info);

				if (!operationDescriptionMap.containsKey(info.getName()))
					return super.getDescription(info);

				return (String) operationDescriptionMap.get(info.getName());
			}

			/**
			 * Returns the names for an operation parameters.
			 */
			protected String getParameterName(final MBeanOperationInfo info,
					final MBeanParameterInfo parameterInfo, final int index)
			{
				if (operationParameterNameMap == null)
					return super.getParameterName(info, parameterInfo, index);

				if (!operationParameterNameMap.containsKey(info.getName()))
					return super.getParameterName(info, parameterInfo, index);

				// The array must cover every parameter index: for an operation with three
				// parameters an array of length two throws ArrayIndexOutOfBoundsException at index
				// 2.
				return ((String[]) operationParameterNameMap.get(info.getName()))[index];
			}

			/**
			 * Returns the description for an operation parameter.
			 */
			protected String getDescription(final MBeanOperationInfo info,
					final MBeanParameterInfo parameterInfo, final int index)
			{
				if (operationParameterDescriptionMap == null)
					return super.getDescription(info, parameterInfo, index);

				if (!operationParameterDescriptionMap.containsKey(info.getName()))
					return super.getDescription(info, parameterInfo, index);

				return ((String[]) operationParameterDescriptionMap.get(info.getName()))[index];
			}
		};
	}

}
