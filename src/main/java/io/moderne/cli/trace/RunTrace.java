package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@EqualsAndHashCode(callSuper = false)
public class RunTrace extends CommandTrace {
    /**
     * Written when no run was carried forward; every field is null.
     */
    public static final RunStage EMPTY_RUN_STAGE = new RunStage();

    @JsonProperty("run")
    RunStage runStage;

    @JsonProperty("build")
    BuildTrace.@Nullable BuildStage buildStage;

    @JsonProperty("sync")
    SyncTrace.@Nullable SyncStage syncStage;

    String org;

    RepositoryId repository;

    /**
     * With no trace.json, only a new run stage, org and repository are set; build and sync stay
     * null. A null parse result throws NullPointerException.
     */
    public static RunTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path runDir) {
        if (!runDir.resolve("trace.json").toFile().exists()) {
            return new RunTrace(new RunStage(), null, null, org, repositorySpec.getId());
        }

        return Objects.requireNonNull(CommandTrace.fromJson(runDir.resolve("trace.json"), RunTrace.class));
    }

    @Getter
    public static class RunStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
    }
}
