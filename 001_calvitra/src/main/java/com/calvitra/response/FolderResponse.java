/*
 * Immutable Lombok value, built as FolderResponse.builder().id(5).build().
 */
package com.calvitra.response;

import lombok.Builder;
import lombok.Value;

/** The id of a created folder. */
@Value
@Builder
public class FolderResponse {
    int id;
}
