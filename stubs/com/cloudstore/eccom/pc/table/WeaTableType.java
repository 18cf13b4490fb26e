// Stand-in for the host platform (see README.md, "The stand-in host").
package com.cloudstore.eccom.pc.table;

/**
 * Stand-in for the host platform's row-selection type of a list table.
 */
public enum WeaTableType {
    NONE, RADIO
}
