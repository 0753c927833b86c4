// Stand-in for FTB Quests' API (not the real mod): one quest file held in memory.
package dev.ftb.mods.ftbquests.api;

import dev.ftb.mods.ftbquests.quest.QuestFile;

public final class FTBQuestsAPI {
    private static final FTBQuestsAPI API = new FTBQuestsAPI();
    private final QuestFile file = new QuestFile();

    public static FTBQuestsAPI api() {
        return API;
    }

    public QuestFile getQuestFile(boolean isClient) {
        return file;
    }
}
