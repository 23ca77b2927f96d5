/*
 * Id and display name of a watch-word list, built with Lombok's builder or constructors; the id is
 * a UUID.
 */
package com.calvitra.nextgen.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The watch-word list a document version was saved with ("Deleted" when it no longer exists). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UsedWatchWordListDto {
    private UUID id;
    private String name;
}
