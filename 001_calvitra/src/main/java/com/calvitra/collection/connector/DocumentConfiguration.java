/*
 * Supplies the tenant, client credentials, redirect URL and scope a connector reads.
 */
package com.calvitra.collection.connector;

public interface  DocumentConfiguration{

    String getTenant();
    String getClientId();
    String getRedirectUrl();
    String getClientSecret();
    String getScope();

}
