/*
 * Holds the tenant, the client and an optional scope for a request. There are getters only, so
 * values come from the three-argument constructor.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

/** The application registration every request is made under: tenant, client and scope. */
public class BaseRequest {

    @NotBlank private String tenantId;
    @NotBlank private String clientId;
    private String scope;

    public BaseRequest(final String tenantId, final String clientId, final String scope) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.scope = scope;
    }

    public BaseRequest() {
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getScope() {
        return this.scope;
    }
}
