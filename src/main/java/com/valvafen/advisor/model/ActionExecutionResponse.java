/*
 * JSON body returned by the execute endpoint. NON_NULL drops null fields, so a failure carries no
 * output key, while the primitive flags are always written. ok fixes the message to "Action
 * completed", and fail leaves output null.
 */
package com.valvafen.advisor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ActionExecutionResponse(
        @JsonProperty("success") boolean success,
        @JsonProperty("message") String message,
        @JsonProperty("output") String output,
        @JsonProperty("processGone") boolean processGone) {

    public static ActionExecutionResponse ok(String output) {
        return new ActionExecutionResponse(true, "Action completed", output, false);
    }

    /**
     * Short form for failures where the target process is not known to be gone.
     */
    public static ActionExecutionResponse fail(String message) {
        return fail(message, false);
    }

    public static ActionExecutionResponse fail(String message, boolean processGone) {
        return new ActionExecutionResponse(false, message, null, processGone);
    }
}
