package io.moderne.cli.trace;

import java.time.ZonedDateTime;

import lombok.Getter;

public class SyncTrace extends CommandTrace {

    /**
     * The sync stage carried forward by later commands. A new one has every field null.
     */
    @Getter
    public static class SyncStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
    }
}
