/*
 * Management interface offering stop and status operations, each answering with a boolean.
 */
package com.cyrarex.framework.gearman;

public interface GearmanManagerMBean {
	boolean stop();
	boolean status();
}
