/*
 * Lombok bean around one list that starts empty; the all-arguments constructor takes the list as
 * given.
 */
package com.calvitra.settings.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The terms a workspace leaves out of discovery. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiscoveryIgnoreList {
    private List<String> ignoreList = new ArrayList<>();
}
