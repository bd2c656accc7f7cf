/*
 * Lets an iteratee expose the tag data recording whether it chunks.
 */
package com.typesafe.atmos.trace;

public interface IterateeTag {
    IterateeTagData tag();
}
