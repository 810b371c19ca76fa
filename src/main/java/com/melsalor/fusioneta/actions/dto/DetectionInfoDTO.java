/*
 * Detection details of an event: the camera and the detected object.
 */
package com.melsalor.fusioneta.actions.dto;

public record DetectionInfoDTO(Integer cameraId, ObjectInfoDTO objectInfo) {}
