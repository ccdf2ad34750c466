/*
 * Gives each command its own numbered directory under the work directory and runs the commands
 * strictly in chain order, since each later command reads the trace.json its predecessor left in
 * the previous directory; the printed text is the file written in the commit directory.
 */
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.trace.AddTrace;
import io.moderne.cli.trace.ApplyTrace;
import io.moderne.cli.trace.CommitTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.RunTrace;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Records a run, apply, add and commit chain under the work directory given as the only argument,
 * each command carrying the last one's stages forward, and prints the commit's trace.json.
 */
public class TraceExample {
    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException.
        Path work = Path.of(args[0]);
        Organization<?> org = new Organization<>("acme");
        RepositorySpec<RepositoryDirectory.Partition> spec = new RepositorySpec<>(new RepositoryId("github.com", "acme/widgets"));
        Path runDir = Files.createDirectories(work.resolve("run/1"));
        Path applyDir = Files.createDirectories(work.resolve("apply/1"));
        Path addDir = Files.createDirectories(work.resolve("add/1"));
        Path commitDir = Files.createDirectories(work.resolve("commit/1"));

        // In a fresh directory this writes a run trace holding only a new run stage, org and
        // repository, which gives apply a file to read.
        RunTrace.read(org.getId(), spec, runDir).toJson(runDir.resolve("trace.json"));
        ApplyTrace.start(org, spec, applyDir).run(org.getId(), spec, runDir).record(Outcome.SUCCESS);
        AddTrace.start(org, spec, addDir).apply(org.getId(), spec, applyDir).record(Outcome.SUCCESS);
        CommitTrace.start(org, spec, commitDir).add(org.getId(), spec, addDir).branch("update-widgets").record(Outcome.SUCCESS);

        System.out.println(Files.readString(commitDir.resolve("trace.json")));
    }
}
