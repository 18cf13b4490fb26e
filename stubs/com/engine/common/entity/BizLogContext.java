// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.common.entity;

/**
 * Stand-in for the host platform's business-log context, returned by commands' getLogContext (always null
 * in this module).
 */
public class BizLogContext {
}
