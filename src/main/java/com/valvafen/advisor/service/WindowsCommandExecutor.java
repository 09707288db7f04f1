/*
 * Runs a command line through cmd.exe and collects its merged output as text lines, within a time
 * limit. execute starts the process, arms a delayed kill from endAfter, and reads until the output
 * closes, whether because the command ended or because the kill fired. Cancelling the deadline
 * afterwards tells these two cases apart, and every outcome is returned as a CommandResult rather
 * than thrown.
 */
package com.valvafen.advisor.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WindowsCommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(WindowsCommandExecutor.class);
    // OEM code page used by cmd.exe console output
    private static final Charset WINDOWS_CONSOLE = Charset.forName("CP866");

    public CommandResult execute(String command, long timeoutSeconds) {
        // The whole command string goes to cmd.exe as one argument, so cmd.exe, not Java, splits
        // and interprets it.
        List<String> cmd = List.of("cmd.exe", "/c", command);
        log.info("[Windows CMD] Executing: cmd.exe /c {}", command);

        ProcessBuilder builder = new ProcessBuilder(cmd);
        // Stderr joins stdout so one reader drains both and a full error pipe cannot stall the
        // command.
        builder.redirectErrorStream(true);

        try {
            Process process = builder.start();
            // Armed before reading, because the readLine loop blocks until end of stream and only
            // this kill can end it early.
            CompletableFuture<Void> deadline = endAfter(process, timeoutSeconds);
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), WINDOWS_CONSOLE))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    log.debug("[Windows CMD] stdout: {}", line);
                }
            }
            // The cancel fails once the deadline has ended the command.
            boolean timedOut = !deadline.cancel(false);

            // Output can close before the process has fully exited, so this waits up to another
            // full timeout for it.
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished || timedOut) {
                process.destroyForcibly();
                log.warn("[Windows CMD] Timed out after {}s: {}", timeoutSeconds, command);
                // Lines read before the kill are kept, so the caller still gets partial output
                // with exit code -1.
                return new CommandResult(-1, lines, true, "Command timed out");
            }

            int exitCode = process.exitValue();
            log.info("[Windows CMD] Exit code {} for: {}", exitCode, command);
            if (exitCode != 0) {
                log.warn("[Windows CMD] Non-zero exit. Output lines: {}", lines.size());
            }
            return new CommandResult(exitCode, lines, false, null);
        } catch (Exception ex) {
            log.error("[Windows CMD] Failed to execute: {}", command, ex);
            // A failed start or read, or an interrupted wait, gives exit code -1, no lines and the
            // exception message, with timedOut false.
            return new CommandResult(-1, List.of(), false, ex.getMessage());
        }
    }

    /**
     * Ends the process and its descendants once the time is up, unless the returned future is
     * cancelled first. That closes their output, so a read of it cannot outlast the time limit.
     */
    static CompletableFuture<Void> endAfter(Process process, long timeoutSeconds) {
        return CompletableFuture.runAsync(() -> {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }, CompletableFuture.delayedExecutor(timeoutSeconds, TimeUnit.SECONDS));
    }

    public record CommandResult(
            int exitCode,
            List<String> outputLines,
            boolean timedOut,
            String errorMessage) {
        /**
         * Needs a zero exit and no timeout, so runs that failed to start, with -1, also count as
         * failed.
         */
        public boolean success() {
            return exitCode == 0 && !timedOut;
        }

        public String joinedOutput() {
            return String.join(System.lineSeparator(), outputLines);
        }
    }
}
