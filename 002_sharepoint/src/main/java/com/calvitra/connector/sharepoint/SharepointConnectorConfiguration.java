/*
 * Registers JsonHelper, RequestHelper and SharepointConnector as beans, wiring the one JsonHelper
 * into both the RequestHelper and the connector. Each bean method receives the other beans through
 * parameters whose names match the bean method names.
 */
package com.calvitra.connector.sharepoint;

import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Makes the connector and its helpers beans, so the connector receives sharepoint.login.microsoft.url. */
@Configuration
public class SharepointConnectorConfiguration {

    @Bean
    public JsonHelper sharepointJsonHelper() {
        return new JsonHelper();
    }

    @Bean
    public RequestHelper sharepointRequestHelper(final JsonHelper sharepointJsonHelper) {
        return new RequestHelper(sharepointJsonHelper);
    }

    @Bean
    public SharepointConnector sharepointConnector(final JsonHelper sharepointJsonHelper,
                                                   final RequestHelper sharepointRequestHelper) {
        return new SharepointConnector(sharepointJsonHelper, sharepointRequestHelper);
    }
}
