/*
 * Getters matching the description and map arguments taken by
 * ManagementFactory.createDynamicMBean.
 */
package com.sytatix.management;

import java.util.Map;

public interface ManagementHelperInterface
{
	public String getDescription();

	public Map getAttributeDescriptionMap();

	public Map getOperationDescriptionMap();

	public Map getOperationParameterNameMap();

	public Map getOperationParameterDescriptionMap();

}
