/*
 * REST endpoints under /macros that hand the context workspace's macro workbook to MacroService
 * and back. Upload takes a multipart file, and download writes the workbook or the template
 * straight to the servlet response. Validation failures from either come back as HTTP 400 through
 * the handler below.
 */
package com.calvitra.macros.controller;

import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.macros.service.MacroService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The context workspace's macro workbook, which Excel reports asking for macros carry: upload one
 * (it must hold a VBA project), download it (the template until one is uploaded) or the template.
 */
@RestController
@RequestMapping("/macros")
@RequiredArgsConstructor
public class MacroController {

    private final MacroService macroService;

    /**
     * Takes the multipart field "file" and answers 200 with no body once MacroService accepts it.
     */
    @PostMapping("/upload")
    public ResponseEntity<Void> upload(@RequestParam("file") MultipartFile file) throws ValidateException, IOException {
        macroService.uploadWorkbook(file);
        return ResponseEntity.ok().build();
    }

    /**
     * template=true asks for the template itself; by default the workspace's workbook is sent.
     */
    @GetMapping("/download")
    public void download(@RequestParam(value = "template", defaultValue = "false") boolean template, HttpServletResponse response) {
        macroService.getWorkbook(template, response);
    }

    /** A workbook without macros or with a bad file name, answered with its message. */
    @ExceptionHandler({ValidateException.class, SecurityException.class})
    public ResponseEntity<String> handleBadRequest(Exception e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }
}
