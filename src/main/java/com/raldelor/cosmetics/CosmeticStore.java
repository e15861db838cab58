package com.raldelor.cosmetics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Persistent store of each player's selected cosmetic. Players without an entry resolve to
 * {@link CosmeticChoice#DEFAULT}.
 *
 * <p>The file is a header line followed by one {@code uuid=style,presentation} line per player.
 * Any malformed file fails the whole load, and the store then refuses all writes. Caps are
 * 2048 entries and a 256-KiB file; new entries beyond the cap are refused.
 */
public final class CosmeticStore {
    /** Format header; bytes already on disk must stay loadable. */
    public static final String HEADER = "primalrealms-cosmetics-v1";

    public static final int MAX_FILE_BYTES = 256 * 1024;

    /** Defensive ceiling on the number of stored players. */
    public static final int MAX_ENTRIES = 2048;

    private static final String NL = "\n";

    /**
     * Byte sink this store writes through; the default is {@link #atomicWrite}.
     *
     * <p>Implementations should overwrite the destination with {@code bytes} atomically and throw on
     * failure; the store then reports {@link Status#WRITE_FAILED} and keeps its previous state.
     */
    @FunctionalInterface
    public interface Persister {
        void write(Path path, byte[] bytes) throws IOException;
    }

    public enum Status {
        ACCEPTED,
        INVALID,
        /** A prior corrupt or oversized file load put the store into read-only mode. */
        READ_ONLY,
        /** A brand-new player needs an entry but the store is full. */
        FULL,
        WRITE_FAILED,
        /** Per-player throttle, set by the protocol layer; never persisted. */
        RATE_LIMITED
    }

    /** Outcome of a selection. {@code choice} is the store's value after the attempt —
     *  on rejection it is the sender's current server-side state. */
    public record Result(Status status, CosmeticChoice choice) {}

    private final Path file;
    private final Persister persister;
    private Map<UUID, CosmeticChoice> choices = Map.of();
    private String loadError;
    private String lastWriteError;

    private CosmeticStore(Path file, Persister persister) {
        this.file = Objects.requireNonNull(file);
        this.persister = Objects.requireNonNull(persister);
    }

    /** Open the filesystem-backed store at {@code file}. */
    public static CosmeticStore open(Path file) {
        return open(file, CosmeticStore::atomicWrite);
    }

    /** Open a store over any byte sink. */
    public static CosmeticStore open(Path file, Persister persister) {
        CosmeticStore store = new CosmeticStore(file, persister);
        store.load();
        return store;
    }

    private void load() {
        // A missing file is a normal first start: the store is empty and writable.
        if (!Files.exists(file)) {
            return;
        }
        try {
            byte[] data;
            try (InputStream in = Files.newInputStream(file)) {
                // Reading one byte past the cap detects an oversized file without loading all of
                // it.
                data = in.readNBytes(MAX_FILE_BYTES + 1);
            }
            if (data.length > MAX_FILE_BYTES) {
                throw new IOException("file too large");
            }
            choices = Map.copyOf(parse(data));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so any failure leaves loadError
            // non-null and the store read-only.
            loadError = String.valueOf(e.getMessage());
            choices = Map.of();
        }
    }

    /** Parse the whole file, rejecting anything malformed or with an unknown style/presentation. */
    static Map<UUID, CosmeticChoice> parse(byte[] data) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("not utf-8");
        }
        // The -1 limit keeps the trailing empty string, so a file ending in a newline splits into
        // header, entries and one final "". "header\n" gives two elements and zero entries; an
        // empty file gives one element and is refused.
        String[] lines = text.split(NL, -1);
        if (lines.length < 2 || !lines[0].equals(HEADER) || !lines[lines.length - 1].isEmpty()) {
            throw new IllegalArgumentException("bad header or final newline");
        }
        if (lines.length - 2 > MAX_ENTRIES) {
            throw new IllegalArgumentException("too many entries");
        }
        Map<UUID, CosmeticChoice> out = new HashMap<>();
        for (int i = 1; i < lines.length - 1; i++) {
            String line = lines[i];
            int comma = line.indexOf(',');
            // Layout: a 36-character UUID, '=' at index 36, style from 37 up to the first comma,
            // presentation after it. comma < 38 rejects an empty style; no allowed style contains
            // a comma.
            if (line.length() < 38 || line.charAt(36) != '=' || comma < 38) {
                throw new IllegalArgumentException("bad line " + i);
            }
            String idText = line.substring(0, 36);
            // Malformed UUID text throws IllegalArgumentException, which load treats as a corrupt
            // file.
            UUID id = UUID.fromString(idText);
            // Non-canonical UUID spellings must not alias a canonical player in the same file.
            if (!id.toString().equals(idText)) {
                throw new IllegalArgumentException("non-canonical uuid at line " + i);
            }
            CosmeticChoice choice = CosmeticChoice
                .parse(line.substring(37, comma), line.substring(comma + 1))
                .orElseThrow(() -> new IllegalArgumentException("bad choice"));
            if (out.put(id, choice) != null) {
                throw new IllegalArgumentException("duplicate uuid");
            }
        }
        return out;
    }

    static byte[] serialize(Map<UUID, CosmeticChoice> choices) {
        // Sorting by UUID string makes the output deterministic for the same contents.
        Map<String, CosmeticChoice> sorted = new TreeMap<>();
        choices.forEach((id, choice) -> sorted.put(id.toString(), choice));
        StringBuilder sb = new StringBuilder(HEADER)
            .append(NL);
        sorted.forEach((id, choice) -> sb.append(id)
            .append('=')
            .append(choice.style())
            .append(',')
            .append(choice.presentation().wire())
            .append(NL));
        // Output always ends in a newline and holds only allowed styles, so parse accepts whatever
        // this writes.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public synchronized Optional<CosmeticChoice> get(UUID id) {
        return id == null ? Optional.empty() : Optional.ofNullable(choices.get(id));
    }

    /**
     * The choice to apply for {@code id}, substituting {@link CosmeticChoice#DEFAULT} when nothing is
     * stored (including when the store is empty or read-only).
     */
    public synchronized CosmeticChoice effective(UUID id) {
        return get(id).orElse(CosmeticChoice.DEFAULT);
    }

    /** True when a prior load refused the file, so runtime persistence is off. */
    public synchronized boolean isReadOnly() {
        return loadError != null;
    }

    public synchronized String loadError() {
        return loadError;
    }

    public synchronized String lastWriteError() {
        return lastWriteError;
    }

    public synchronized int size() {
        return choices.size();
    }

    /** Validate and persist {@code styleWireId}/{@code presentation} for {@code id}, publishing only after a successful write. */
    public synchronized Result set(UUID id, String styleWireId, String presentation) {
        if (id == null) {
            return new Result(Status.INVALID, CosmeticChoice.DEFAULT);
        }
        Optional<CosmeticChoice> parsed = CosmeticChoice.parse(styleWireId, presentation);
        if (parsed.isEmpty()) {
            return new Result(Status.INVALID, effective(id));
        }
        // Read-only is checked after validation, so invalid input reports INVALID even on a
        // read-only store.
        if (loadError != null) {
            return new Result(Status.READ_ONLY, effective(id));
        }
        CosmeticChoice choice = parsed.get();
        CosmeticChoice previous = choices.get(id);
        // Re-selecting the stored choice succeeds without a write.
        if (choice.equals(previous)) {
            return new Result(Status.ACCEPTED, choice);
        }
        // The cap applies only to new players; existing entries can always be changed.
        if (previous == null && choices.size() >= MAX_ENTRIES) {
            return new Result(Status.FULL, effective(id));
        }
        Map<UUID, CosmeticChoice> updated = new HashMap<>(choices);
        updated.put(id, choice);
        try {
            // Disk is written before the in-memory map is replaced; on failure the old map stays
            // and the reply carries the previous effective choice.
            persister.write(file, serialize(updated));
        } catch (IOException | RuntimeException e) {
            lastWriteError = String.valueOf(e.getMessage());
            return new Result(Status.WRITE_FAILED, effective(id));
        }
        // Published as an immutable copy, so get and effective never see a partial update.
        choices = Map.copyOf(updated);
        lastWriteError = null;
        return new Result(Status.ACCEPTED, choice);
    }

    static void atomicWrite(Path file, byte[] data) throws IOException {
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // The temp file lives in the target's own directory, so the atomic move stays within one
        // filesystem.
        Path tmp = Files.createTempFile(directory, file.getFileName() + "-", ".tmp");
        try {
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                // A channel write may be partial, hence the loop.
                while (buffer.hasRemaining()) {
                    ch.write(buffer);
                }
                // Forcing before the move ensures the renamed file already holds all its bytes.
                ch.force(true);
            }
            Files.move(
                tmp,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException | RuntimeException e) {
            try {
                // Cleanup failures are ignored so the original exception is the one rethrown.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {}
            throw e;
        }
    }
}
