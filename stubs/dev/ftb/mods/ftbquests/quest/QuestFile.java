// Stand-in for FTB Quests (not the real mod): the chapters, and each player's team data, in memory.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

public class QuestFile {
    private final List<Chapter> chapters = new CopyOnWriteArrayList<>();
    private final Map<UUID, TeamData> teams = new ConcurrentHashMap<>();

    public void addChapter(Chapter chapter) {
        chapters.add(chapter);
    }

    public TeamData getOrCreateTeamData(Entity player) {
        return teams.computeIfAbsent(player.m_20148_(), id -> new TeamData());
    }

    public List<Chapter> getAllChapters() {
        return new ArrayList<>(chapters);
    }

    /** The chapter or quest with this id, or null. */
    public QuestObject get(long id) {
        for (Chapter chapter : chapters) {
            if (chapter.getId() == id) return chapter;
            for (Quest quest : chapter.getQuests()) if (quest.getId() == id) return quest;
        }
        return null;
    }
}
