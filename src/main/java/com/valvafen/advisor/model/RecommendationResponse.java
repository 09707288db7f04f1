/*
 * One recommendation as sent to clients; its severity travels in type as text.
 */
package com.valvafen.advisor.model;

public record RecommendationResponse(
        String id,
        String type,
        String category,
        String title,
        String description,
        String actionCommand) {
}
