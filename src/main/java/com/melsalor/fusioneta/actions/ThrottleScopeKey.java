package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.actions.dto.SubscriptionInfoDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives the per-action throttle's grouping key for one firing from its {@link ThrottleScope}:
 * {@code "orchid:<serverUuid>"} for {@link ThrottleScope#ORCHID}, or {@code "camera:<serverUuid>:<cameraId>"}
 * for {@link ThrottleScope#ORCHID_RESOURCE} (falling back to {@code "subscription:<serverUuid>:<subscriptionId>"}
 * when the event has no camera, and to the Orchid key when it has neither).
 */
public final class ThrottleScopeKey {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottleScopeKey.class);

    private ThrottleScopeKey() {
    }

    public static String derive(final EventNotificationDTO message, final ThrottleScope scope) {
        EventNotificationPayloadDTO payload = message.payload();
        // Every scope except ORCHID_RESOURCE, null included, is keyed per Orchid. Only null is
        // logged as unrecognized.
        if (scope != ThrottleScope.ORCHID_RESOURCE) {
            if (scope == null) {
                LOGGER.warn("Unrecognized throttle scope for event {}; throttling per Orchid instead.", payload.id());
            }
            return orchidKey(payload);
        }

        // A camera takes precedence over a subscription. For example, server <uuid> with camera 7
        // gives "camera:<uuid>:7".
        Integer cameraId = cameraId(payload);
        if (cameraId != null) {
            return "camera:%s:%d".formatted(payload.serverUuid(), cameraId);
        }
        // This is reached only when no camera id was found in either the detection info or the
        // onvifInfo.
        Integer subscriptionId = payload.subscriptionInfo() == null
                ? null
                : payload.subscriptionInfo().subscriptionId();
        if (subscriptionId != null) {
            return "subscription:%s:%d".formatted(payload.serverUuid(), subscriptionId);
        }
        LOGGER.warn("Event {} of source type '{}' identifies neither a camera nor a subscription; throttling "
                        + "per Orchid instead of per camera as configured.",
                payload.id(), payload.sourceType());
        return orchidKey(payload);
    }

    /** The camera id from the detection info or the subscription's onvifInfo, else null. */
    private static Integer cameraId(final EventNotificationPayloadDTO payload) {
        // A detectionInfo without a cameraId falls through to the subscription's onvifInfo camera.
        if (payload.detectionInfo() != null && payload.detectionInfo().cameraId() != null) {
            return payload.detectionInfo().cameraId();
        }
        SubscriptionInfoDTO subscriptionInfo = payload.subscriptionInfo();
        if (subscriptionInfo != null && subscriptionInfo.onvifInfo() != null) {
            return subscriptionInfo.onvifInfo().cameraId();
        }
        return null;
    }

    private static String orchidKey(final EventNotificationPayloadDTO payload) {
        return "orchid:%s".formatted(payload.serverUuid());
    }

}
