/*
 * Request holder whose fields are a boxed Boolean and a list, so either may arrive null as well as
 * set.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** How a shredding report's term instances are asked for: by paragraph or by sentence, and which paragraph indexes to leave out. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TermInstances {
    private Boolean byParagraph;
    private List<Integer> hiddenParagraphs;
}
