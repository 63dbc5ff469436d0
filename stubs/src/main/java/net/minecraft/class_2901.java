package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in of the host (Minecraft's LoginSuccessS2CPacket, intermediary class_2901): data holder. */
public record class_2901(GameProfile comp_2363) implements class_2596<class_2547> {
    @Override
    public String toString() { return "class_2901 " + comp_2363.name(); }
}
