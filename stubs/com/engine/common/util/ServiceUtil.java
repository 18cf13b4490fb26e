// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.common.util;

import com.engine.core.impl.Service;
import weaver.hrm.User;

/**
 * Stand-in for the host platform's service factory: creates the concrete class and, for a Service, sets the
 * user (null without one).
 */
public class ServiceUtil {

    public static <T> T getService(Class<T> clazz) {
        return getService(clazz, null);
    }

    public static <T> T getService(Class<T> clazz, User user) {
        T service;
        try {
            service = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + clazz.getName(), e);
        }
        if (service instanceof Service) {
            ((Service) service).setUser(user);
        }
        return service;
    }
}
