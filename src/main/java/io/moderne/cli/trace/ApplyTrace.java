/*
 * Records the outcome of an apply step for one repository in a trace.json file inside the step's
 * directory. The file also carries forward the sync, build and run stages of an earlier run trace.
 * start creates a Sample when the step begins, run can link the run trace, and record writes the
 * result once the outcome is known. Sample.read rebuilds a Sample from a stored trace.json by
 * wrapping its stages in a new RunTrace. The static read loads the trace, or returns a new one
 * holding only an apply stage, org and repository when no file exists.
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

public class ApplyTrace extends CommandTrace {
    @Getter
    SyncTrace.SyncStage sync;

    @Getter
    BuildTrace.BuildStage build;

    @Getter
    RunTrace.RunStage run;

    @Getter
    ApplyStage apply;

    @Getter
    String org;

    @Getter
    RepositoryId repository;

    /**
     * Without trace.json the sync, build and run fields stay null. With the file present, a null
     * from fromJson raises NullPointerException through requireNonNull.
     */
    public static ApplyTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path applyDir) {
        if (!applyDir.resolve("trace.json").toFile().exists()) {
            ApplyTrace applyTrace = new ApplyTrace();
            applyTrace.apply = new ApplyStage();
            applyTrace.org = org;
            applyTrace.repository = repositorySpec.getId();
            return applyTrace;
        }

        return Objects.requireNonNull(CommandTrace.fromJson(applyDir.resolve("trace.json"), ApplyTrace.class));
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path applyDir;
        @Nullable
        RunTrace run;
        ApplyStage apply = new ApplyStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Reads the run trace only on the first call and ignores later ones; returns this for
         * chaining.
         */
        public Sample run(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path runDir) {
            if (run == null) {
                run = RunTrace.read(org, repositorySpec, runDir);
            }
            return this;
        }

        /**
         * Each call writes a new trace over applyDir's trace.json, reusing this sample's
         * ApplyStage. Its start time is therefore when the sample was made, not when record runs.
         */
        public void record(Outcome outcome) {
            ApplyTrace trace = new ApplyTrace();
            if (run != null) {
                trace.sync = run.getSyncStage();
                trace.build = run.getBuildStage();
                trace.run = run.getRunStage();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
            }
            trace.org = organization;
            trace.repository = repository;
            trace.apply = apply;
            trace.apply.outcome = outcome;
            trace.apply.startTime = startTime;
            trace.apply.endTime = ZonedDateTime.now();
            // For example, an applyDir named r42 gives the id r42, and the log path is
            // git-apply.log inside that directory.
            trace.apply.id = applyDir.getFileName().toString();
            trace.apply.log = applyDir.resolve("git-apply.log");
            trace.toJson(applyDir.resolve("trace.json"));
        }

        /**
         * Fails with IllegalStateException if fromJson yields null. The stored run, build and sync
         * stages are wrapped in a RunTrace so a later record copies them back, while the apply
         * stage starts fresh.
         */
        public static Sample read(Path applyDir) {
            ApplyTrace applyTrace = CommandTrace.fromJson(applyDir.resolve("trace.json"), ApplyTrace.class);
            if (applyTrace == null) {
                throw new IllegalStateException("Expected an apply trace to have been initiated at " + applyDir.resolve("trace.json"));
            }
            Sample sample = new Sample(applyTrace.getOrg(), applyTrace.getRepository(), applyDir);
            sample.run = new RunTrace(applyTrace.run, applyTrace.build, applyTrace.sync, applyTrace.getOrg(), applyTrace.getRepository());
            return sample;
        }
    }

    @Getter
    public static class ApplyStage implements CommandTrace.Stage {
        private Outcome outcome;
        private ZonedDateTime startTime;
        private ZonedDateTime endTime;
        private Path log;
        private String id;
    }

    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path applyDir) {
        return new Sample(org.getId(), repositorySpec.getId(), applyDir);
    }
}
