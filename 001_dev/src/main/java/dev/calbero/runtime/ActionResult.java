/*
 * Per-tick outcome a villager action reports to the runtime loop.
 */
package dev.calbero.runtime;

public enum ActionResult {
    RUNNING,
    COMPLETE,
    FAILED
}
