/*
 * End-to-end tests that load the mod through the console host and drive it with typed commands.
 * They compare the lines the host prints for each payload a client receives, of the form
 * "recipient <- player style/presentation status". Each test gets a fresh temporary world, whose
 * choices live in a text file under its data folder. The host and its output buffer are shared by
 * all tests, so each test first stops the previous server, and each run call clears the buffer
 * before its commands.
 */
package com.raldelor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.ConsoleServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, run through the console host that loads the mod as NeoForge does. */
class JobsTest {
    /**
     * Shared by every test; run resets it so each call returns only the lines its own commands
     * printed.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    // NeoForge.EVENT_BUS is static, so the mod is loaded once for all tests.
    private static final ConsoleServer HOST = new ConsoleServer(new PrintStream(OUT, true, StandardCharsets.UTF_8));

    @TempDir
    Path world;

    private Path file() {
        return world.resolve("data/primalrealms-cosmetics.txt");
    }

    @BeforeEach
    void freshWorld() {
        // Stops whatever server the previous test left running; before the first start the stop
        // event carries a null server.
        HOST.stop();
    }

    private List<String> run(String... commands) {
        OUT.reset();
        for (String command : commands) {
            HOST.command(command);
        }
        return OUT.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void loadRegistersSelectWithHandlerAndSyncUnderVersion() {
        // Only the version key used when the mod registered its payloads finds the registrar.
        PayloadRegistrar registrar = HOST.registrars().get("mandatory-monkey-1");
        // Select carries a handler because clients send it to the server; Sync was registered
        // without one, so it only goes to clients.
        assertNotNull(registrar.registered().get(CosmeticPackets.Select.TYPE.id()).handler());
        assertNull(registrar.registered().get(CosmeticPackets.Sync.TYPE.id()).handler());
    }

    @Test
    void startOnMalformedFileMakesStoreReadOnly() throws IOException {
        Files.createDirectories(file().getParent());
        // Contents that do not start with the store header.
        Files.writeString(file(), "not a cosmetics file\n");
        HOST.start(world);
        // Joining still answers with the default choice marked NEW, and the select is refused as
        // READ_ONLY, echoing that default.
        assertEquals(List.of("alice <- alice classic_cute/male NEW", "alice <- alice classic_cute/male READ_ONLY"),
                run("join alice", "select alice ninja_m female"));
        // The read-only store left the bad file as it was.
        assertEquals("not a cosmetics file\n", Files.readString(file()));
    }

    @Test
    void acceptedSelectIsStoredAndSentToEveryModdedPlayer() throws IOException {
        HOST.start(world);
        // Carl's connection declares no channels, so nothing is ever printed for him.
        run("join alice", "join bob", "join carl vanilla");
        assertEquals(List.of("alice <- alice ninja_m/female ACCEPTED", "bob <- alice ninja_m/female ACCEPTED"),
                run("select alice ninja_m female"));
        // The header, then one line keyed by the host's name-derived UUID for alice.
        assertEquals(List.of(CosmeticStore.HEADER, "a18a4a6e-a601-3639-b65b-294139554a72=ninja_m,female"),
                Files.readAllLines(file()));
    }

    @Test
    void refusedSelectsGoToSenderWithCurrentChoice() throws IOException {
        HOST.start(world);
        run("join alice", "select alice ninja_m female");
        // The stored file turns into a folder, so the next write throws.
        Files.delete(file());
        Files.createDirectory(file());
        // Each refusal goes only to alice and echoes her stored ninja_m/female, so a refused
        // select leaves her choice as it was. An unknown style and a presentation in the wrong
        // case are INVALID, and a valid new choice fails to write to the folder. Repeating the
        // stored choice is accepted.
        assertEquals(List.of(
                "alice <- alice ninja_m/female INVALID",
                "alice <- alice ninja_m/female INVALID",
                "alice <- alice ninja_m/female WRITE_FAILED",
                "alice <- alice ninja_m/female ACCEPTED",
                // Invalid selects spent the quota too: this is the sixth.
                "alice <- alice ninja_m/female RATE_LIMITED"), run(
                "select alice dragon_m male",
                "select alice ninja_m Male",
                "select alice boss_m male",
                "select alice ninja_m female",
                "select alice ninja_m female"));
        // The stopped server answers NOT_READY with the default choice; alice is still in the
        // host's player list because stop keeps it.
        assertEquals(List.of("alice <- alice classic_cute/male NOT_READY"), run("stop", "select alice ninja_m female"));
    }

    @Test
    void joinerGetsEveryoneAndEveryoneGetsJoiner() {
        HOST.start(world);
        // Alice's choice is stored before bob joins, and carl is online with no channels.
        run("join alice", "select alice ninja_m female", "join carl vanilla");
        // The order is part of the check: bob gets alice's choice, alice gets bob's, bob gets
        // carl's default, and bob's own entry comes last, marked NEW. Carl receives nothing.
        assertEquals(List.of(
                "bob <- alice ninja_m/female SYNC",
                "alice <- bob classic_cute/male SYNC",
                "bob <- carl classic_cute/male SYNC",
                "bob <- bob classic_cute/male NEW"), run("join bob"));
    }

    @Test
    void trackingPlayerGetsTargetsChoice() {
        HOST.start(world);
        run("join alice", "join bob", "select alice boss_m male");
        // Only the tracking player hears, and he gets the target's current choice.
        assertEquals(List.of("bob <- alice boss_m/male SYNC"), run("track bob alice"));
    }

    @Test
    void leaveSendsRemoveAndDropsRateWindow() {
        HOST.start(world);
        run("join alice", "join bob", "join carl vanilla");
        // Five invalid selects use up alice's whole quota of five.
        for (int i = 0; i < 5; i++) {
            run("select alice bogus male");
        }
        // The removal reaches only the other modded player and carries an empty style, printed as
        // "/male".
        assertEquals(List.of("bob <- alice /male REMOVE"), run("leave alice"));
        run("join alice");
        // INVALID rather than RATE_LIMITED shows that leaving dropped alice's rate window.
        assertEquals(List.of("alice <- alice classic_cute/male INVALID"), run("select alice bogus male"));
    }

    @Test
    void choicesSurviveStopAndStartAndReturnAsSync() {
        HOST.start(world);
        run("join alice", "select alice gamer_f female");
        // The stopped server released its store: a late join hears nothing.
        assertEquals(List.of(), run("stop", "join bob"));
        // Starts a new server on the same world folder.
        run("start");
        // After the restart alice's stored choice comes back as SYNC, not NEW.
        assertEquals(List.of("alice <- alice gamer_f/female SYNC"), run("join alice"));
    }
}
