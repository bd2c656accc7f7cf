/*
 * Lets a traced object expose what is known of it as an Info.
 */
package com.typesafe.atmos.trace;

public interface TraceInfo {
    Info info();
}
