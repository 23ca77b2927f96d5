/*
 * Keeps the Spring application context in a static field that Spring fills when it creates this
 * bean, so getApplicationContext returns null until then. The setter and getter both synchronize
 * on the class, so other threads see the stored context.
 */
package com.calvitra.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Gives code outside Spring's beans (static helpers, worker tasks) the application context. */
@Component
public class ApplicationContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(final ApplicationContext context) {
        setContext(context);
    }

    private static synchronized void setContext(final ApplicationContext context) {
        applicationContext = context;
    }

    public static synchronized ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
