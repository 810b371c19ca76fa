package com.melsalor.fusioneta.actions;

/**
 * The outcome of claiming a throttle slot for a throttled action.
 *
 * @param previousFiredMs The previously recorded fire timestamp (null when lost).
 * @param lost            True when the claim was lost and the action is throttled.
 */
public record ThrottleClaim(Long previousFiredMs, boolean lost) {

    /**
     * One shared instance serves every lost claim. A lost claim carries no previous timestamp.
     */
    public static final ThrottleClaim LOST = new ThrottleClaim(null, true);

    /**
     * A won claim keeps previousFiredMs so that a later release can restore it.
     */
    public static ThrottleClaim won(final Long previousFiredMs) {
        return new ThrottleClaim(previousFiredMs, false);
    }

    public boolean isLost() {
        return lost;
    }

}
