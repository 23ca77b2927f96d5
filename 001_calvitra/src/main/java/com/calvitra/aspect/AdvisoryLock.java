package com.calvitra.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method runs holding the current workspace's PostgreSQL advisory lock, so such methods of one
 * workspace (document uploads, reanalysis) run one at a time, across program instances too.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AdvisoryLock {
}
