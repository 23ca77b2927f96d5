/*
 * Pairs the output file name with the ShredOptionsRequest for the export; both stay null if the
 * body omits them.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.discovery.dto.ShredOptionsRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Export of a shredding report as a Word document with its hits marked and its review notes added. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnnotatedDocumentExportRequest {
    private String fileName;
    private ShredOptionsRequest shredOptions;
}
