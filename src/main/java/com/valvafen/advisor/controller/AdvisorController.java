/*
 * REST endpoints under /api/advisor report machine status, return localized recommendations, run
 * one recommended action command and tell whether processes are alive. Status gathers Docker
 * containers and raw Ollama model JSON from SystemAnalyzerService and parses that JSON once here.
 * The analyze endpoints resolve a locale from the lang parameter or the Accept-Language header and
 * delegate to RecommendationService. Execute hands the command to ActionExecutionService and maps
 * its result onto the response record. The alive endpoints ask ProcessGoneChecker about each PID.
 */
package com.valvafen.advisor.controller;

import com.valvafen.advisor.model.ActionExecutionResponse;
import com.valvafen.advisor.model.AdvisorStatusResponse;
import com.valvafen.advisor.model.RecommendationResponse;
import com.valvafen.advisor.service.ActionExecutionService;
import com.valvafen.advisor.service.ProcessGoneChecker;
import com.valvafen.advisor.service.RecommendationService;
import com.valvafen.advisor.service.SystemAnalyzerService;
import com.valvafen.advisor.support.AdvisorLocale;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/advisor")
public class AdvisorController {

    private final RecommendationService recommendationService;
    private final ActionExecutionService actionExecutionService;
    private final SystemAnalyzerService systemAnalyzerService;
    private final ObjectMapper objectMapper;

    public AdvisorController(RecommendationService recommendationService,
                             ActionExecutionService actionExecutionService,
                             SystemAnalyzerService systemAnalyzerService,
                             ObjectMapper objectMapper) {
        this.recommendationService = recommendationService;
        this.actionExecutionService = actionExecutionService;
        this.systemAnalyzerService = systemAnalyzerService;
        this.objectMapper = objectMapper;
    }

    @GetMapping("/status")
    public AdvisorStatusResponse status() {
        var docker = systemAnalyzerService.getRunningDockerContainers();
        var ollamaRaw = systemAnalyzerService.getOllamaModels();
        var ollamaModelNames = systemAnalyzerService.extractOllamaModelNames(ollamaRaw);
        var ollamaNode = parseOllamaJson(ollamaRaw);

        // Ollama counts as reachable only when its reply parsed and has no top-level error field.
        // Unparseable text becomes an error node in parseOllamaJson, so it also reads as
        // unreachable.
        boolean ollamaReachable = ollamaNode != null
                && !ollamaNode.has("error");
        // Docker reachability is queried on its own rather than inferred from the container list,
        // so an empty list alone does not mean unreachable.
        boolean dockerReachable = systemAnalyzerService.isDockerReachable();

        return new AdvisorStatusResponse(
                Instant.now(),
                systemAnalyzerService.determineCurrentProfile(),
                docker,
                docker.size(),
                ollamaNode,
                ollamaModelNames,
                dockerReachable,
                ollamaReachable);
    }

    @GetMapping("/analyze")
    public List<RecommendationResponse> analyze(
            @RequestParam(value = "lang", required = false) String lang,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        var locale = AdvisorLocale.resolve(lang, acceptLanguage);
        return recommendationService.analyze(locale);
    }

    /**
     * Alias of /analyze, with the same locale resolution and the same result.
     */
    @GetMapping("/recommendations")
    public List<RecommendationResponse> recommendations(
            @RequestParam(value = "lang", required = false) String lang,
            @RequestHeader(value = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage) {
        return analyze(lang, acceptLanguage);
    }

    @PostMapping("/execute")
    public ResponseEntity<ActionExecutionResponse> execute(@Valid @RequestBody ExecuteActionRequest request) {
        var result = actionExecutionService.execute(request.actionCommand());
        // The answer is always HTTP 200; the outcome is in the body's success flag. processGone
        // tells the client the target process no longer exists even though the action failed.
        var body = result.success()
                ? ActionExecutionResponse.ok(result.output())
                : ActionExecutionResponse.fail(result.message(), result.processGone());
        return ResponseEntity.ok(body);
    }

    @GetMapping("/process/{pid}/alive")
    public ProcessAliveResponse processAlive(@PathVariable long pid) {
        // Zero and negative PIDs are answered as not alive without any process lookup.
        if (pid <= 0) {
            return new ProcessAliveResponse(pid, false);
        }
        return new ProcessAliveResponse(pid, ProcessGoneChecker.isAlive(pid));
    }

    @PostMapping("/process/alive")
    public ProcessAliveBatchResponse processAliveBatch(@RequestBody ProcessAliveBatchRequest request) {
        // Keys are PIDs as strings, because JSON object keys are strings, and LinkedHashMap keeps
        // the request order. Null, zero and negative entries are dropped, and duplicates collapse
        // into one key. For example, {"pids":[42,null,-1,42]} yields {"alive":{"42":…}} with a
        // single entry, and a missing list yields an empty map.
        var alive = new LinkedHashMap<String, Boolean>();
        if (request.pids() != null) {
            for (Long pid : request.pids()) {
                if (pid != null && pid > 0) {
                    alive.put(String.valueOf(pid), ProcessGoneChecker.isAlive(pid));
                }
            }
        }
        return new ProcessAliveBatchResponse(alive);
    }

    public record ProcessAliveBatchRequest(@JsonProperty("pids") List<Long> pids) {
    }

    public record ProcessAliveBatchResponse(@JsonProperty("alive") Map<String, Boolean> alive) {
    }

    public record ProcessAliveResponse(
            @JsonProperty("pid") long pid,
            @JsonProperty("alive") boolean alive) {
    }

    public record ExecuteActionRequest(@NotBlank String actionCommand) {
    }

    /**
     * Any parse failure is turned into an object {"error":"Invalid Ollama JSON: …"} instead of
     * being thrown, so /status still answers and reports Ollama as unreachable.
     */
    private JsonNode parseOllamaJson(String rawJson) {
        try {
            return objectMapper.readTree(rawJson);
        } catch (Exception ex) {
            return objectMapper.createObjectNode().put("error", "Invalid Ollama JSON: " + ex.getMessage());
        }
    }
}
