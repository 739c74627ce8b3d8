package dev.calbero.compat.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Deterministic fingerprints for ids that must stay the same across scans and restarts: lowercase
 * hex of SHA-256, never Object.hashCode.
 */
public final class StableHash {
    /** 16 hex characters, the first 8 bytes of the digest. */
    private static final int SHORT_BYTES = 8;

    private StableHash() {
    }

    public static String shortHash(String value) {
        return HexFormat.of().formatHex(sha256(value.getBytes(StandardCharsets.UTF_8)), 0, SHORT_BYTES);
    }

    /**
     * Hashes the exception class and its stack frames, and those of its causes; messages are left
     * out so the same failure with varying messages gives the same hash.
     */
    public static String stackTraceHash(Throwable throwable) {
        StringBuilder trace = new StringBuilder();
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            trace.append(current.getClass().getName()).append('\n');
            for (StackTraceElement frame : current.getStackTrace()) {
                trace.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append('\n');
            }
        }
        return shortHash(trace.toString());
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }
}
