/*
 * Event subscription details: its ONVIF source, linked camera ids, and subscription id.
 */
package com.melsalor.fusioneta.actions.dto;

import java.util.List;

public record SubscriptionInfoDTO(
    OnvifInfoDTO onvifInfo, List<Integer> associatedCameraIds, Integer subscriptionId) {}
