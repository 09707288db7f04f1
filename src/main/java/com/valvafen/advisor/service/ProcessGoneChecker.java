/*
 * Decides whether a PID still names a live process, using ProcessHandle; a PID the OS no longer
 * knows counts as gone. waitUntilGone checks once at once, then after each poll interval until the
 * deadline, then a final time. With 6000 ms and 250 ms that is about 26 checks. On interrupt it
 * restores the flag and returns the current state instead of waiting longer.
 */
package com.valvafen.advisor.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessGoneChecker {

    private static final Logger log = LoggerFactory.getLogger(ProcessGoneChecker.class);

    private ProcessGoneChecker() {
    }

    public static boolean isGone(long pid) {
        return checkOnce(pid);
    }

    public static boolean isAlive(long pid) {
        return !isGone(pid);
    }

    static boolean waitUntilGone(long pid, long timeoutMs, long pollIntervalMs) {
        if (checkOnce(pid)) {
            return true;
        }

        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return checkOnce(pid);
            }
            if (checkOnce(pid)) {
                log.debug("[ProcessGone] PID {} confirmed gone after polling", pid);
                return true;
            }
        }
        return checkOnce(pid);
    }

    /**
     * An empty Optional means no such process exists, so it reads as gone.
     */
    private static boolean checkOnce(long pid) {
        return ProcessHandle.of(pid)
                .map(handle -> !handle.isAlive())
                .orElse(true);
    }
}
