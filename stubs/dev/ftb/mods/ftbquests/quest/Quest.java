// Stand-in for FTB Quests (not the real mod): a quest of a chapter.
package dev.ftb.mods.ftbquests.quest;

public class Quest extends QuestObject {
    private final Chapter chapter;
    private final boolean optional;
    private final boolean repeatable;

    public Quest(long id, Chapter chapter, boolean optional, boolean repeatable, boolean alwaysInvisible) {
        super(id, alwaysInvisible);
        this.chapter = chapter;
        this.optional = optional;
        this.repeatable = repeatable;
    }

    public Chapter getQuestChapter() {
        return chapter;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean canBeRepeated() {
        return repeatable;
    }
}
