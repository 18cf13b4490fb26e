// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.core.impl;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.core.interceptor.CommandContext;

/**
 * Stand-in for the host platform's command executor (the type of Service.commandExecutor): runs a command
 * with a fresh context and returns its result.
 */
public class CommandExecutor {

    public <R> R execute(AbstractCommonCommand<R> command) {
        return command.execute(new CommandContext());
    }
}
