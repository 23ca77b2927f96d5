/*
 * Exposes one GET endpoint under /dictionary that returns the current workspace's dictionaries. It
 * delegates entirely to DictionaryService, which takes the workspace from the current context.
 */
package com.calvitra.dictionary.controller;

import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.service.dictionary.model.DictionaryInfo;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** The context workspace's dictionaries, for picking one to shred with; also with an add-in bearer token (BearerAllowedRoutes). */
@RestController
@RequestMapping("/dictionary")
@RequiredArgsConstructor
public class DictionaryController {

    private final DictionaryService dictionaryService;

    /**
     * GET /dictionary/list returns DictionaryInfo entries, each carrying the in-use and default
     * flags that the service computes.
     */
    @GetMapping("/list")
    public List<DictionaryInfo> list() {
        return dictionaryService.getDictionaries();
    }
}
