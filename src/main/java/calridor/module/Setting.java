package calridor.module;

import java.util.function.BooleanSupplier;

public class Setting {

    public final String name;

    public final String id;

    public final String description;

    public double value;

    public final double defaultValue;

    public final double min;

    public final double max;

    public final double step;

    public final Type type;

    public final String[] modes;

    public BooleanSupplier visible;

    private Runnable onChange;

    private int indent;

    public enum Type {
        BOOLEAN,

        SLIDER,

        MODE,

        COLOR,

        KEYBIND
    }

    public Setting(String id, String name, double value, double min, double max, double step, Type type) {
        this(id, name, null, value, min, max, step, type);
    }

    public Setting(String id, String name, double value, String... modes) {
        this(id, name, null, value, modes);
    }

    public Setting tip(String d) {

        Setting s;
        if (type == Type.MODE && modes != null) {
            s = new Setting(id, name, d, value, modes);
        } else {
            s = new Setting(id, name, d, value, min, max, step, type);
        }
        s.visible = this.visible;
        s.indent = this.indent;
        return s;
    }

    private Setting(String id, String name, String desc, double value, double min, double max, double step, Type type) {
        this.id = id;
        this.name = name;
        this.description = desc;
        this.value = value;
        this.defaultValue = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.type = type;
        this.modes = null;
        this.visible = null;
    }

    private Setting(String id, String name, String desc, double value, String... modes) {
        this.id = id;
        this.name = name;
        this.description = desc;
        this.value = value;
        this.defaultValue = value;
        this.min = 0;
        this.max = modes.length - 1;
        this.step = 1;
        this.type = Type.MODE;
        this.modes = modes;
        this.visible = null;
    }

    public Setting visible(BooleanSupplier s) {
        this.visible = s;
        return this;
    }

    public boolean isVisible() {
        return visible == null || visible.getAsBoolean();
    }

    public Setting onChanged(Runnable r) {
        this.onChange = r;
        return this;
    }

    public void fireOnChange() {
        if (onChange != null) onChange.run();
    }

    public boolean asBoolean() {
        return value >= 1;
    }

    public int asInt() {
        return (int) value;
    }

    public float asFloat() {
        return (float) value;
    }

    public int asColor() {
        return (int) Math.round(value);
    }

    public String getModeName() {
        return (modes != null && value >= 0 && value < modes.length) ? modes[(int) value] : String.valueOf((int) value);
    }

    public void setModeName(String name) {
        if (modes == null) return;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equalsIgnoreCase(name)) {
                value = i;
                return;
            }
        }
    }

    public Setting indent(int levels) {
        this.indent = levels;
        return this;
    }

    public int getIndent() {
        return indent;
    }

    public void reset() {
        value = defaultValue;
    }
}
