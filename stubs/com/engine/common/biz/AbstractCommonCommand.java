// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.common.biz;

import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import weaver.hrm.User;

import java.util.Map;

/**
 * Stand-in for the host platform's command base class: a command holds its parameters (and the user
 * when a service hands one on) and is run by the service's command executor.
 */
public abstract class AbstractCommonCommand<T> {

    protected Map<String, Object> params;

    protected User user;

    public abstract BizLogContext getLogContext();

    public abstract T execute(CommandContext commandContext);
}
