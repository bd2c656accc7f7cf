/*
 * Lets an enumeratee expose the tag data recording whether it chunks.
 */
package com.typesafe.atmos.trace;

public interface EnumerateeTag {
    EnumerateeTagData tag();
}
