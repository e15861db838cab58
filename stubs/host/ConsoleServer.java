// Stand-in for a NeoForge dedicated server: loads the mod as NeoForge does, then plays the
// server's and the clients' part for commands typed one a line. Not part of the mod.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.raldelor.cosmetics.CosmeticPackets;
import com.raldelor.cosmetics.PrimalCosmetics;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ConsoleServer {
    private final PrintStream out;
    private final Map<String, PayloadRegistrar> registrars;
    private final Map<UUID, String> names = new HashMap<>();
    private Path world;
    private MinecraftServer server;
    private ServerLevel level;

    /** Constructs the mod on its own mod bus and keeps the payloads it registers. */
    public ConsoleServer(PrintStream out) {
        this.out = out;
        IEventBus modBus = BusBuilder.builder().build();
        new PrimalCosmetics(modBus);
        registrars = modBus.post(new RegisterPayloadHandlersEvent()).registrars();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ConsoleServer WORLD_FOLDER < commands");
            System.exit(2);
        }
        ConsoleServer host = new ConsoleServer(System.out);
        host.start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.command(line);
        }
        host.stop();
    }

    public Map<String, PayloadRegistrar> registrars() {
        return registrars;
    }

    /** A new server on {@code world}, with nobody online yet. */
    public void start(Path world) {
        this.world = world;
        server = new MinecraftServer(world);
        level = new ServerLevel(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /**
     * Only posts the event: the server, level and player list stay in place, unlike a real server,
     * which disconnects its players when it stops; the next start replaces them with an empty
     * list.
     */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Runs one command; a bad one prints one error line. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    arity(words, 2, 3);
                    if (find(words[1]) != null || (words.length == 3 && !words[2].equals("vanilla"))) {
                        throw new IllegalArgumentException("usage: join NAME [vanilla], NAME not online");
                    }
                    join(words[1], words.length == 2);
                }
                case "select" -> {
                    arity(words, 4, 4);
                    dispatch(registration(CosmeticPackets.Select.TYPE.id()), player(words[1]),
                            new CosmeticPackets.Select(words[2], words[3]));
                }
                case "track" -> {
                    arity(words, 3, 3);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player(words[1]), player(words[2])));
                }
                case "leave" -> {
                    arity(words, 2, 2);
                    ServerPlayer player = player(words[1]);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().getPlayers().remove(player);
                }
                case "stop" -> stop();
                case "start" -> start(world);
                default -> throw new IllegalArgumentException("unknown command " + words[0]);
            }
        } catch (RuntimeException e) {
            out.println("error: " + e.getMessage());
        }
    }

    private static void arity(String[] words, int min, int max) {
        if (words.length < min || words.length > max) {
            throw new IllegalArgumentException("wrong number of words for " + words[0]);
        }
    }

    private void join(String name, boolean modded) {
        // A modded client declares every channel of every registered version at once, with none of
        // NeoForge's per-version negotiation; a vanilla client declares none.
        Set<Identifier> channels = modded ? channels() : Set.of();
        ServerPlayer player = new ServerPlayer(level, uuid(name),
                new ServerGamePacketListenerImpl(channels, payload -> receive(name, payload)));
        names.put(player.getUUID(), name);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private Set<Identifier> channels() {
        Set<Identifier> channels = new HashSet<>();
        registrars.values().forEach(registrar -> channels.addAll(registrar.registered().keySet()));
        return channels;
    }

    /** The same name always gives the same UUID. */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private ServerPlayer find(String name) {
        if (server == null) {
            return null;
        }
        UUID id = uuid(name);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = find(name);
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + name);
        }
        return player;
    }

    private PayloadRegistrar.Registration<?> registration(Identifier id) {
        for (PayloadRegistrar registrar : registrars.values()) {
            PayloadRegistrar.Registration<?> registration = registrar.registered().get(id);
            if (registration != null) {
                return registration;
            }
        }
        throw new IllegalStateException("no payload registered as " + id);
    }

    /** Encodes {@code payload} on one side and decodes it on the other. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T overWire(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, (T) payload);
        return registration.codec().decode(buf);
    }

    /** The player's client sends {@code payload}; the server decodes it and runs the mod's handler. */
    private <T extends CustomPacketPayload> void dispatch(PayloadRegistrar.Registration<T> registration,
            ServerPlayer player, CustomPacketPayload payload) {
        // The payload goes through its codec on one in-memory buffer, so the codec's caps apply,
        // but no network or connection phase is involved.
        T received = overWire(registration, payload);
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public void enqueueWork(Runnable work) {
                // Runs the work at once on the calling thread, where NeoForge's enqueueWork
                // schedules it on the server thread and returns a future.
                work.run();
            }

            @Override
            public Player player() {
                return player;
            }

            @Override
            public void reply(CustomPacketPayload reply) {
                player.connection.send(reply);
            }
        });
    }

    /** The recipient's client decodes what the server sent and prints it. */
    private void receive(String recipient, CustomPacketPayload payload) {
        try {
            CosmeticPackets.Sync sync = (CosmeticPackets.Sync) overWire(registration(payload.type().id()), payload);
            out.println(recipient + " <- " + names.getOrDefault(sync.player(), sync.player().toString()) + " "
                    + sync.style() + "/" + sync.presentation() + " " + sync.status());
        } catch (RuntimeException e) {
            out.println("error: " + e.getMessage());
        }
    }
}
