package com.cloudstore.eccom.pc.table;

/**
 * Stand-in for the host platform's row-selection type of a list table.
 */
public enum WeaTableType {
    NONE, RADIO
}
