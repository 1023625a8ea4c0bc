/*
 * Lets agent code register a managed object: registerMBean builds a dynamic MBean from the
 * implementation and the descriptions it reports about itself, then registers it on the factory's
 * MBean server under the given name.
 */
package com.sytatix.management;

import javax.management.ObjectName;

public class ManagementHelper
{
	private ManagementHelper()
	{

	}

	public static String getVersion()
	{
		return ManagementFactory.VERSION;
	}

	public static void registerMBean(String objectName, ManagementHelperInterface implementation,
			Class mbeanInterface) throws ManagementHelperException
	{
		try
		{
			ManagementFactory.getMBeanServer().registerMBean(
					ManagementFactory.createDynamicMBean(implementation, mbeanInterface,
							implementation.getDescription(),
							implementation.getAttributeDescriptionMap(),
							implementation.getOperationDescriptionMap(),
							implementation.getOperationParameterNameMap(),
							implementation.getOperationParameterDescriptionMap()),
					new ObjectName(objectName));
		}
		catch (Exception ex)
		{
			// Every failure, such as a malformed name, is rethrown as this one exception type with
			// the original as its root.
			ManagementHelperException mex = new ManagementHelperException();
			mex.setRoot(ex);
			throw mex;
		}
	}
}
