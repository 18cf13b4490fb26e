// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.core.interceptor;

/**
 * Stand-in for the host platform's command context, the argument the command executor passes to a command.
 */
public class CommandContext {
}
