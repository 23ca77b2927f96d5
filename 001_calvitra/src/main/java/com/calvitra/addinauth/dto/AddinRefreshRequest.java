package com.calvitra.addinauth.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Body carrying a refresh token, which must be non-blank when validated.
 */
public record AddinRefreshRequest(@NotBlank String refreshToken) {}
