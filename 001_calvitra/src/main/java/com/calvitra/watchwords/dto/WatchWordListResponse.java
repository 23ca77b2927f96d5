/*
 * Mutable DTO with Lombok getters, setters, builder and constructors, filled from a database row
 * by WatchWordListRepository.
 */
package com.calvitra.watchwords.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A workspace's watch-word list. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordListResponse {
    private UUID id;
    private String name;
    private List<String> words;
    private Boolean isDefault;
}
