package dev.calbero.villages;

/** Pure decision table for whether a villager's navigation request should be kept or issued. */
final class VillagerMovementPolicy {
    enum Result { KEEP, WAIT, ISSUE }

    private VillagerMovementPolicy() {}

    /**
     * An authorised current target wins, then an authorised pending one. Unauthorised targets
     * never block issuing a new request.
     */
    static Result decide(boolean hasCurrentTarget, boolean currentIsAuthorised, boolean hasPendingTarget, boolean pendingIsAuthorised) {
        if (hasCurrentTarget && currentIsAuthorised) return Result.KEEP;
        // An already authorised pending target is kept as well.
        if (hasPendingTarget && pendingIsAuthorised) return Result.KEEP;
        return Result.ISSUE;
    }
}
