/*
 * Exercises the chain in which each command reads the trace.json of an earlier command's directory
 * and keeps its stages next to its own. Every test starts from the run trace written by runTrace,
 * then drives apply, add, checkout or commit through start, upstream calls and record, and reads
 * the result back. The assertions fix which stages are copied, which stay empty, how a resumed
 * sample treats the stored stage, and which errors a missing or broken file gives.
 */
package io.moderne.cli.trace;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class TraceTest {
    static final Organization<?> ORG = new Organization<>("acme");
    static final RepositoryId REPO = new RepositoryId("github.com", "acme/widgets");
    static final RepositorySpec<RepositoryDirectory.Partition> SPEC = new RepositorySpec<>(REPO);

    @TempDir
    Path work;
    /**
     * The trailing numbers differ per command because the tests expect each stage id to be the
     * last name of its directory, such as "4" for apply/4.
     */
    Path runDir, applyDir, addDir, checkoutDir, commitDir;

    /**
     * Runs before every test, so each one starts with a run trace holding run SUCCESS, sync
     * FAILURE and the empty build stage; the two different outcomes let assertions tell which
     * stage was carried.
     */
    @BeforeEach
    void runTrace() throws Exception {
        runDir = Files.createDirectories(work.resolve("run/3"));
        applyDir = Files.createDirectories(work.resolve("apply/4"));
        addDir = Files.createDirectories(work.resolve("add/5"));
        checkoutDir = Files.createDirectories(work.resolve("checkout/6"));
        commitDir = Files.createDirectories(work.resolve("commit/7"));
        RunTrace.RunStage run = new RunTrace.RunStage();
        run.outcome = Outcome.SUCCESS;
        SyncTrace.SyncStage sync = new SyncTrace.SyncStage();
        sync.outcome = Outcome.FAILURE;
        new RunTrace(run, BuildTrace.EMPTY_BUILD_STAGE, sync, "acme", REPO).toJson(runDir.resolve("trace.json"));
    }

    /**
     * Chains apply onto the run directory and records the given outcome, which writes applyDir's
     * trace.json for the later commands.
     */
    void apply(Outcome outcome) {
        ApplyTrace.start(ORG, SPEC, applyDir).run("acme", SPEC, runDir).record(outcome);
    }

    /**
     * Apply must be recorded first, because add reads applyDir's trace.json to carry the apply
     * stage and every stage before it.
     */
    void add() {
        apply(Outcome.SUCCESS);
        AddTrace.start(ORG, SPEC, addDir).apply("acme", SPEC, applyDir).record(Outcome.SUCCESS);
    }

    @Test
    void applyCarriesRunTrace() {
        apply(Outcome.FAILURE);
        // Passing "other" checks that the org already in the file is kept rather than the
        // argument, as the later assertion on "acme" expects.
        ApplyTrace trace = ApplyTrace.read("other", SPEC, applyDir);
        assertEquals(Outcome.SUCCESS, trace.getRun().getOutcome());
        assertEquals(Outcome.FAILURE, trace.getSync().getOutcome());
        assertNotNull(trace.getBuild());
        assertEquals(Outcome.FAILURE, trace.getApply().getOutcome());
        assertEquals("4", trace.getApply().getId());
        assertEquals(applyDir.resolve("git-apply.log"), trace.getApply().getLog());
        assertFalse(trace.getApply().getEndTime().isBefore(trace.getApply().getStartTime()));
        assertEquals("acme", trace.getOrg());
        assertEquals(REPO, trace.getRepository());

        // Resuming from the stored file and recording again should replace only the apply outcome,
        // leaving the carried run stage as it was.
        ApplyTrace.Sample.read(applyDir).record(Outcome.SUCCESS);
        trace = ApplyTrace.read("acme", SPEC, applyDir);
        assertEquals(Outcome.SUCCESS, trace.getRun().getOutcome());
        assertEquals(Outcome.SUCCESS, trace.getApply().getOutcome());
    }

    @Test
    void addCarriesApplyTrace() {
        add();
        AddTrace trace = AddTrace.read("acme", SPEC, addDir);
        assertEquals(Outcome.SUCCESS, trace.getRun().getOutcome());
        assertEquals(Outcome.FAILURE, trace.getSync().getOutcome());
        assertEquals("4", trace.getApply().getId());
        assertEquals("5", trace.getAdd().getId());
        assertEquals(addDir.resolve("git-add.log"), trace.getAdd().getLog());
        assertEquals(REPO, trace.getRepository());
    }

    @Test
    void checkoutRecordsBranchAndChanges() {
        apply(Outcome.SUCCESS);
        // Checkout reads from apply here, not from add, and takes its branch and the
        // uncommitted-changes flag before the outcome is recorded.
        CheckoutTrace.start(ORG, SPEC, checkoutDir).apply("acme", SPEC, applyDir)
                .branch("fix").uncommittedChanges(true).record(Outcome.SUCCESS);
        CheckoutTrace trace = CheckoutTrace.read("acme", SPEC, checkoutDir);
        assertEquals("fix", trace.getCheckout().getBranch());
        assertTrue(trace.getCheckout().isUncommittedChanges());
        assertEquals("6", trace.getCheckout().getId());
        assertEquals(checkoutDir.resolve("git-checkout.log"), trace.getCheckout().getLog());
        assertEquals("4", trace.getApply().getId());
        assertEquals(Outcome.SUCCESS, trace.getRun().getOutcome());
    }

    @Test
    void commitCarriesAddTrace() {
        add();
        CommitTrace.start(ORG, SPEC, commitDir).add("acme", SPEC, addDir).branch("fix").record(Outcome.SUCCESS);
        CommitTrace trace = CommitTrace.read("acme", SPEC, commitDir);
        assertEquals("fix", trace.getCommit().getBranch());
        assertEquals("7", trace.getCommit().getId());
        assertEquals(commitDir.resolve("git-commit.log"), trace.getCommit().getLog());
        assertEquals("5", trace.getAdd().getId());
        assertEquals("4", trace.getApply().getId());
        assertEquals(Outcome.SUCCESS, trace.getRun().getOutcome());
    }

    @Test
    void mcpToolCallReadsBackEqual() {
        // Equality after writing and reading back checks every field of the tool-call stage,
        // including both times and the counts.
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        McpTrace trace = new McpTrace(new McpTrace.McpToolCallStage(Outcome.SUCCESS, start, start.plusSeconds(2),
                "s1", "run_recipe", "org.example.Fix", 3, 2, "r9", 1024, "{\"path\":\".\"}"), null, REPO);
        Path file = work.resolve("trace.json");
        trace.toJson(file);
        assertEquals(trace, CommandTrace.fromJson(file, McpTrace.class));
        assertNotNull(CommandTrace.fromJson(file, Map.class).get("mcp"));
    }

    @Test
    void readWithoutTraceGivesFreshTrace() {
        // This directory is never created, so no trace.json exists in it and each read is expected
        // to build a fresh trace.
        Path empty = work.resolve("empty");
        RunTrace run = RunTrace.read("acme", SPEC, empty);
        assertNotNull(run.getRunStage());
        assertNull(run.getBuildStage());
        assertNull(run.getSyncStage());
        ApplyTrace apply = ApplyTrace.read("acme", SPEC, empty);
        assertNotNull(apply.getApply());
        assertNull(apply.getRun());
        AddTrace add = AddTrace.read("acme", SPEC, empty);
        assertNotNull(add.getAdd());
        assertNull(add.getApply());
        CheckoutTrace checkout = CheckoutTrace.read("acme", SPEC, empty);
        assertNotNull(checkout.getCheckout());
        assertNull(checkout.getApply());
        CommitTrace commit = CommitTrace.read("acme", SPEC, empty);
        assertNotNull(commit.getCommit());
        assertNull(commit.getAdd());
        assertEquals("acme", commit.getOrg());
        assertEquals(REPO, commit.getRepository());
    }

    @Test
    void missingOrBrokenTraceThrows() throws Exception {
        Path empty = work.resolve("empty");
        // Resuming a sample needs a stored trace, so a missing file is expected to give
        // IllegalStateException instead of a fresh trace.
        assertThrows(IllegalStateException.class, () -> ApplyTrace.Sample.read(empty));
        assertThrows(IllegalStateException.class, () -> AddTrace.Sample.read(empty));
        assertThrows(IllegalStateException.class, () -> CommitTrace.Sample.read(empty));
        Files.writeString(applyDir.resolve("trace.json"), "{not json");
        // fromJson returns null for a file that does not parse, and the test expects read to fail
        // with NullPointerException instead of starting fresh.
        assertThrows(NullPointerException.class, () -> ApplyTrace.read("acme", SPEC, applyDir));
    }

    @Test
    void firstUpstreamCallWins() {
        add();
        // The second run call names the empty directory; the SUCCESS kept afterwards shows it did
        // not replace the first.
        ApplyTrace.start(ORG, SPEC, applyDir).run("acme", SPEC, runDir).run("acme", SPEC, work.resolve("empty"))
                .record(Outcome.SUCCESS);
        assertEquals(Outcome.SUCCESS, ApplyTrace.read("acme", SPEC, applyDir).getRun().getOutcome());
        // Here the empty directory comes first, so its blank apply stage is kept and the real one
        // from applyDir is ignored, which leaves a null id.
        AddTrace.start(ORG, SPEC, addDir).apply("acme", SPEC, work.resolve("empty")).apply("acme", SPEC, applyDir)
                .record(Outcome.SUCCESS);
        assertNull(AddTrace.read("acme", SPEC, addDir).getApply().getId());
        // Order again decides: add from addDir comes first, so the later empty one does not clear
        // its id.
        CommitTrace.start(ORG, SPEC, commitDir).add("acme", SPEC, addDir).add("acme", SPEC, work.resolve("empty"))
                .record(Outcome.SUCCESS);
        assertNotNull(CommitTrace.read("acme", SPEC, commitDir).getAdd().getId());
    }

    @Test
    void commitPrefersAddOverApplyAndFillsEmptyStages() {
        add();
        // Given both apply and add, commit is expected to take the add stage, id "5", even though
        // apply was called first.
        CommitTrace.start(ORG, SPEC, commitDir).apply("acme", SPEC, applyDir).add("acme", SPEC, addDir)
                .record(Outcome.SUCCESS);
        assertEquals("5", CommitTrace.read("acme", SPEC, commitDir).getAdd().getId());

        // With only apply, the apply stage is carried with id "4", while the add stage is present
        // but empty.
        CommitTrace.start(ORG, SPEC, commitDir).apply("acme", SPEC, applyDir).record(Outcome.SUCCESS);
        CommitTrace trace = CommitTrace.read("acme", SPEC, commitDir);
        assertEquals("4", trace.getApply().getId());
        assertNull(trace.getAdd().getId());

        // With no upstream call at all, every stage is still written, the unknown ones as empty
        // stages with null ids.
        CommitTrace.start(ORG, SPEC, commitDir).record(Outcome.SUCCESS);
        trace = CommitTrace.read("acme", SPEC, commitDir);
        assertNotNull(trace.getSync());
        assertNotNull(trace.getBuild());
        assertNotNull(trace.getRun());
        assertNull(trace.getApply().getId());
        assertNull(trace.getAdd().getId());
    }

    @Test
    void resumedSampleKeepsCommitStageButStartsFreshAddStage() {
        add();
        // Recording FAILURE first leaves a stored commit stage for the resumed sample to pick up.
        CommitTrace.start(ORG, SPEC, commitDir).add("acme", SPEC, addDir).branch("fix").record(Outcome.FAILURE);
        CommitTrace.Sample.read(commitDir).record(Outcome.SUCCESS);
        CommitTrace commit = CommitTrace.read("acme", SPEC, commitDir);
        assertEquals("fix", commit.getCommit().getBranch());
        assertEquals(Outcome.SUCCESS, commit.getCommit().getOutcome());
        assertEquals("5", commit.getAdd().getId());

        ZonedDateTime firstStart = AddTrace.read("acme", SPEC, addDir).getAdd().getStartTime();
        // Unlike the commit resume, this add sample is expected to start a new add stage, so its
        // start time must come after the first one while apply stays carried.
        AddTrace.Sample.read(addDir).record(Outcome.FAILURE);
        AddTrace add = AddTrace.read("acme", SPEC, addDir);
        assertTrue(add.getAdd().getStartTime().isAfter(firstStart));
        assertEquals(Outcome.FAILURE, add.getAdd().getOutcome());
        assertEquals("4", add.getApply().getId());
    }
}
