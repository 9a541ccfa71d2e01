package sollenor.agent.network.review.life;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * When the companion may reach out: it backs off while messages stay unanswered, keeps quiet at
 * night, waits out busy hours, and stops for the day after a few unanswered messages.
 */
public final class LifeCompanionRhythmPolicy {
    /** Quiet from 22:00 to 08:00 local time. */
    private static final int QUIET_FROM = 22, QUIET_UNTIL = 8;
    /** Mornings start at 09:00. */
    private static final int MORNING_HOUR = 9;
    /** At most this many unanswered messages on one local day. */
    private static final int DAILY_CAP = 2;

    private LifeCompanionRhythmPolicy() {
    }

    /**
     * Four hours after now with nothing unanswered, doubled per unanswered message up to three
     * days; moved past busy hours and out of the quiet night.
     */
    public static Instant computeNextReachAt(Instant now, ZoneId zone, LifeCompanionModels.Cognition cog,
            int unansweredCount) {
        ZonedDateTime next = now.plus(Duration.ofHours(Math.min(72, 4L << Math.min(unansweredCount, 5)))).atZone(zone);
        if (isWithinBusyHours(next.getHour(), cog.busyStartHour(), cog.busyEndHour())) {
            next = deferAfterBusyHours(next, cog.busyEndHour()).atZone(zone);
        }
        return isQuietHours(next) ? nextAllowedMorning(next) : next.toInstant();
    }

    public static boolean isQuietHours(ZonedDateTime local) {
        return local.getHour() >= QUIET_FROM || local.getHour() < QUIET_UNTIL;
    }

    /** Reached when the last message went out today and the user has not answered enough of them. */
    public static boolean hasReachedDailyOutreachCap(LifeCompanionModels.RhythmState rhythm, ZonedDateTime local) {
        return rhythm.lastOutreachAt() != null && rhythm.unansweredCount() >= DAILY_CAP
                && rhythm.lastOutreachAt().atZone(local.getZone()).toLocalDate().equals(local.toLocalDate());
    }

    /** The next 09:00 local time after this moment. */
    public static Instant nextAllowedMorning(ZonedDateTime local) {
        ZonedDateTime morning = local.toLocalDate().atTime(MORNING_HOUR, 0).atZone(local.getZone());
        return (local.isBefore(morning) ? morning : morning.plusDays(1)).toInstant();
    }

    /** Busy from the start hour up to the end hour; a start after the end spans midnight. */
    public static boolean isWithinBusyHours(int hour, int busyStartHour, int busyEndHour) {
        return busyStartHour <= busyEndHour ? hour >= busyStartHour && hour < busyEndHour
                : hour >= busyStartHour || hour < busyEndHour;
    }

    /** The next time the busy hours end. */
    public static Instant deferAfterBusyHours(ZonedDateTime local, int busyEndHour) {
        ZonedDateTime end = local.toLocalDate().atTime(busyEndHour, 0).atZone(local.getZone());
        return (end.isAfter(local) ? end : end.plusDays(1)).toInstant();
    }
}
