package com.typesafe.atmos.trace;

/** What is known of a traced object. */
public interface Info {}
