// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.core.impl;

import weaver.hrm.User;

/**
 * Stand-in for the host platform's service base class. ServiceUtil creates services and sets the user;
 * commands run through commandExecutor.
 */
public class Service {

    protected User user;

    protected CommandExecutor commandExecutor = new CommandExecutor();

    public void setUser(User user) {
        this.user = user;
    }
}
