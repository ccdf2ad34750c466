package io.moderne.cli.trace;

import java.time.ZonedDateTime;

import lombok.Getter;

public class BuildTrace extends CommandTrace {
    /**
     * Written when no build was carried forward; every field is null.
     */
    public static final BuildStage EMPTY_BUILD_STAGE = new BuildStage();

    @Getter
    public static class BuildStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
    }
}
