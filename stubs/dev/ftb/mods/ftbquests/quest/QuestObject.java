// Stand-in for FTB Quests (not the real mod): what chapters and quests share.
package dev.ftb.mods.ftbquests.quest;

import java.util.Locale;

public abstract class QuestObject {
    private final long id;
    private final boolean alwaysInvisible;

    QuestObject(long id, boolean alwaysInvisible) {
        this.id = id;
        this.alwaysInvisible = alwaysInvisible;
    }

    public long getId() {
        return id;
    }

    /** The id as 16 upper-case hex digits. */
    public String getCodeString() {
        return String.format(Locale.ROOT, "%016X", id);
    }

    public boolean isAlwaysInvisible() {
        return alwaysInvisible;
    }
}
