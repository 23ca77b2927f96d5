/*
 * Plain Lombok bean whose Integer id stays null until set.
 */
package com.calvitra.service.dictionary.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A category of a dictionary's terms. */
@Getter
@Setter
@NoArgsConstructor
public class DictionaryGroup {
    private Integer id;
    private String name;
}
