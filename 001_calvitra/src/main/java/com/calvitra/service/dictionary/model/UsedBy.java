/*
 * Both lists start empty and mutable, so an unused dictionary yields two empty lists rather than
 * nulls.
 */
package com.calvitra.service.dictionary.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The documents and folders (by name) that use a dictionary. */
@Getter
@Setter
@NoArgsConstructor
public class UsedBy {
    private List<String> documents = new ArrayList<>();
    private List<String> folders = new ArrayList<>();
}
