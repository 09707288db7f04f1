/*
 * Gathers host state by running Windows commands through cmd.exe (docker ps, docker info, tasklist
 * and a PowerShell Get-Process query) and by sending a GET to the configured Ollama endpoint. Each
 * command probe reads the child's output to the end before waiting on it. Every probe catches its
 * own exceptions and returns an empty list, false or error JSON instead of throwing. Ollama
 * failures become JSON with an empty "models" array and an "error" field; extractOllamaModelNames
 * reads that as no models, and isOllamaReachable reads it as unreachable. Containers leave as
 * "name | status | id" lines and orphans as "name|pid", the forms RecommendationService parses.
 */
package com.valvafen.advisor.service;

import com.valvafen.advisor.config.ValvaFenProperties;
import com.valvafen.advisor.model.SystemProfile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Collects raw intelligence (Docker / Ollama / Windows processes) from the local host.
 */
@Service
public class SystemAnalyzerService {

    private static final Logger log = LoggerFactory.getLogger(SystemAnalyzerService.class);

    /**
     * Decodes docker and tasklist output. The PowerShell scan switches its own output to UTF-8 and
     * is read with that charset instead.
     */
    private static final Charset WINDOWS_CONSOLE = Charset.forName("CP866");
    /**
     * Prints one line per container as name||status||id; the double bar is what FIELD_DELIMITER
     * splits on.
     */
    private static final String DOCKER_PS_COMMAND =
            "docker ps --format \"{{.Names}}||{{.Status}}||{{.ID}}\"";
    /**
     * Matches a literal "||". The bars are escaped because "|" alone means alternation in a regex.
     */
    private static final String FIELD_DELIMITER = "\\|\\|";
    private static final long DOCKER_TIMEOUT_SECONDS = 30;
    /**
     * Full-name, case-insensitive match. The same names appear in the -match filter of
     * ORPHAN_PROCESS_COMMAND, and addOrphanCandidate applies this pattern again to the parsed
     * JSON. A name present in only one of the two lists is therefore never returned.
     */
    private static final Pattern DEV_RUNTIME_PROCESS = Pattern.compile(
            "^(node|java|javaw|python|pythonw|python3)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * GAMER_PROCESS and IDE_PROCESS are matched against names from listRunningProcessNames, which
     * are lowercased and have ".exe" removed. Entries here are therefore bare executable names.
     */
    private static final Pattern GAMER_PROCESS = Pattern.compile(
            "^(steam|epicgameslauncher|eadesktop|origin|ubisoftconnect|battlenet)$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern IDE_PROCESS = Pattern.compile(
            "^(code|idea64|devenv|rider64|webstorm64|pycharm64|cursor)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Produces CSV with no header row, one quoted row per process; parseTasklistProcessName reads
     * each row.
     */
    private static final String TASKLIST_COMMAND = "tasklist /FO CSV /NH";
    private static final long ORPHAN_PROCESS_TIMEOUT_SECONDS = 45;
    /**
     * Sets the console output encoding to UTF-8 to match the reader in getOrphanedProcesses. It
     * keeps runtime processes that have no main window title and are outside session 0, the
     * session where Windows services run, and prints Id, ProcessName and MainWindowTitle as
     * compact JSON. ConvertTo-Json emits a single object for one match and an array for several,
     * so parseOrphanedProcessJson accepts both forms.
     */
    private static final String ORPHAN_PROCESS_COMMAND = String.join(" ",
            "powershell",
            "-NoProfile",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            "\"[Console]::OutputEncoding = [System.Text.Encoding]::UTF8;",
            "Get-Process | Where-Object {",
            "$_.ProcessName -match '^(node|java|javaw|python|pythonw|python3)$'",
            "-and [string]::IsNullOrWhiteSpace($_.MainWindowTitle)",
            "-and $_.SessionId -ne 0",
            "} | Select-Object Id, ProcessName, MainWindowTitle | ConvertTo-Json -Compress\"");

    private final HttpClient httpClient;
    private final ValvaFenProperties properties;
    private final ObjectMapper objectMapper;

    public SystemAnalyzerService(
            HttpClient httpClient,
            ValvaFenProperties properties,
            ObjectMapper objectMapper) {
        this.httpClient = httpClient;
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * Keeps only containers whose status passes isRunningStatus and reformats each one. For
     * example, "web||Up 5 minutes||abc123" becomes "web | Up 5 minutes | abc123". A timeout, a
     * non-zero exit or any exception yields an empty list.
     */
    public List<String> getRunningDockerContainers() {
        log.info("[SystemAnalyzer] Docker scan via: cmd.exe /c {}", DOCKER_PS_COMMAND);

        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", DOCKER_PS_COMMAND);
        // Merges stderr into stdout, so one reader drains both and error text shows up in the
        // logged raw output.
        processBuilder.redirectErrorStream(true);

        List<String> containers = new ArrayList<>();
        try {
            Process process = processBuilder.start();
            CompletableFuture<Void> deadline = WindowsCommandExecutor.endAfter(process, DOCKER_TIMEOUT_SECONDS);
            List<String> rawLines = new ArrayList<>();
            // Output is read to the end before waitFor, so the child never stalls on a full pipe.
            // The deadline ends docker after 30 seconds, which closes stdout if docker never does.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), WINDOWS_CONSOLE))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    rawLines.add(line);
                    log.debug("[SystemAnalyzer] docker stdout: {}", line);
                }
            }
            // The cancel fails once the deadline has ended docker.
            boolean timedOut = !deadline.cancel(false);

            // Bounds the wait for a child that has closed stdout but not yet exited. If this wait
            // runs out, or the deadline has already fired, all output is discarded.
            boolean finished = process.waitFor(DOCKER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished || timedOut) {
                process.destroyForcibly();
                log.warn("[SystemAnalyzer] Docker command timed out");
                return List.of();
            }

            int exitCode = process.exitValue();
            log.info("[SystemAnalyzer] Docker exit code: {}", exitCode);

            if (exitCode != 0) {
                log.warn("[SystemAnalyzer] Docker unavailable or failed. Raw output: {}", rawLines);
                return List.of();
            }

            for (String line : rawLines) {
                if (line == null || line.isBlank()) {
                    continue;
                }
                // Limit 3 keeps any further "||" inside the id part. Lines with fewer than three
                // fields, such as error text, are skipped.
                String[] parts = line.split(FIELD_DELIMITER, 3);
                if (parts.length < 3) {
                    log.debug("[SystemAnalyzer] Skipping unparsable line: {}", line);
                    continue;
                }
                String name = parts[0].trim();
                String status = parts[1].trim();
                String id = parts[2].trim();
                if (!isRunningStatus(status)) {
                    continue;
                }
                containers.add(String.format(Locale.ROOT, "%s | %s | %s", name, status, id));
            }

            log.info("[SystemAnalyzer] Found {} active Docker container(s)", containers.size());
            return containers;
        } catch (Exception ex) {
            log.error("[SystemAnalyzer] Docker scan failed", ex);
            return List.of();
        }
    }

    /**
     * Quick probe whether the Docker Engine is reachable (one of the DEVELOPER signals).
     */
    public boolean isDockerReachable() {
        String command = "docker info --format \"{{.ServerVersion}}\"";
        log.info("[SystemAnalyzer] Probing Docker daemon: docker info");

        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", command);
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            // Follows the same pattern with a 10 second deadline. The result is true only when
            // docker info exits with code 0 within 10 seconds of its output ending; any exception
            // counts as unreachable.
            CompletableFuture<Void> deadline = WindowsCommandExecutor.endAfter(process, 10);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), WINDOWS_CONSOLE))) {
                while (reader.readLine() != null) {
                    // drain stdout so the process can exit cleanly
                }
            }
            deadline.cancel(false);
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            return finished && process.exitValue() == 0;
        } catch (Exception ex) {
            log.warn("[SystemAnalyzer] Docker daemon probe failed: {}", ex.getMessage());
            return false;
        }
    }

    public String getOllamaModels() {
        ValvaFenProperties.Ollama ollama = properties.getOllama();
        // Removes one trailing slash from the base URL before psEndpoint is appended.
        String url = ollama.getBaseUrl().replaceAll("/$", "") + ollama.getPsEndpoint();
        log.info("[SystemAnalyzer] Ollama request: GET {}", url);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMillis(ollama.getReadTimeoutMs()))
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString());

            log.info("[SystemAnalyzer] Ollama HTTP status: {}", response.statusCode());

            // Only status 200 passes the body through unchanged. Any other status is wrapped with
            // its code and body, so callers still receive parseable JSON.
            if (response.statusCode() == 200) {
                return response.body();
            }

            return buildOllamaErrorJson("Ollama returned HTTP " + response.statusCode(),
                    response.body());
        } catch (Exception ex) {
            log.warn("[SystemAnalyzer] Ollama request failed: {}", ex.getMessage());
            return buildOllamaErrorJson(ex.getMessage(), null);
        }
    }

    /**
     * The check is case-insensitive. "Up 2 hours (healthy)" passes through startsWith("up"), and
     * any status containing "running" also passes; "Exited (0) 1 minute ago" does not.
     */
    private boolean isRunningStatus(String status) {
        if (status == null || status.isBlank()) {
            return false;
        }
        String lower = status.toLowerCase(Locale.ROOT);
        return lower.startsWith("up") || lower.contains("running");
    }

    /**
     * Builds {"models":[],"error":message} and adds "rawBody" when a body is present. If
     * serialization itself fails, a fixed literal of the same shape is returned.
     */
    private String buildOllamaErrorJson(String message, String rawBody) {
        try {
            ObjectNode root = objectMapper.createObjectNode();
            root.putArray("models");
            root.put("error", message);
            if (rawBody != null && !rawBody.isBlank()) {
                root.put("rawBody", rawBody);
            }
            return objectMapper.writeValueAsString(root);
        } catch (Exception ex) {
            return "{\"models\":[],\"error\":\"Ollama unavailable\"}";
        }
    }

    /**
     * Background developer runtimes with <strong>no visible window</strong>.
     * Uses JSON output read as UTF-8.
     */
    public List<String> getOrphanedProcesses() {
        log.info("[SystemAnalyzer] Orphaned process scan via PowerShell");
        log.debug("[SystemAnalyzer] Command: {}", ORPHAN_PROCESS_COMMAND);

        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", ORPHAN_PROCESS_COMMAND);
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            // Lines are joined without separators, which is enough for the single-line compact
            // JSON.
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                    log.debug("[SystemAnalyzer] powershell stdout: {}", line);
                }
            }

            // The 45 second limit counts from the moment the output ends.
            boolean finished = process.waitFor(ORPHAN_PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                log.warn("[SystemAnalyzer] Orphaned process scan timed out");
                return List.of();
            }

            int exitCode = process.exitValue();
            log.info("[SystemAnalyzer] Orphaned process scan exit code: {}", exitCode);
            if (exitCode != 0) {
                log.warn("[SystemAnalyzer] PowerShell scan failed: {}", output);
                return List.of();
            }

            // Gathered after the scan, this set holds this JVM, its parent and its descendants.
            // None of these PIDs is reported as an orphan.
            Set<Long> excludedPids = collectSelfRelatedPids();
            List<String> orphans = parseOrphanedProcessJson(output.toString().trim(), excludedPids);
            log.info("[SystemAnalyzer] Found {} orphaned process candidate(s)", orphans.size());
            return orphans;
        } catch (Exception ex) {
            log.error("[SystemAnalyzer] Orphaned process scan failed", ex);
            return List.of();
        }
    }

    /**
     * Blank input means no process matched and gives an empty list. On a parse error, the
     * candidates gathered so far are kept; there are none if readTree itself fails.
     */
    List<String> parseOrphanedProcessJson(String json, Set<Long> excludedPids) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        List<String> results = new ArrayList<>();
        try {
            JsonNode root = objectMapper.readTree(json);
            if (root.isArray()) {
                for (JsonNode node : root) {
                    addOrphanCandidate(node, excludedPids, results);
                }
            } else if (root.isObject()) {
                addOrphanCandidate(root, excludedPids, results);
            }
        } catch (Exception ex) {
            log.warn("[SystemAnalyzer] Failed to parse orphaned process JSON: {}", ex.getMessage());
        }
        return results;
    }

    private void addOrphanCandidate(JsonNode node, Set<Long> excludedPids, List<String> results) {
        // path() returns a missing node rather than null. An absent or non-numeric Id therefore
        // becomes 0 and an absent ProcessName becomes "", and the next check rejects both.
        long pid = node.path("Id").asLong(0);
        String processName = node.path("ProcessName").asText("").trim();
        if (pid <= 0 || processName.isBlank()) {
            return;
        }
        if (excludedPids.contains(pid)) {
            log.debug("[SystemAnalyzer] Skipping self-related PID {}", pid);
            return;
        }
        // Applies the runtime-name filter again, independently of the PowerShell -match. The
        // ProcessHandle lookup in isLikelySystemService runs only for entries that pass the
        // cheaper checks before it.
        if (!isDeveloperRuntimeProcess(processName)) {
            return;
        }
        if (isLikelySystemService(processName, pid)) {
            log.debug("[SystemAnalyzer] Skipping likely system service: {} ({})", processName, pid);
            return;
        }
        // Emits strings such as "node|4312", which parseOrphanedProcessLine splits back apart.
        results.add(String.format(Locale.ROOT, "%s|%d", processName, pid));
    }

    private boolean isDeveloperRuntimeProcess(String processName) {
        return DEV_RUNTIME_PROCESS.matcher(processName).matches();
    }

    /**
     * Only java and javaw are examined. A command path mentioning valvafen, \windows\, system32,
     * spring-boot or maven marks the process as not orphaned. If the path cannot be read, the
     * process stays a candidate.
     */
    private boolean isLikelySystemService(String processName, long pid) {
        String lower = processName.toLowerCase(Locale.ROOT);
        if (!lower.equals("java") && !lower.equals("javaw")) {
            return false;
        }
        try {
            ProcessHandle handle = ProcessHandle.of(pid).orElse(null);
            if (handle == null) {
                return false;
            }
            return handle.info()
                    .command()
                    .map(cmd -> {
                        String cmdLower = cmd.toLowerCase(Locale.ROOT);
                        if (cmdLower.contains("valvafen")) {
                            return true;
                        }
                        return cmdLower.contains("\\windows\\")
                                || cmdLower.contains("system32")
                                || cmdLower.contains("spring-boot")
                                || cmdLower.contains("maven");
                    })
                    .orElse(false);
        } catch (Exception ex) {
            return false;
        }
    }

    private Set<Long> collectSelfRelatedPids() {
        Set<Long> excluded = new HashSet<>();
        excluded.add(ProcessHandle.current().pid());
        ProcessHandle.current().parent().ifPresent(parent -> excluded.add(parent.pid()));
        // descendants() covers children and their children, so the whole process tree under this
        // JVM is excluded.
        ProcessHandle.current().descendants().forEach(descendant -> excluded.add(descendant.pid()));
        return excluded;
    }

    /**
     * Each signal comes from a fresh probe. The resolveProfile arguments are evaluated left to
     * right, so docker info runs after tasklist, and the Ollama check reuses the JSON already
     * fetched.
     */
    public SystemProfile determineCurrentProfile() {
        List<String> dockerContainers = getRunningDockerContainers();
        String ollamaJson = getOllamaModels();
        List<String> ollamaModels = extractOllamaModelNames(ollamaJson);
        Set<String> processNames = listRunningProcessNames();

        SystemProfile profile = resolveProfile(
                processNames,
                isDockerReachable(),
                !dockerContainers.isEmpty(),
                isOllamaReachable(ollamaJson),
                !ollamaModels.isEmpty());

        log.info("[SystemAnalyzer] Determined profile: {}", profile);
        return profile;
    }

    /**
     * Picks the profile used by {@link RecommendationService}:
     * GAMER overrides everything, then DEVELOPER if an IDE is running or any developer stack is reachable,
     * otherwise IDLE.
     */
    SystemProfile resolveProfile(
            Set<String> processNames,
            boolean dockerReachable,
            boolean hasDockerContainers,
            boolean ollamaReachable,
            boolean hasOllamaModels) {

        if (isGamerProfile(processNames)) {
            return SystemProfile.GAMER;
        }
        // Any single signal is enough. A reachable Docker daemon with no containers, or an Ollama
        // that answers with no models loaded, already gives DEVELOPER.
        if (isDeveloperProfile(processNames, dockerReachable, hasDockerContainers,
                ollamaReachable, hasOllamaModels)) {
            return SystemProfile.DEVELOPER;
        }
        return SystemProfile.IDLE;
    }

    /**
     * True when a known IDE or editor is in the process list.
     */
    public boolean isIdeEnvironmentRunning() {
        // Spawns a fresh tasklist on every call.
        return listRunningProcessNames().stream().anyMatch(name -> IDE_PROCESS.matcher(name).matches());
    }

    private boolean isGamerProfile(Set<String> processNames) {
        return processNames.stream().anyMatch(name -> GAMER_PROCESS.matcher(name).matches());
    }

    private boolean isDeveloperProfile(Set<String> processNames,
                                       boolean dockerReachable,
                                       boolean hasDockerContainers,
                                       boolean ollamaReachable,
                                       boolean hasOllamaModels) {
        boolean ideRunning = processNames.stream().anyMatch(name -> IDE_PROCESS.matcher(name).matches());
        return ideRunning || dockerReachable || hasDockerContainers
                || ollamaReachable || hasOllamaModels;
    }

    /**
     * Any parseable JSON without a top-level "error" field counts as reachable. Both the built
     * error JSON and its fixed fallback carry that field, so failed fetches read as unreachable.
     */
    private boolean isOllamaReachable(String ollamaJson) {
        if (ollamaJson == null || ollamaJson.isBlank()) {
            return false;
        }
        try {
            JsonNode root = objectMapper.readTree(ollamaJson);
            return !root.has("error");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Names are lowercased and stored in a set, so several instances of one program count once. If
     * a step fails, the names read up to that point are returned.
     */
    Set<String> listRunningProcessNames() {
        log.info("[SystemAnalyzer] Listing processes via: cmd.exe /c {}", TASKLIST_COMMAND);
        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", TASKLIST_COMMAND);
        processBuilder.redirectErrorStream(true);

        Set<String> names = new HashSet<>();
        try {
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), WINDOWS_CONSOLE))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String processName = parseTasklistProcessName(line);
                    if (!processName.isBlank()) {
                        names.add(processName.toLowerCase(Locale.ROOT));
                    }
                }
            }
            // The names come entirely from the output already read; the wait result and the exit
            // status do not change them.
            process.waitFor(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            log.warn("[SystemAnalyzer] Failed to list processes: {}", ex.getMessage());
        }
        return names;
    }

    /**
     * Takes the first quoted CSV field and drops a ".exe" suffix. For example,
     * "\"Code.exe\",\"1234\",..." gives "Code", which the caller then lowercases to "code". A line
     * without quotes falls back to its first comma-separated field, and an unterminated quote
     * gives "".
     */
    private String parseTasklistProcessName(String csvLine) {
        if (csvLine == null || csvLine.isBlank()) {
            return "";
        }
        int firstQuote = csvLine.indexOf('"');
        if (firstQuote < 0) {
            return csvLine.split(",")[0].trim();
        }
        int secondQuote = csvLine.indexOf('"', firstQuote + 1);
        if (secondQuote < 0) {
            return "";
        }
        String raw = csvLine.substring(firstQuote + 1, secondQuote).trim();
        if (raw.endsWith(".exe")) {
            raw = raw.substring(0, raw.length() - 4);
        }
        return raw;
    }

    /**
     * Prefers each entry's "name" and falls back to "model"; entries with neither are skipped.
     * Null, unparsable or error JSON, or JSON without a "models" array, gives an empty list.
     */
    public List<String> extractOllamaModelNames(String ollamaJson) {
        List<String> names = new ArrayList<>();
        try {
            JsonNode root = objectMapper.readTree(ollamaJson);
            JsonNode models = root.path("models");
            if (!models.isArray()) {
                return names;
            }
            for (JsonNode model : models) {
                String name = model.path("name").asText("");
                if (name.isBlank()) {
                    name = model.path("model").asText("");
                }
                if (!name.isBlank()) {
                    names.add(name);
                }
            }
        } catch (Exception ex) {
            log.debug("[SystemAnalyzer] Could not parse Ollama model names: {}", ex.getMessage());
        }
        return names;
    }
}
