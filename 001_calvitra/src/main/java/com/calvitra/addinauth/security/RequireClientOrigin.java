/*
 * Marks controllers or handler methods with the client origins allowed to call them.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.enums.ClientOrigin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits a controller (or one handler) to requests from the given client origins; others get 403
 * (ClientOriginInterceptor).
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireClientOrigin {

    // The allowed origins; a method's list replaces the class's, it does not add to it.
    ClientOrigin[] value();
}
