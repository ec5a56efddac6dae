/*
 * Declares releaseResources for implementers to free the resources they hold.
 */
package com.belrorio.screenonoffsound;

public interface ServiceDynamics {

    void releaseResources();
}
