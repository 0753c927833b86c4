// Stand-in for Forge's ModList (not the real class): true for the mod ids the stand-in server was
// started with.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile Set<String> loaded = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public void setLoaded(Collection<String> modIds) {
        loaded = Set.copyOf(modIds);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
