/*
 * Gives code in this package a public static path to Play's internal execution context.
 */
package com.typesafe.atmos.trace;

import play.core.Execution;

import scala.concurrent.ExecutionContext;

// Exposes Play's internal execution context.
public class ExecutionInitializer {

    public static final ExecutionContext internalContext() {
        return Execution.internalContext();
    }
}
