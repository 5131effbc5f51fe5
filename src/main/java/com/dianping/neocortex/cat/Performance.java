/*
 * Timing handle: fail records an error cause, and end finishes the measurement.
 */
package com.dianping.neocortex.cat;

public interface Performance {

    void fail(Throwable cause);

    void end();

}
