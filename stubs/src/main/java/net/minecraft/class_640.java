package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in of the host (Minecraft's PlayerListEntry, intermediary class_640): data holder. */
public class class_640 {
    private final GameProfile profile;
    public int latency;
    public class_1934 gameMode = class_1934.field_9215;
    public class_8685 skin;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile */
    public GameProfile method_2966() { return profile; }

    /** getLatency */
    public int method_2959() { return latency; }

    /** getGameMode */
    public class_1934 method_2958() { return gameMode; }

    /** getSkinTextures */
    public class_8685 method_52810() { return skin; }
}
