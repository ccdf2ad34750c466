package io.moderne.cli.trace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The trace.json a command writes in its working directory. Times are written as ISO-8601 text.
 */
public abstract class CommandTrace {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Returns null when the file is missing or does not parse as the given type.
     */
    public static <T> @Nullable T fromJson(Path traceFile, Class<T> type) {
        try {
            return MAPPER.readValue(traceFile.toFile(), type);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes this trace over any file already at traceFile.
     */
    public void toJson(Path traceFile) {
        try {
            MAPPER.writeValue(traceFile.toFile(), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One command's part of a trace.
     */
    public interface Stage {
    }
}
