// Stand-in for NeoForge's RegisterPayloadHandlersEvent: hands out one registrar per version and
// keeps them for the host.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<String, PayloadRegistrar> registrars = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) {
        // Keeps one registrar per version for the host to read back; NeoForge's event offers no
        // such map.
        return registrars.computeIfAbsent(version, v -> new PayloadRegistrar());
    }

    /** What the mods registered, by version. */
    public Map<String, PayloadRegistrar> registrars() {
        return registrars;
    }
}
