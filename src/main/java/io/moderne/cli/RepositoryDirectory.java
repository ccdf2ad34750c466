package io.moderne.cli;

/**
 * A repository's working directory. The traces use only its {@link Partition}, as the type
 * argument of the repository spec a command works on.
 */
public class RepositoryDirectory {

    /**
     * The part of a repository directory that a command works on.
     */
    public static class Partition {
    }
}
