/*
 * Records the outcome of an add step for one repository in a trace.json file inside that step's
 * directory. The file also carries forward the sync, build, run and apply stages of an earlier
 * apply trace. start creates a Sample when the step begins, apply can link it to the apply trace,
 * and record writes the file once the outcome is known. Sample.read rebuilds a Sample from a
 * stored trace.json so that its earlier stages can be written again. The static read loads the
 * trace; when no file exists, it returns a new trace with only an add stage, org and repository
 * set.
 */
package io.moderne.cli.trace;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

public class AddTrace extends CommandTrace {
    @Getter
    SyncTrace.SyncStage sync;

    @Getter
    BuildTrace.BuildStage build;

    @Getter
    RunTrace.RunStage run;

    @Getter
    ApplyTrace.ApplyStage apply;

    @Getter
    AddStage add;

    @Getter
    String org;

    @Getter
    RepositoryId repository;

    /**
     * When trace.json is absent, the sync, build, run and apply fields stay null. When the file
     * exists but fromJson yields null, requireNonNull throws NullPointerException.
     */
    public static AddTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path addDir) {
        if (!addDir.resolve("trace.json").toFile().exists()) {
            AddTrace addTrace = new AddTrace();
            addTrace.add = new AddStage();
            addTrace.org = org;
            addTrace.repository = repositorySpec.getId();
            return addTrace;
        }

        return Objects.requireNonNull(CommandTrace.fromJson(addDir.resolve("trace.json"), AddTrace.class));
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path addDir;
        @Nullable
        ApplyTrace apply;
        AddStage add = new AddStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Only the first call reads the apply trace; later calls keep it. Returns this so the call
         * can be chained after start.
         */
        public Sample apply(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path applyDir) {
            if (apply == null) {
                apply = ApplyTrace.read(org, repositorySpec, applyDir);
            }
            return this;
        }

        /**
         * Builds a new trace on each call but reuses this sample's AddStage, so the stage covers
         * the time from sample creation to this call. Writing replaces the trace.json in addDir.
         */
        public void record(Outcome outcome) {
            AddTrace trace = new AddTrace();
            if (apply != null) {
                trace.sync = apply.getSync();
                trace.apply = apply.getApply();
                trace.run = apply.getRun();
                trace.build = apply.getBuild();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.apply = new ApplyTrace.ApplyStage();
                trace.run = RunTrace.EMPTY_RUN_STAGE;
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
            }
            trace.org = organization;
            trace.repository = repository;
            trace.add = add;
            trace.add.outcome = outcome;
            trace.add.startTime = startTime;
            trace.add.endTime = ZonedDateTime.now();
            // The id is the directory's last name element, so an addDir named abc1 gives the id
            // abc1.
            trace.add.id = addDir.getFileName().toString();
            trace.add.log = addDir.resolve("git-add.log");
            trace.toJson(addDir.resolve("trace.json"));
        }

        /**
         * Throws IllegalStateException when fromJson yields null. The stored add stage is not
         * restored: the new sample gets a fresh AddStage and start time. The stored upstream
         * stages go into a new ApplyTrace, so record writes them back.
         */
        public static Sample read(Path addDir) {
            AddTrace addTrace = CommandTrace.fromJson(addDir.resolve("trace.json"), AddTrace.class);
            if (addTrace == null) {
                throw new IllegalStateException("Expected an add trace to have been initiated at " + addDir.resolve("trace.json"));
            }
            Sample sample = new Sample(addTrace.getOrg(), addTrace.getRepository(), addDir);
            sample.apply = new ApplyTrace();
            sample.apply.sync = addTrace.sync;
            sample.apply.apply = addTrace.apply;
            sample.apply.build = addTrace.build;
            sample.apply.run = addTrace.run;
            return sample;
        }
    }

    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path addDir) {
        return new Sample(org.getId(), repositorySpec.getId(), addDir);
    }

    @Getter
    public static class AddStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
    }
}
