package com.calvitra.addinauth.dto;

/**
 * A workspace as the add-in receives it: id, name, active flag and banner.
 */
public record AddinWorkspaceInfo(Integer id, String name, boolean active, AddinBannerInfo banner) {}
