/*
 * Exposes saved search filters over REST under /nextgen/filters, passing each call to
 * FilterService. It turns an IllegalArgumentException into 400 and an SQLException into 404, with
 * the exception message as the body.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.Filter;
import com.calvitra.nextgen.service.FilterService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Saved search filters. */
@RestController
@RequestMapping("/nextgen/filters")
@RequiredArgsConstructor
public class FilterController {

    private final FilterService filterService;

    /** Answers the new filter's id. */
    @PostMapping
    public ResponseEntity<Integer> createFilter(@RequestBody Filter filter) throws SQLException {
        // The body is the new id as a bare integer.
        return ResponseEntity.ok(filterService.createFilter(filter));
    }

    @GetMapping("/{id}")
    public ResponseEntity<Filter> getFilter(@PathVariable("id") Integer id) throws SQLException {
        // An unknown id reaches the SQLException handler and answers 404.
        return ResponseEntity.ok(filterService.getFilter(id));
    }

    @GetMapping
    public ResponseEntity<List<Filter>> getFilters(@RequestParam(required = false) Boolean simpleOnly,
            @RequestParam(required = false) String category, @RequestParam(required = false) String name,
            @RequestParam(required = false) Boolean allFilters) {
        // Every parameter is optional and arrives as null when left out; FilterService decides
        // what a null means.
        return ResponseEntity.ok(filterService.getFilters(simpleOnly, category, name, allFilters));
    }

    /** Changes the fields given in the body. */
    @PutMapping("/{id}")
    public ResponseEntity<Filter> updateFilter(@PathVariable("id") Integer id, @RequestBody Filter filter) throws SQLException {
        // The path id overrides any id in the body, so the body cannot point the update at another
        // filter.
        filter.setId(id);
        return ResponseEntity.ok(filterService.updateFilter(filter));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> removeFilter(@PathVariable("id") Integer id) throws SQLException {
        filterService.removeFilter(id);
        // Answers 200 with an empty body.
        return ResponseEntity.ok().build();
    }

    /** A blank name, an id on create, or a source that is not an allowed EntitySource name. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<String> handleInvalidFilter(IllegalArgumentException e) {
        // The exception message goes back as the plain body.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }

    /** The filter repository throws SQLException only for an id without a filter. */
    @ExceptionHandler(SQLException.class)
    public ResponseEntity<String> handleUnknownFilter(SQLException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }
}
