// Stand-in for FTB Quests (not the real mod): a chapter, its file name, raw title and quests.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Chapter extends QuestObject {
    private final String filename;
    private final String rawTitle;
    private final List<Quest> quests = new ArrayList<>();

    public Chapter(long id, String filename, String rawTitle, boolean alwaysInvisible) {
        super(id, alwaysInvisible);
        this.filename = filename;
        this.rawTitle = rawTitle;
    }

    public List<Quest> getQuests() {
        return quests;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public String getFilename() {
        return filename;
    }

    public Component getTitle() {
        return Component.m_237113_(rawTitle);
    }
}
