/*
 * A Spring Condition that is the exact inverse of CloudModeCondition.
 */
package com.calvitra.common.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Matches when the program runs on premise, the default ({@code vt.cloud-mode} unset or false). */
public class OnPremiseModeCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // It uses the same key and the same false default as CloudModeCondition, so in any
        // environment exactly one of the two matches.
        return !context.getEnvironment().getProperty(CloudModeCondition.PROPERTY, Boolean.class, false);
    }
}
