/*
 * Holds an immutable trace of one tool call: the stage data, serialized under the JSON key mcp,
 * plus an optional org and the repository.
 */
package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.organizations.RepositoryId;

import java.time.ZonedDateTime;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@EqualsAndHashCode(callSuper = false)
public class McpTrace extends CommandTrace {

    @JsonProperty("mcp")
    McpToolCallStage mcpStage;

    @Nullable
    String org;

    RepositoryId repository;

    @Value
    public static class McpToolCallStage implements Stage {
        @Nullable Outcome outcome;
        @Nullable ZonedDateTime startTime;
        @Nullable ZonedDateTime endTime;
        @Nullable String sessionId;
        @Nullable String toolName;
        @Nullable String recipeId;
        /**
         * The counts and byte size are primitives, so they are 0 rather than null when unset.
         */
        long matchCount;
        long changeCount;
        @Nullable String runId;
        long resultBytes;
        @Nullable String arguments;
    }
}
