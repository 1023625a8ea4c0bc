/*
 * Contract for a component that is started, stopped and asked if active.
 */
package com.sytatix.management;

/**
 * MXS management communicator interface
 * 
 */
public interface ManagementCommunicator {
	public void start() throws ManagementException;
	public void stop() throws ManagementException;
	public boolean isActive();
}
