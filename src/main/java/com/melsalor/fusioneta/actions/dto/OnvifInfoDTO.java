/*
 * ONVIF event source: the camera id and the event topic.
 */
package com.melsalor.fusioneta.actions.dto;

public record OnvifInfoDTO(Integer cameraId, String topic) {}
