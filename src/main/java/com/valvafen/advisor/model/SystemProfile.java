/*
 * Workload kinds the analyzer can report as the machine's current profile.
 */
package com.valvafen.advisor.model;

public enum SystemProfile {
    DEVELOPER,
    GAMER,
    IDLE
}
