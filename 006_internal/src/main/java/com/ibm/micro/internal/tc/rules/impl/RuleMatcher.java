/*
 * Static predicates that compare fields of a State with configured policy values for the
 * connection rules. Manual checks compare the override against the State constants. Timer-style
 * checks require the State reading to equal the configured value exactly. Watermark checks compare
 * against inclusive bounds. No method here changes the State.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.component.State;

class RuleMatcher {
    /**
     * True only when a manual start is in force and the idle reading equals the limit.
     */
    static boolean isManualIdleTimeout(State state, int theIdleTimeout) {
        return (isManualConnectionStart(state) && isIdleTimeout(state,
                theIdleTimeout)) ? true : false;
    }

    static boolean isManualConnectionStart(State state) {
        return (state.getManualOverride() == State.MANUAL_TRANSMIT_START) ? true : false;
    }

    static boolean isManualConnectionStop(State state) {
        return (state.getManualOverride() == State.MANUAL_TRANSMIT_STOP) ? true : false;
    }

    static boolean isManualConnectionAsPolicy(State state) {
        return (state.getManualOverride() == State.MANUAL_TRANSMIT_AS_POLICY) ? true : false;
    }

    /**
     * Day, hour and minute must each match; for example, days {ALL_DAYS}, hours {9} and minutes
     * {0, 30} match hour 9, minute 30 on any day, but not hour 10.
     */
    static boolean isConnectionStartTime(State state, int[] startDays,
            int[] startHours, int[] startMinutes) {
        return ((isStartTimeMatch(startDays, state.getConnectionStartTimeDay(),
                Constants.ALL_DAYS)
                && isStartTimeMatch(startHours,
                        state.getConnectionStartTimeHour(), Constants.ALL_HOURS) && isStartTimeMatch(
                startMinutes, state.getConnectionStartTimeMinute(), Constants.ALL_MINUTES)) ? true
                : false);
    }

    /**
     * Scans the array and returns on the first element equal to the wildcard or the current value;
     * an empty array returns false.
     */
    static private boolean isStartTimeMatch(int[] daysHours, int today, int all) {
        for (int i = 0; i < daysHours.length; i++) {
            if (daysHours[i] == all || daysHours[i] == today) {
                return true;
            }
        }
        return false;
    }

    /**
     * This check and the next two use equality, not an elapsed-time comparison, so the State
     * reading must equal the configured value exactly.
     */
    static boolean isReconnectionIntervalDue(State state, int theInterval) {
        return (state.getReconnectionInterval() == theInterval) ? true : false;
    }

    static boolean isConnectionDurationOver(State state, int theDuration) {
        return (state.getConnectionDurationOver() == theDuration) ? true
                : false;
    }

    static boolean isIdleTimeout(State state, int theIdletimeout) {
        return (state.getIdleTimeout() == theIdletimeout) ? true : false;
    }

    static boolean isMessagePriorityAtOrAboveHighWatermark(State state,
            int highWatermark) {
        return (state.getMaxMessagePriority() >= highWatermark) ? true : false;
    }

    static boolean isMessagePriorityAtOrBelowLowWatermark(State state,
            int lowWatermark) {
        return (state.getMaxMessagePriority() <= lowWatermark) ? true : false;
    }

    static boolean isMessageVolumeAtOrAboveHighWatermark(State state,
            int highWatermarkCount) {
        return (state.getTotalNumberOfOutboundMessages() >= highWatermarkCount) ? true
                : false;
    }

    static boolean isMessageVolumeAtOrBelowLowWatermark(State state,
            int lowWatermarkCount) {
        return (state.getTotalNumberOfOutboundMessages() <= lowWatermarkCount) ? true
                : false;
    }
}
