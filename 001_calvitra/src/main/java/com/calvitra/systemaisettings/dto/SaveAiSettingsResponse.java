/*
 * Lombok supplies the getter Jackson uses, so the body is an object with a single id field.
 */
package com.calvitra.systemaisettings.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Id of the saved settings row. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveAiSettingsResponse {
    private long id;
}
