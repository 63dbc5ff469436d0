package net.minecraft;

/** Stand-in of the host (Minecraft's ClickEvent, intermediary class_2558): data holder. */
public interface class_2558 {
    /** RunCommand(String command) */
    record class_10609(String command) implements class_2558 {}
}
