/*
 * Ends a process by PID through ProcessHandle: destroy, wait, then destroyForcibly, wait again,
 * then one last liveness check. Each wait polls every 150 ms for up to 4000 ms, about 27 polls.
 * The outcome comes back as a TerminationResult. A missing PID is reported as notFound with
 * success true, so callers treat it as already done.
 */
package com.valvafen.advisor.service;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessTerminationService {

    private static final Logger log = LoggerFactory.getLogger(ProcessTerminationService.class);

    private static final long MAX_WAIT_MS = 4_000L;
    private static final long POLL_INTERVAL_MS = 150L;

    public TerminationResult terminate(long pid) {
        Optional<ProcessHandle> optionalHandle = ProcessHandle.of(pid);

        if (optionalHandle.isEmpty()) {
            log.warn("[ProcessTerminate] PID {} not found (already exited?)", pid);
            return TerminationResult.notFound(pid);
        }

        ProcessHandle handle = optionalHandle.get();
        if (!handle.isAlive()) {
            log.info("[ProcessTerminate] PID {} is not alive", pid);
            return TerminationResult.success(pid, "Process already terminated (PID " + pid + ")");
        }

        // Used only in log lines; when the command path cannot be read, "unknown" is logged.
        String processLabel = handle.info().command().orElse("unknown");
        log.info("[ProcessTerminate] Attempting graceful destroy for PID {} ({})", pid, processLabel);

        // Whether destroy ends the process normally or forcibly depends on the platform, so forced
        // destruction is tried only after this wait times out.
        handle.destroy();
        if (waitUntilDead(handle)) {
            log.info("[ProcessTerminate] PID {} terminated via ProcessHandle.destroy()", pid);
            return TerminationResult.success(pid, "Process terminated via ProcessHandle.destroy() (PID " + pid + ")");
        }

        log.warn("[ProcessTerminate] destroy() timed out for PID {}, trying destroyForcibly()", pid);
        handle.destroyForcibly();
        if (waitUntilDead(handle)) {
            log.info("[ProcessTerminate] PID {} terminated via ProcessHandle.destroyForcibly()", pid);
            return TerminationResult.success(pid, "Process terminated via ProcessHandle.destroyForcibly() (PID " + pid + ")");
        }

        // Catches a process that ended between the last poll and now.
        if (!handle.isAlive()) {
            log.info("[ProcessTerminate] PID {} no longer alive after forced destroy attempt", pid);
            return TerminationResult.success(pid, "Process terminated (PID " + pid + ")");
        }

        log.error("[ProcessTerminate] ProcessHandle could not terminate PID {} ({}). Likely insufficient rights or protected process.", pid, processLabel);
        return TerminationResult.failed(pid, "ProcessHandle could not terminate PID " + pid + ". Insufficient access or protected process.");
    }

    private boolean waitUntilDead(ProcessHandle handle) {
        // nanoTime gives a deadline unaffected by wall-clock changes. On interrupt the flag is
        // restored and the current state is returned right away.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAX_WAIT_MS);
        while (System.nanoTime() < deadlineNanos) {
            if (!handle.isAlive()) {
                return true;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return !handle.isAlive();
            }
        }
        return !handle.isAlive();
    }

    /**
     * success is true for both real termination and notFound; the notFound flag tells the two
     * apart.
     */
    public record TerminationResult(boolean success, boolean notFound, long pid, String message) {

        public static TerminationResult success(long pid, String message) {
            return new TerminationResult(true, false, pid, message);
        }

        public static TerminationResult notFound(long pid) {
            return new TerminationResult(true, true, pid, "Process not found (PID " + pid + ") — already exited");
        }

        public static TerminationResult failed(long pid, String message) {
            return new TerminationResult(false, false, pid, message);
        }
    }
}
