/*
 * Opens the store on a file written into a JUnit temporary folder and checks how it treats bad
 * contents and capacity. An oversized, non-canonical or duplicated file is each expected to leave
 * the store read-only. A store already holding MAX_ENTRIES choices refuses only players it does
 * not yet hold.
 */
package com.raldelor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmeticStoreTest {
    /**
     * Lower-case hex, the form UUID.toString gives; a test swaps in upper case to build a line
     * UUID.fromString would still parse.
     */
    private static final String ID = "0000000a-0000-0000-0000-000000000001";

    @TempDir
    Path dir;

    private CosmeticStore openWith(String text) throws IOException {
        Path file = dir.resolve("store.txt");
        Files.writeString(file, text);
        return CosmeticStore.open(file, (path, bytes) -> {});
    }

    @Test
    void oversizedNonCanonicalOrDuplicateFilesMakeStoreReadOnly() throws IOException {
        String line = ID + "=classic_m,male\n";
        // Header, newline and MAX_FILE_BYTES spaces come to more than the byte cap by the header's
        // length plus one.
        assertTrue(openWith(CosmeticStore.HEADER + "\n" + " ".repeat(CosmeticStore.MAX_FILE_BYTES)).isReadOnly());
        // The same UUID spelled in upper case must still make the store read-only, even though it
        // names the same player.
        assertTrue(openWith(CosmeticStore.HEADER + "\n" + line.replace("0000000a", "0000000A")).isReadOnly());
        // The same player twice.
        assertTrue(openWith(CosmeticStore.HEADER + "\n" + line + line).isReadOnly());
        // The unaltered line loads as one entry, so the three read-only results come from each
        // fault and not from the format.
        assertEquals(1, openWith(CosmeticStore.HEADER + "\n" + line).size());
    }

    @Test
    void fullStoreRefusesOnlyNewPlayers() throws IOException {
        Map<UUID, CosmeticChoice> choices = new HashMap<>();
        // Fills the store to exactly MAX_ENTRIES with UUIDs (0, 0) up to (0, MAX_ENTRIES - 1).
        for (int i = 0; i < CosmeticStore.MAX_ENTRIES; i++) {
            choices.put(new UUID(0, i), CosmeticChoice.DEFAULT);
        }
        // The store's own serialize output is read back, so a file at the entry limit has to open
        // normally.
        CosmeticStore store = openWith(new String(CosmeticStore.serialize(choices)));
        // UUID (1, 0) is not among the (0, i) keys, so it would be a new entry and is refused as
        // FULL; (0, 7) is already held, so changing it is accepted.
        assertEquals(CosmeticStore.Status.FULL, store.set(new UUID(1, 0), "boss_m", "male").status());
        assertEquals(CosmeticStore.Status.ACCEPTED, store.set(new UUID(0, 7), "boss_m", "male").status());
    }
}
