/*
 * Immutable carrier of a workspace banner's colours, on/off flag and text; enabled is a Boolean
 * and so may be null.
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The banner a workspace shows its users. */
@Getter
@AllArgsConstructor
public class BannerProperties {
    private final String background;
    private final String colour;
    private final Boolean enabled;
    private final String message;
}
