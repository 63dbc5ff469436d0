package net.minecraft;

/** Stand-in of the host (Minecraft's MusicTracker, intermediary class_1142): stopping the music is recorded. */
public class class_1142 {
    /** stop */
    public void method_4859() { standin.Record.log("sound", "stop music"); }
}
