package net.minecraft;

/** Stand-in of the host (Minecraft's Session, intermediary class_320): the player name. */
public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    /** getUsername */
    public String method_1676() { return username; }
}
