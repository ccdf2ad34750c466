package io.moderne.cli.trace;

/**
 * How a stage ended.
 */
public enum Outcome {
    SUCCESS,
    FAILURE
}
