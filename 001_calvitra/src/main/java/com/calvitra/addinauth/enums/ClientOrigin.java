package com.calvitra.addinauth.enums;

/** Where a signed-in request comes from: the browser application or the Office add-in. */
public enum ClientOrigin {
    WEB,
    ADDIN
}
