package com.calvitra.addinauth.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Sign-in credentials; username and password must each be non-blank when validated.
 */
public record AddinTokenRequest(@NotBlank String username, @NotBlank String password) {}
