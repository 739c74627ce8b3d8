/*
 * Models a worker's paid job at an enterprise in a settlement: wage, pay period, next due time and
 * unpaid arrears, stored as NBT. accrueDue moves due wages into arrearsEmeralds once the game time
 * reaches nextPayAt. recordPhysicalPayment reduces arrears when emeralds are actually handed over.
 * Only ACTIVE contracts accrue, and the setters clamp or ignore invalid input rather than storing
 * it.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class EmploymentContract {
    private final UUID id;
    private final UUID settlementId;
    private final UUID enterpriseId;
    private final UUID workerCitizenId;
    private final long hiredAt;
    private String role;
    private int wageEmeralds;
    private long payPeriodTicks;
    private long nextPayAt;
    private long lastPaidAt;
    private int arrearsEmeralds;
    private long paidPeriods;
    private Status status = Status.ACTIVE;

    public EmploymentContract(UUID id, UUID settlementId, UUID enterpriseId, UUID workerCitizenId,
            String role, int wageEmeralds, long payPeriodTicks, long hiredAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.enterpriseId = enterpriseId;
        this.workerCitizenId = workerCitizenId;
        // Defaults keep the contract usable: a null role becomes "worker", the wage is at least 1
        // emerald and the period at least 1,200 ticks. The first pay falls one period after hire.
        this.role = role == null ? "worker" : role;
        this.wageEmeralds = Math.max(1, wageEmeralds);
        this.payPeriodTicks = Math.max(1_200L, payPeriodTicks);
        this.hiredAt = hiredAt;
        this.nextPayAt = hiredAt + this.payPeriodTicks;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public UUID enterpriseId() { return enterpriseId; }
    public UUID workerCitizenId() { return workerCitizenId; }
    public long hiredAt() { return hiredAt; }
    public String role() { return role; }
    public int wageEmeralds() { return wageEmeralds; }
    public long payPeriodTicks() { return payPeriodTicks; }
    public long nextPayAt() { return nextPayAt; }
    public long lastPaidAt() { return lastPaidAt; }
    public int arrearsEmeralds() { return arrearsEmeralds; }
    public long paidPeriods() { return paidPeriods; }
    public Status status() { return status; }

    public void setRole(String role) {
        // A null or blank role is ignored, and the current role is kept.
        if (role != null && !role.isBlank()) {
            this.role = role;
        }
    }

    public void setWageEmeralds(int wageEmeralds) {
        this.wageEmeralds = Math.max(1, wageEmeralds);
    }

    public void setStatus(Status status) {
        this.status = status == null ? Status.ACTIVE : status;
    }

    public void accrueDue(long now) {
        // Nothing accrues for a suspended or ended contract, or before the due time.
        if (status != Status.ACTIVE || now < nextPayAt) {
            return;
        }
        // Counts every period elapsed since nextPayAt, including the one due now. With nextPayAt
        // 24,000, a 24,000-tick period and now 60,000, periods is 36,000/24,000 + 1 = 2, so two
        // wages are added and nextPayAt moves to 72,000.
        long periods = Math.max(1L, (now - nextPayAt) / payPeriodTicks + 1L);
        long accrued = (long) wageEmeralds * periods;
        // The sum is done in long and capped at Integer.MAX_VALUE before the cast, so large
        // arrears saturate instead of wrapping negative.
        arrearsEmeralds = (int) Math.min(Integer.MAX_VALUE, arrearsEmeralds + accrued);
        nextPayAt += periods * payPeriodTicks;
    }

    public void recordPhysicalPayment(int emeralds, long paidAt) {
        // Negative amounts count as zero, and arrears never drop below zero. lastPaidAt is set
        // even for a zero payment, but paidPeriods grows by one only for a payment above zero,
        // whatever its size.
        int paid = Math.max(0, emeralds);
        arrearsEmeralds = Math.max(0, arrearsEmeralds - paid);
        lastPaidAt = paidAt;
        if (paid > 0) {
            paidPeriods++;
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putUUID("enterprise_id", enterpriseId);
        tag.putUUID("worker_citizen_id", workerCitizenId);
        tag.putLong("hired_at", hiredAt);
        tag.putString("role", role);
        tag.putInt("wage_emeralds", wageEmeralds);
        tag.putLong("pay_period_ticks", payPeriodTicks);
        tag.putLong("next_pay_at", nextPayAt);
        tag.putLong("last_paid_at", lastPaidAt);
        tag.putInt("arrears_emeralds", arrearsEmeralds);
        tag.putLong("paid_periods", paidPeriods);
        tag.putString("status", status.name());
        return tag;
    }

    public static EmploymentContract load(CompoundTag tag) {
        EmploymentContract contract = new EmploymentContract(
                tag.getUUID("id"),
                tag.getUUID("settlement_id"),
                tag.getUUID("enterprise_id"),
                tag.getUUID("worker_citizen_id"),
                tag.getString("role"),
                Math.max(1, tag.getInt("wage_emeralds")),
                Math.max(1_200L, tag.getLong("pay_period_ticks")),
                tag.getLong("hired_at"));
        // The constructor set nextPayAt to hiredAt plus the period; a saved value replaces it, and
        // without one that derived value stays.
        if (tag.contains("next_pay_at")) {
            contract.nextPayAt = tag.getLong("next_pay_at");
        }
        contract.lastPaidAt = tag.getLong("last_paid_at");
        contract.arrearsEmeralds = Math.max(0, tag.getInt("arrears_emeralds"));
        contract.paidPeriods = Math.max(0L, tag.getLong("paid_periods"));
        try {
            // A status name that matches no constant loads as ACTIVE.
            contract.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            contract.status = Status.ACTIVE;
        }
        return contract;
    }

    public enum Status { ACTIVE, SUSPENDED, ENDED }
}
