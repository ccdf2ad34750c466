/*
 * Records the outcome of a checkout step for one repository in a trace.json file inside its
 * directory. Along with the outcome, it stores the branch and whether uncommitted changes were
 * present, and carries forward the sync, build, run and apply stages of an earlier apply trace.
 * start makes a Sample; apply, branch and uncommittedChanges fill it in any order; record writes
 * it once the outcome is known. The static read loads a stored trace or, when none exists, returns
 * one holding only a checkout stage, org and repository.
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

public class CheckoutTrace extends CommandTrace {
    @Getter
    SyncTrace.SyncStage sync;

    @Getter
    BuildTrace.BuildStage build;

    @Getter
    RunTrace.RunStage run;

    @Getter
    ApplyTrace.ApplyStage apply;

    @Getter
    CheckoutStage checkout;

    @Getter
    String org;

    @Getter
    RepositoryId repository;

    /**
     * Without trace.json the earlier stage fields stay null. A null from fromJson on an existing
     * file raises NullPointerException.
     */
    public static CheckoutTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path checkoutDir) {
        if (!checkoutDir.resolve("trace.json").toFile().exists()) {
            CheckoutTrace checkoutTrace = new CheckoutTrace();
            checkoutTrace.checkout = new CheckoutStage();
            checkoutTrace.org = org;
            checkoutTrace.repository = repositorySpec.getId();
            return checkoutTrace;
        }

        return Objects.requireNonNull(CommandTrace.fromJson(checkoutDir.resolve("trace.json"), CheckoutTrace.class));
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path checkoutDir;
        @Nullable
        ApplyTrace apply;
        CheckoutStage checkout = new CheckoutStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Reads the apply trace only once; later calls keep the first. Returns this for chaining.
         */
        public Sample apply(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path applyDir) {
            if (apply == null) {
                apply = ApplyTrace.read(org, repositorySpec, applyDir);
            }
            return this;
        }

        /**
         * Writes straight into the sample's CheckoutStage, so values set before record appear in
         * the written trace. An unset branch stays null and uncommittedChanges stays false.
         */
        public Sample branch(String branch) {
            checkout.branch = branch;
            return this;
        }

        public Sample uncommittedChanges(boolean uncommittedChanges) {
            checkout.uncommittedChanges = uncommittedChanges;
            return this;
        }

        /**
         * Writes a new trace over checkoutDir's trace.json, reusing the same CheckoutStage. The
         * stage's start time is when this sample was created.
         */
        public void record(Outcome outcome) {
            CheckoutTrace trace = new CheckoutTrace();
            if (apply != null) {
                trace.sync = apply.getSync();
                trace.build = apply.getBuild();
                trace.run = apply.getRun();
                trace.apply = apply.getApply();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
                trace.apply = new ApplyTrace.ApplyStage();
            }
            trace.org = organization;
            trace.repository = repository;
            trace.checkout = checkout;
            trace.checkout.outcome = outcome;
            trace.checkout.startTime = startTime;
            trace.checkout.endTime = ZonedDateTime.now();
            // For example, a checkoutDir named c7 gives the id c7, and the log is git-checkout.log
            // inside it.
            trace.checkout.id = checkoutDir.getFileName().toString();
            trace.checkout.log = checkoutDir.resolve("git-checkout.log");
            trace.toJson(checkoutDir.resolve("trace.json"));
        }
    }

    @Getter
    public static class CheckoutStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
        String branch;
        boolean uncommittedChanges;
    }

    /**
     * Takes only the organization and repository ids. The sample's start time is set at this call,
     * through the field initializer.
     */
    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path checkoutDir) {
        return new Sample(org.getId(), repositorySpec.getId(), checkoutDir);
    }
}
