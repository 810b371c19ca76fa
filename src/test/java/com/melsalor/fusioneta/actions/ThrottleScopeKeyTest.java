/*
 * Checks ThrottleScopeKey.derive, which turns a notification and a throttle scope into the string
 * key that throttling groups by. ORCHID, or no scope at all, gives one key per server.
 * ORCHID_RESOURCE names the most specific resource the event carries: the detection camera, then
 * the subscription's ONVIF camera, then the subscription, and the server key when it carries none
 * of them.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThat;

import com.melsalor.fusioneta.actions.dto.DetectionInfoDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.actions.dto.OnvifInfoDTO;
import com.melsalor.fusioneta.actions.dto.SubscriptionInfoDTO;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ThrottleScopeKeyTest {

    private static final UUID SERVER = UUID.fromString("7a0e5d6c-1111-4c1a-9a51-0d6f3b2f0a99");

    /**
     * All events share the server and event type and differ only in their detection and
     * subscription parts, so each key difference comes from those parts.
     */
    private static EventNotificationDTO event(DetectionInfoDTO detection, SubscriptionInfoDTO subscription) {
        return new EventNotificationDTO("event-notification", new EventNotificationPayloadDTO(SERVER, "motion", 1, 2,
                subscription, detection, null, null, null, null, null));
    }

    @Test
    void keysFollowTheScopeAndTheMostSpecificResourceOfTheEvent() {
        EventNotificationDTO detected = event(new DetectionInfoDTO(7, null), new SubscriptionInfoDTO(new OnvifInfoDTO(8, "t"), null, 9));
        EventNotificationDTO onvif = event(null, new SubscriptionInfoDTO(new OnvifInfoDTO(8, "t"), null, 9));
        EventNotificationDTO subscribed = event(null, new SubscriptionInfoDTO(null, null, 9));
        EventNotificationDTO bare = event(null, null);

        assertThat(ThrottleScopeKey.derive(detected, ThrottleScope.ORCHID)).isEqualTo("orchid:" + SERVER);
        // A null scope falls back to the per-server key, the same as ORCHID.
        assertThat(ThrottleScopeKey.derive(detected, null)).isEqualTo("orchid:" + SERVER);
        assertThat(ThrottleScopeKey.derive(detected, ThrottleScope.ORCHID_RESOURCE)).isEqualTo("camera:" + SERVER + ":7");
        assertThat(ThrottleScopeKey.derive(onvif, ThrottleScope.ORCHID_RESOURCE)).isEqualTo("camera:" + SERVER + ":8");
        assertThat(ThrottleScopeKey.derive(subscribed, ThrottleScope.ORCHID_RESOURCE)).isEqualTo("subscription:" + SERVER + ":9");
        assertThat(ThrottleScopeKey.derive(bare, ThrottleScope.ORCHID_RESOURCE)).isEqualTo("orchid:" + SERVER);
    }
}
