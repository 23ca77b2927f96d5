/*
 * Mutable holder of a dictionary type's id and name, with Lombok getters, setters and a
 * no-argument constructor.
 */
package com.calvitra.dictionary.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A kind of dictionary a dictionary is listed under. */
@Getter
@Setter
@NoArgsConstructor
public class DictionaryType {
    private Integer id;
    private String name;
}
