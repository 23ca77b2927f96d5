/*
 * ClientOriginInterceptor treats bearer-token sign-ins as ADDIN and everything else as WEB.
 */
package com.calvitra.addinauth.enums;

/** Where a request comes from: the browser application or the Office add-in (bearer token). */
public enum ClientOrigin {
    WEB,
    ADDIN
}
