/*
 * Snapshot returned by /status: when it was taken, the detected profile, the running Docker
 * containers with their count, the parsed Ollama reply or an error node, its model names, and two
 * reachability flags.
 */
package com.valvafen.advisor.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;

public record AdvisorStatusResponse(
        Instant timestamp,
        SystemProfile currentProfile,
        List<String> dockerContainers,
        int dockerContainerCount,
        JsonNode ollama,
        List<String> ollamaModelNames,
        boolean dockerReachable,
        boolean ollamaReachable) {
}
