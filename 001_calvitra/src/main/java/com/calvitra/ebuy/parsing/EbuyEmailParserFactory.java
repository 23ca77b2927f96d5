/*
 * Chooses the handler for an eBuy request by its status, among all the EbuyRequestParser beans
 * Spring injects.
 */
package com.calvitra.ebuy.parsing;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The parser of an eBuy request's status. */
@Component
@RequiredArgsConstructor
public class EbuyEmailParserFactory {

    private final List<EbuyRequestParser> parsers;

    public Optional<EbuyRequestParser> getParser(final String status) {
        if (status == null) {
            return Optional.empty();
        }
        // Trimmed and lower-cased, so " Open " matches "open". The first parser naming the status
        // wins. An unknown or null status yields empty.
        final String key = status.trim().toLowerCase(Locale.ROOT);
        return parsers.stream().filter(parser -> parser.getStatuses().contains(key)).findFirst();
    }
}
