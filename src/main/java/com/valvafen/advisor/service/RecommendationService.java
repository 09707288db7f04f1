/*
 * Turns a snapshot of the host into a list of RecommendationResponse entries. Each entry carries a
 * random id, a severity, a category, a localized title and description, and a shell command the
 * user can run. analyze first asks SystemAnalyzerService for the profile. It then fetches running
 * containers, loaded Ollama models and orphaned runtime processes, and passes each item to the
 * builder for its category. The profile decides the severity and the message keys; the locale only
 * selects message text.
 */
package com.valvafen.advisor.service;

import com.valvafen.advisor.config.ValvaFenProperties;
import com.valvafen.advisor.model.RecommendationResponse;
import com.valvafen.advisor.model.SystemProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Builds actionable recommendations from live system state and i18n catalogue.
 */
@Service
public class RecommendationService {

    private static final Logger log = LoggerFactory.getLogger(RecommendationService.class);

    private static final String TYPE_CRITICAL = "CRITICAL";
    private static final String TYPE_IMPORTANT = "IMPORTANT";
    private static final String TYPE_INFO = "INFO";

    private static final String CATEGORY_DOCKER = "DOCKER";
    private static final String CATEGORY_OLLAMA = "OLLAMA";
    private static final String CATEGORY_PROCESS = "PROCESS";

    private final SystemAnalyzerService systemAnalyzerService;
    private final ValvaFenProperties properties;
    private final MessageSource messageSource;

    public RecommendationService(
            SystemAnalyzerService systemAnalyzerService,
            ValvaFenProperties properties,
            MessageSource messageSource) {
        this.systemAnalyzerService = systemAnalyzerService;
        this.properties = properties;
        this.messageSource = messageSource;
    }

    /**
     * Fixes the locale to German ("de"); callers that need another language pass a Locale to the
     * overload below.
     */
    public List<RecommendationResponse> analyze() {
        return analyze(Locale.forLanguageTag("de"));
    }

    public List<RecommendationResponse> analyze(Locale locale) {
        // determineCurrentProfile runs its own Docker, Ollama and tasklist queries. The lists
        // below come from separate calls made after it, so they are a newer snapshot than the one
        // the profile was based on.
        SystemProfile profile = systemAnalyzerService.determineCurrentProfile();
        log.info("[RecommendationService] Generating recommendations (profile={})", profile);

        List<String> dockerContainers = systemAnalyzerService.getRunningDockerContainers();
        String ollamaJson = systemAnalyzerService.getOllamaModels();
        // The error JSON that getOllamaModels returns on failure has an empty "models" array, so
        // an unreachable Ollama adds no entries here.
        List<String> ollamaModelNames = systemAnalyzerService.extractOllamaModelNames(ollamaJson);
        List<String> orphanedProcesses = systemAnalyzerService.getOrphanedProcesses();

        List<RecommendationResponse> recommendations = new ArrayList<>();

        for (String containerLine : dockerContainers) {
            String containerName = parseContainerName(containerLine);
            // A blank name comes from a null or blank line, or from one starting with "|". Such
            // lines yield no recommendation.
            if (containerName.isBlank()) {
                continue;
            }
            recommendations.add(buildDockerRecommendation(containerName, profile, locale));
        }

        for (String modelName : ollamaModelNames) {
            if (modelName.isBlank()) {
                continue;
            }
            recommendations.add(buildOllamaRecommendation(modelName, profile, locale));
        }

        // Queried once, before the loop, because each call spawns a tasklist process. While an IDE
        // is open, headless node processes are left out, but other runtimes are still reported.
        boolean ideOpen = systemAnalyzerService.isIdeEnvironmentRunning();
        for (String orphanLine : orphanedProcesses) {
            OrphanProcessInfo orphan = parseOrphanedProcessLine(orphanLine);
            if (orphan == null) {
                continue;
            }
            if (ideOpen && isNodeProcess(orphan.processName())) {
                log.debug("[RecommendationService] Skipping headless node PID {} while IDE is running",
                        orphan.pid());
                continue;
            }
            recommendations.add(buildProcessRecommendation(orphan, locale));
        }

        log.info("[RecommendationService] Produced {} recommendation(s)", recommendations.size());
        return recommendations;
    }

    /**
     * This switch covers every SystemProfile constant and has no default, so a new constant must
     * be mapped here before the code compiles. Docker entries are CRITICAL for GAMER, IMPORTANT
     * for IDLE and INFO for DEVELOPER.
     */
    String resolveDockerSeverity(SystemProfile profile) {
        return switch (profile) {
            case GAMER -> TYPE_CRITICAL;
            case DEVELOPER -> TYPE_INFO;
            case IDLE -> TYPE_IMPORTANT;
        };
    }

    /**
     * Ollama entries are at least IMPORTANT in every profile; only DEVELOPER lowers them from
     * CRITICAL.
     */
    String resolveOllamaSeverity(SystemProfile profile) {
        return switch (profile) {
            case GAMER -> TYPE_CRITICAL;
            case DEVELOPER -> TYPE_IMPORTANT;
            case IDLE -> TYPE_CRITICAL;
        };
    }

    private RecommendationResponse buildDockerRecommendation(
            String containerName,
            SystemProfile profile,
            Locale locale) {

        String type = resolveDockerSeverity(profile);
        // Only DEVELOPER has its own description; GAMER and IDLE share the default key. Both keys
        // and "docker.title" receive the container name as {0}. With Spring's default settings, a
        // key missing from the catalogue makes getMessage throw, which ends the whole analyze
        // call.
        String descriptionKey = profile == SystemProfile.DEVELOPER
                ? "docker.description.developer"
                : "docker.description.default";
        String description = messageSource.getMessage(descriptionKey, new Object[] { containerName }, locale);
        String title = messageSource.getMessage("docker.title", new Object[] { containerName }, locale);

        return new RecommendationResponse(
                UUID.randomUUID().toString(),
                type,
                CATEGORY_DOCKER,
                title,
                description,
                "docker stop " + containerName);
    }

    private RecommendationResponse buildOllamaRecommendation(
            String modelName,
            SystemProfile profile,
            Locale locale) {

        // Removes a single trailing slash so the appended "/api/generate" path does not produce
        // "//api".
        String baseUrl = properties.getOllama().getBaseUrl().replaceAll("/$", "");
        // Builds a curl POST with keep_alive 0, which asks Ollama to unload the model. The JSON
        // body sits inside a double-quoted -d argument, so its quotes are written as \".
        // Locale.ROOT keeps the formatting independent of the user's locale.
        String unloadCommand = String.format(
                Locale.ROOT,
                "curl -s -X POST %s/api/generate -H \"Content-Type: application/json\" "
                        + "-d \"{\\\"model\\\":\\\"%s\\\",\\\"keep_alive\\\":0}\"",
                baseUrl,
                escapeJsonString(modelName));

        String type = resolveOllamaSeverity(profile);
        String descriptionKey = profile == SystemProfile.GAMER
                ? "ollama.description.gamer"
                : "ollama.description.default";
        String description = messageSource.getMessage(descriptionKey, new Object[] { modelName }, locale);
        String title = messageSource.getMessage("ollama.title", new Object[] { modelName }, locale);

        return new RecommendationResponse(
                UUID.randomUUID().toString(),
                type,
                CATEGORY_OLLAMA,
                title,
                description,
                unloadCommand);
    }

    private RecommendationResponse buildProcessRecommendation(
            OrphanProcessInfo orphan,
            Locale locale) {

        // node orphans are raised to CRITICAL; every other runtime name is IMPORTANT.
        String type = isNodeProcess(orphan.processName()) ? TYPE_CRITICAL : TYPE_IMPORTANT;
        String title = messageSource.getMessage(
                "process.title",
                new Object[] { orphan.processName(), orphan.pid() },
                locale);
        String description = messageSource.getMessage("process.description", null, locale);

        return new RecommendationResponse(
                UUID.randomUUID().toString(),
                type,
                CATEGORY_PROCESS,
                title,
                description,
                String.format(Locale.ROOT, "taskkill /F /T /PID %d", orphan.pid()));
    }

    private boolean isNodeProcess(String processName) {
        // This is an exact, case-insensitive match: "NODE" qualifies, but "node.exe" and "nodemon"
        // do not.
        return processName != null && processName.equalsIgnoreCase("node");
    }

    /**
     * Parses the "name|pid" strings from getOrphanedProcesses; for example, "node|4312" gives
     * ("node", 4312). It returns null, which analyze skips, for blank input, a missing "|", a
     * blank name, or a pid that is non-numeric or not positive. With limit 2, any later "|" stays
     * in the pid part and makes parseInt fail.
     */
    OrphanProcessInfo parseOrphanedProcessLine(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        String[] parts = line.split("\\|", 2);
        if (parts.length < 2) {
            return null;
        }
        String processName = parts[0].trim();
        try {
            int pid = Integer.parseInt(parts[1].trim());
            if (processName.isBlank() || pid <= 0) {
                return null;
            }
            return new OrphanProcessInfo(processName, pid);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    record OrphanProcessInfo(String processName, int pid) {
    }

    /**
     * Reads the "name | status | id" lines built by getRunningDockerContainers: "web | Up 5
     * minutes | abc123" yields "web". Null or blank input gives "".
     */
    String parseContainerName(String containerLine) {
        if (containerLine == null || containerLine.isBlank()) {
            return "";
        }
        String[] parts = containerLine.split("\\|", 3);
        if (parts.length > 0) {
            return parts[0].trim();
        }
        return containerLine.trim();
    }

    /**
     * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
     * before each quote would itself be doubled. Example: a"b becomes a\"b.
     */
    private String escapeJsonString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
