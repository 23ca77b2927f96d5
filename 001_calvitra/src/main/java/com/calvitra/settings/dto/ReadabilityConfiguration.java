/*
 * Lombok bean whose whitelist is whatever list the constructor or setter was given, with no copy
 * and no empty default.
 */
package com.calvitra.settings.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A workspace's readability configuration: the words the document scan never flags. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityConfiguration {
    private Integer workspaceId;
    private List<String> whitelist;
}
