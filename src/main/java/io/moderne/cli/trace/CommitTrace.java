/*
 * Captures the commit step of a repository pipeline together with the sync, build, run, apply and
 * add stages before it, stored as trace.json in a commit directory. start returns a Sample that
 * timestamps the commit; callers may attach an add or apply trace and a branch, then call record,
 * which builds a CommitTrace and writes it out. Sample.read reloads a written trace into a Sample
 * whose earlier stages sit in an AddTrace, so a later record keeps them.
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

@Getter
public class CommitTrace extends CommandTrace {

    SyncTrace.SyncStage sync;
    BuildTrace.BuildStage build;
    RunTrace.RunStage run;
    ApplyTrace.ApplyStage apply;
    AddTrace.AddStage add;
    CommitStage commit;
    String org;

    RepositoryId repository;

    /**
     * With no trace.json, only the commit stage, org and repository are filled and the other stage
     * fields stay null. If the file exists but fromJson returns null, requireNonNull throws a
     * NullPointerException.
     */
    public static CommitTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path commitDir) {
        if (!commitDir.resolve("trace.json").toFile().exists()) {
            CommitTrace commitTrace = new CommitTrace();
            commitTrace.commit = new CommitStage();
            commitTrace.org = org;
            commitTrace.repository = repositorySpec.getId();
            return commitTrace;
        } else {
            return Objects.requireNonNull(fromJson(commitDir.resolve("trace.json"), CommitTrace.class));
        }
    }

    /**
     * The commit start time is the moment this Sample is built, taken from its field initializer.
     */
    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path commitDir) {
        return new Sample(org.getId(), repositorySpec.getId(), commitDir);
    }

    @Getter
    public static class CommitStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
        String branch;
    }


    @RequiredArgsConstructor
    public static class Sample {
        final String organization;

        final RepositoryId repository;

        final Path commitDir;

        @Nullable AddTrace add;

        @Nullable ApplyTrace apply;

        CommitStage commit = new CommitStage();

        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Only the first call reads from disk; later calls keep the trace already attached and
         * ignore their arguments.
         */
        public Sample add(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path addDir) {
            if (add == null) {
                add = AddTrace.read(org, repositorySpec, addDir);
            }
            return this;
        }

        public Sample apply(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path applyDir) {
            if (apply == null) {
                apply = ApplyTrace.read(org, repositorySpec, applyDir);
            }
            return this;
        }

        /**
         * An attached add trace wins over an apply trace. With only apply, the add stage is a
         * fresh empty one; with neither, every earlier stage is empty.
         */
        public void record(Outcome outcome) {
            CommitTrace trace = new CommitTrace();
            if (add != null) {
                trace.sync = add.getSync();
                trace.build = add.getBuild();
                trace.run = add.getRun();
                trace.apply = add.getApply();
                trace.add = add.getAdd();
            } else if (apply != null) {
                trace.sync = apply.getSync();
                trace.build = apply.getBuild();
                trace.run = apply.getRun();
                trace.apply = apply.getApply();
                trace.add = new AddTrace.AddStage();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
                trace.apply = new ApplyTrace.ApplyStage();
                trace.add = new AddTrace.AddStage();
            }
            trace.org = organization;
            trace.repository = repository;
            // The trace shares this Sample's CommitStage object, so a branch set earlier is
            // written and the Sample's stage is changed too.
            trace.commit = commit;
            trace.commit.outcome = outcome;
            trace.commit.startTime = startTime;
            trace.commit.endTime = ZonedDateTime.now();
            // The commit id is the directory's last path element: a commitDir of commits/abc gives
            // the id abc.
            trace.commit.id = commitDir.getFileName().toString();
            trace.commit.log = commitDir.resolve("git-commit.log");

            trace.toJson(commitDir.resolve("trace.json"));
        }

        /**
         * Earlier stages are copied into a new AddTrace so that record takes its add branch. The
         * stored commit stage, branch included, is kept, but startTime is reset to the time of
         * this call.
         */
        public static Sample read(Path commitDir) {
            CommitTrace commitTrace = fromJson(commitDir.resolve("trace.json"), CommitTrace.class);
            if (commitTrace == null) {
                throw new IllegalStateException("Expected a commit trace to have been initiated at " + commitDir.resolve("trace.json"));
            }
            Sample sample = new Sample(commitTrace.getOrg(), commitTrace.getRepository(), commitDir);
            sample.add = new AddTrace();
            sample.add.sync = commitTrace.sync;
            sample.add.build = commitTrace.build;
            sample.add.run = commitTrace.run;
            sample.add.apply = commitTrace.apply;
            sample.add.add = commitTrace.add;
            sample.commit = commitTrace.commit;
            return sample;
        }

        public Sample branch(String branch) {
            commit.branch = branch;
            return this;
        }
    }
}
