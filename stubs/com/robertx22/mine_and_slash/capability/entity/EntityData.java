// Stand-in for Mine and Slash (not the real mod): a unit's level.
package com.robertx22.mine_and_slash.capability.entity;

public class EntityData {
    private volatile int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
