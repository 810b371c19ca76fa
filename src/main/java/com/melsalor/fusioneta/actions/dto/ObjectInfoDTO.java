/*
 * A detected object's camera, its object type and whether it was moving.
 */
package com.melsalor.fusioneta.actions.dto;

public record ObjectInfoDTO(Integer cameraId, String type, Boolean inMotion) {}
