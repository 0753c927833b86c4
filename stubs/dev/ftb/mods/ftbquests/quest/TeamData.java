// Stand-in for FTB Quests (not the real mod): one player's completed quests. The stand-in's quests
// have no dependencies.
package dev.ftb.mods.ftbquests.quest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TeamData {
    private final Set<Long> completed = ConcurrentHashMap.newKeySet();

    public void complete(long questId) {
        completed.add(questId);
    }

    /** A quest when it was completed; a chapter when it has quests and each required one is done. */
    public boolean isCompleted(QuestObject object) {
        if (object instanceof Chapter chapter) {
            return !chapter.getQuests().isEmpty() && chapter.getQuests().stream()
                    .allMatch(quest -> quest.isOptional() || completed.contains(quest.getId()));
        }
        return completed.contains(object.getId());
    }

    public boolean areDependenciesComplete(Quest quest) {
        return true;
    }
}
