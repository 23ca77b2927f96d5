/*
 * Plain Lombok bean with getters, setters and a no-argument constructor. The Boolean lock and
 * Integer id may be null while unset.
 */
package com.calvitra.service.dictionary.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A dictionary of terms: its name, lock, author and dates, and the hash of its content. */
@Getter
@Setter
@NoArgsConstructor
public class Dictionary {
    private Integer id;
    private String name;
    private String description;
    private Boolean locked;
    private String createdBy;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    private LocalDateTime lastUsedDate;
    private String hash;
}
