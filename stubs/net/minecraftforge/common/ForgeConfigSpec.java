// Stand-in for Forge's ForgeConfigSpec (not the real class): a list of keys with defaults, comments and
// checks. setConfig binds a night-config file and, as Forge does, fills every missing or wrongly typed
// key with its default and writes its comment.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private CommentedConfig config;

    private ForgeConfigSpec() {
    }

    /**
     * Nothing is saved to disk here, while Forge saves a file-backed config after correcting it.
     */
    public void setConfig(CommentedConfig config) {
        this.config = config;
        sectionComments.forEach((path, comment) -> {
            if (!(config.get(path) instanceof CommentedConfig)) config.set(path, config.createSubConfig());
            config.setComment(path, comment);
        });
        for (ConfigValue<?> value : values) {
            Object current = config.get(value.path);
            // An IntValue out of its range is reset to its default here, while Forge's correction
            // clamps it to the nearest bound.
            if (current == null || !value.check.test(current)) config.set(value.path, value.defaultValue);
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
    }

    public static class Builder {
        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) spec.sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(spec, key(name), defaultValue, value -> defaultValue.getClass().isInstance(value)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(spec, key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(spec, key(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementCheck) {
            return add(new ConfigValue<>(spec, key(name), defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementCheck)));
        }

        public ForgeConfigSpec build() {
            return spec;
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return List.copyOf(key);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            spec.values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final ForgeConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> check;
        String comment;

        ConfigValue(ForgeConfigSpec spec, List<String> path, T defaultValue, Predicate<Object> check) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.check = check;
        }

        /** The value of the bound config, or the default while none is bound. */
        @SuppressWarnings("unchecked")
        public T get() {
            Object value = spec.config == null ? null : spec.config.get(path);
            return value == null || !check.test(value) ? defaultValue : convert(value);
        }

        @SuppressWarnings("unchecked")
        T convert(Object value) {
            return (T) value;
        }

        public void set(T value) {
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ForgeConfigSpec spec, List<String> path, boolean defaultValue) {
            super(spec, path, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ForgeConfigSpec spec, List<String> path, int defaultValue, int min, int max) {
            super(spec, path, defaultValue, value -> value instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max);
        }

        @Override
        Integer convert(Object value) {
            return ((Number) value).intValue();
        }
    }
}
