package com.calvitra.addinauth.dto;

/**
 * Workspace banner settings: background, colour, optional on/off flag and message text.
 */
public record AddinBannerInfo(String background, String colour, Boolean enabled, String message) {}
