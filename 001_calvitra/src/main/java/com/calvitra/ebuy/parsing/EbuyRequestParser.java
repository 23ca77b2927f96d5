/*
 * Strategy contract: getStatuses names the lower-case statuses a handler takes, and process stores
 * one parsed request.
 */
package com.calvitra.ebuy.parsing;

import com.calvitra.ebuy.domain.EbuyParsedRequest;

import java.util.Set;

/** Takes in the eBuy requests of the statuses it names (lower case). */
public interface EbuyRequestParser {

    Set<String> getStatuses();

    void process(EbuyParsedRequest request);
}
