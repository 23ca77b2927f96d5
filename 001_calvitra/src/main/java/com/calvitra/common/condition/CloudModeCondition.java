/*
 * A Spring Condition that reads one boolean property from the environment.
 */
package com.calvitra.common.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Matches when the program runs as the multi-workspace cloud service ({@code vt.cloud-mode=true}). */
public class CloudModeCondition implements Condition {

    /**
     * Shared with OnPremiseModeCondition, so both conditions test the same key.
     */
    public static final String PROPERTY = "vt.cloud-mode";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // A missing property counts as false, so cloud mode has to be switched on explicitly.
        return context.getEnvironment().getProperty(PROPERTY, Boolean.class, false);
    }
}
