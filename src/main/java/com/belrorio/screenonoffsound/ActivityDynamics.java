/*
 * Declares one cleanup hook, which HelpActivity invokes from onDestroy.
 */
package com.belrorio.screenonoffsound;

public interface ActivityDynamics {

	void releaseResources();
}
