/*
 * Runs a user-confirmed action command, limited to the forms the advisor's recommendations
 * produce. The command is trimmed and screened for blocked fragments. A line shaped like taskkill
 * /F [/T] /PID n then becomes a process termination; any other command must match the docker stop
 * or Ollama unload pattern to reach WindowsCommandExecutor. Termination tries ProcessHandle first
 * and falls back to the original taskkill line. At each step a process that is already gone counts
 * as success, confirmed by polling ProcessGoneChecker.
 */
package com.valvafen.advisor.service;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActionExecutionService {

    private static final Logger log = LoggerFactory.getLogger(ActionExecutionService.class);

    /**
     * Only digits are captured, /F is required and /T is optional, without regard to case. For
     * example, "taskkill /f /t /pid 1234" matches with group 1 = "1234".
     */
    private static final Pattern TASKKILL_PID_PATTERN = Pattern.compile(
            "^taskkill\\s+/F(?:\\s+/T)?\\s+/PID\\s+(\\d+)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Besides taskkill, only the other commands that RecommendationService builds may run:
     * docker stop and the curl call that unloads an Ollama model. Names and URLs are held to
     * characters that cmd.exe gives no meaning.
     */
    private static final Pattern DOCKER_STOP_PATTERN = Pattern.compile(
            "^docker stop [A-Za-z0-9][A-Za-z0-9_.-]*$");
    /**
     * Matches only the exact curl line that POSTs {"model":…,"keep_alive":0} to /api/generate,
     * with the JSON quotes backslash-escaped inside the outer double quotes. Host and model are
     * limited to word characters and a few punctuation marks.
     */
    private static final Pattern OLLAMA_UNLOAD_PATTERN = Pattern.compile(
            "^curl -s -X POST https?://[\\w.:\\[\\]/-]+/api/generate -H \"Content-Type: application/json\" "
                    + "-d \"\\{\\\\\"model\\\\\":\\\\\"[\\w.:/-]+\\\\\",\\\\\"keep_alive\\\\\":0\\}\"$");

    /**
     * Waits up to 6000 ms for a process to vanish, checking every 250 ms, about 24 checks.
     */
    private static final long PROCESS_GONE_POLL_MS = 6_000L;
    private static final long PROCESS_GONE_INTERVAL_MS = 250L;

    /**
     * These are matched as substrings of the lowercased command. Any occurrence blocks the
     * command, even inside a name: "docker stop restart-svc" is refused because of "restart".
     */
    private static final Set<String> BLOCKED_FRAGMENTS = Set.of(
            "format ",
            "del /f",
            "rmdir /s",
            "shutdown",
            "restart");

    private final WindowsCommandExecutor commandExecutor;
    private final ProcessTerminationService processTerminationService;

    public ActionExecutionService(WindowsCommandExecutor commandExecutor,
                                  ProcessTerminationService processTerminationService) {
        this.commandExecutor = commandExecutor;
        this.processTerminationService = processTerminationService;
    }

    public ExecutionResult execute(String actionCommand) {
        if (actionCommand == null || actionCommand.isBlank()) {
            return ExecutionResult.failure("Action command is empty");
        }

        String trimmed = actionCommand.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);

        // The screen runs before any pattern, so it covers taskkill lines too. Set.of has no fixed
        // iteration order, so when several fragments occur, which one is named in the message is
        // not fixed.
        for (String blocked : BLOCKED_FRAGMENTS) {
            if (lower.contains(blocked)) {
                log.warn("Blocked destructive action attempt: {}", trimmed);
                return ExecutionResult.failure("Command blocked for safety: " + blocked.trim());
            }
        }

        Matcher taskkillMatcher = TASKKILL_PID_PATTERN.matcher(trimmed);
        if (taskkillMatcher.matches()) {
            long pid = Long.parseLong(taskkillMatcher.group(1));
            return executeProcessTermination(pid, trimmed);
        }

        // Both patterns are anchored to the whole string, so nothing can be appended after a
        // matching command.
        if (!DOCKER_STOP_PATTERN.matcher(trimmed).matches() && !OLLAMA_UNLOAD_PATTERN.matcher(trimmed).matches()) {
            log.warn("[ActionExecute] Refused a command that is not a recommended action: {}", trimmed);
            return ExecutionResult.failure("Command is not a recommended action");
        }

        return executeShellCommand(trimmed);
    }

    private ExecutionResult executeProcessTermination(long pid, String originalCommand) {
        log.info("User-confirmed process termination for PID {} (command: {})", pid, originalCommand);

        // A PID that is already gone is reported as success, not as an error.
        if (ProcessGoneChecker.isGone(pid)) {
            log.info("[ActionExecute] PID {} already gone before termination attempt", pid);
            return ExecutionResult.success("Process is no longer running (PID " + pid + ")");
        }

        // A matched line holds only the /F, /T and /PID flags, so "/T" is present only when the
        // tree flag was given. ProcessHandle ends just the one process, not its children, so a
        // tree kill goes straight to taskkill.
        boolean treeKill = originalCommand.toUpperCase(Locale.ROOT).contains("/T");
        if (treeKill) {
            log.info("[ActionExecute] Tree kill (/T) — using taskkill for PID {}", pid);
            return executeTaskkillShell(pid, originalCommand);
        }

        // A notFound result from the termination service also has success true, so it ends here as
        // success.
        ProcessTerminationService.TerminationResult javaResult = processTerminationService.terminate(pid);
        if (javaResult.success()) {
            return ExecutionResult.success(javaResult.message());
        }

        // The process may exit only after ProcessHandle gives up, so it is polled before the shell
        // fallback runs.
        if (waitUntilProcessGone(pid)) {
            log.info("[ActionExecute] PID {} is gone after ProcessHandle attempt", pid);
            return ExecutionResult.success("Process is no longer running (PID " + pid + ")");
        }

        log.warn("[ActionExecute] Java ProcessHandle failed for PID {}: {}. Falling back to: {}",
                pid, javaResult.message(), originalCommand);
        // The Java failure message is passed on so it can prefix the final error text.
        return executeTaskkillShell(pid, originalCommand, javaResult.message());
    }

    private ExecutionResult executeTaskkillShell(long pid, String originalCommand) {
        return executeTaskkillShell(pid, originalCommand, null);
    }

    private ExecutionResult executeTaskkillShell(long pid, String originalCommand, String priorFailure) {
        // The process may have ended since the last check, and taskkill on a missing PID would
        // otherwise report a failure.
        if (ProcessGoneChecker.isGone(pid)) {
            log.info("[ActionExecute] PID {} already gone before taskkill", pid);
            return ExecutionResult.success("Process is no longer running (PID " + pid + ")");
        }

        // The original command is run unchanged; it has already matched the taskkill pattern.
        WindowsCommandExecutor.CommandResult shellResult = commandExecutor.execute(originalCommand, 60L);
        if (shellResult.success()) {
            return ExecutionResult.success("Process terminated via taskkill (PID " + pid + ").\n"
                    + shellResult.joinedOutput());
        }

        // A taskkill that failed only because the process was missing counts as success.
        if (isProcessAlreadyTerminated(shellResult)) {
            log.info("[ActionExecute] PID {} already gone according to taskkill output", pid);
            return ExecutionResult.success("Process already terminated (PID " + pid + ")");
        }

        // Detail precedence: errorMessage, then output, then the exit code. With empty output and
        // exit code 1, the text becomes "taskkill exit code 1".
        String shellDetail = shellResult.errorMessage() != null
                ? shellResult.errorMessage()
                : shellResult.joinedOutput();
        if (shellDetail == null || shellDetail.isBlank()) {
            shellDetail = "taskkill exit code " + shellResult.exitCode();
        }

        // Termination can finish after taskkill returns, so a nonzero exit is still followed by
        // polling.
        if (waitUntilProcessGone(pid)) {
            log.info("[ActionExecute] PID {} is gone after taskkill (confirmed by polling)", pid);
            return ExecutionResult.success("Process is no longer running (PID " + pid + ")");
        }

        // Read once more so the failure response can tell the client whether the process vanished
        // in the meantime.
        boolean processGone = ProcessGoneChecker.isGone(pid);

        log.error("[ActionExecute] taskkill failed for PID {} (exit {}). Reason: {}. processGone={}",
                pid, shellResult.exitCode(), shellDetail, processGone);

        // With a prior Java failure, the message reads "Could not terminate PID 42. " + Java
        // message + " taskkill failed: " + detail. Without one, only the taskkill part follows.
        String prefix = priorFailure != null && !priorFailure.isBlank()
                ? priorFailure + " "
                : "";
        return ExecutionResult.failure(
                "Could not terminate PID " + pid + ". " + prefix + "taskkill failed: " + shellDetail.trim(),
                processGone);
    }

    private boolean waitUntilProcessGone(long pid) {
        return ProcessGoneChecker.waitUntilGone(pid, PROCESS_GONE_POLL_MS, PROCESS_GONE_INTERVAL_MS);
    }

    // Recognizes localized (English, German, Russian) taskkill messages for a missing process
    private boolean isProcessAlreadyTerminated(WindowsCommandExecutor.CommandResult shellResult) {
        // Output and error text are joined and lowercased with Locale.ROOT, which folds Cyrillic
        // as well, so each phrase matches whatever its case.
        String combined = (shellResult.joinedOutput() + " "
                + (shellResult.errorMessage() != null ? shellResult.errorMessage() : ""))
                .toLowerCase(Locale.ROOT);
        return combined.contains("not found")
                || combined.contains("nicht gefunden")
                || combined.contains("wurde nicht gefunden")
                || combined.contains("kein laufender")
                || combined.contains("не найден")
                || combined.contains("не найдена")
                || combined.contains("no tasks")
                || combined.contains("no instance")
                || combined.contains("there is no running instance")
                || combined.contains("could not be found")
                || combined.contains("уже завершен")
                || combined.contains("already terminated");
    }

    private ExecutionResult executeShellCommand(String trimmed) {
        log.info("User-confirmed shell execution: {}", trimmed);
        // This is reached only for docker stop or Ollama unload lines; the limit passed is the
        // same as for taskkill.
        WindowsCommandExecutor.CommandResult result = commandExecutor.execute(trimmed, 60L);

        if (result.success()) {
            return ExecutionResult.success(result.joinedOutput());
        }

        // Failure text precedence: errorMessage, then non-blank output, then the literal "Command
        // failed".
        String message = result.errorMessage() != null
                ? result.errorMessage()
                : result.joinedOutput().isBlank() ? "Command failed" : result.joinedOutput();
        log.warn("[ActionExecute] Shell command failed (exit {}): {}", result.exitCode(), message);
        return ExecutionResult.failure(message);
    }

    /**
     * Outcome passed to the controller. output is filled only on success, and processGone can be
     * true only through the taskkill failure path.
     */
    public record ExecutionResult(boolean success, String message, String output, boolean processGone) {

        public static ExecutionResult success(String output) {
            return new ExecutionResult(true, "Action completed", output, false);
        }

        public static ExecutionResult failure(String message) {
            return failure(message, false);
        }

        public static ExecutionResult failure(String message, boolean processGone) {
            return new ExecutionResult(false, message, null, processGone);
        }
    }
}
