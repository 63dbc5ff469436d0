package net.minecraft;

/** Stand-in of the host (Minecraft's ServerInfo, intermediary class_642): data holder. */
public class class_642 {
    /** name */
    public String field_3752;
    /** address */
    public String field_3761;
    /**
     * This enum has only OTHER, where Minecraft's also has LAN and REALM.
     */
    public final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }

    /** ServerInfo.ServerType */
    public enum class_8678 {
        /** OTHER */ field_45611
    }
}
