package com.calvitra.spring.filter;

import java.nio.charset.StandardCharsets;

/** Reads requests and writes responses as UTF-8. */
public class CharacterEncodingFilter extends org.springframework.web.filter.CharacterEncodingFilter {

    public CharacterEncodingFilter() {
        super(StandardCharsets.UTF_8.name(), true);
    }
}
