package net.minecraft;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

/** Stand-in of the host (Minecraft's PlayerSkinProvider, intermediary class_1071): every profile gets the default wide skin, nothing is fetched. */
public class class_1071 {
    private static final class_2960 DEFAULT_SKIN = class_2960.method_60655("minecraft", "entity/player/wide/steve");

    /** the skin textures of a profile */
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        class_8685 skin = new class_8685(new class_12079.class_10726(DEFAULT_SKIN, DEFAULT_SKIN), null, null, class_7920.field_41123, true);
        return () -> skin;
    }
}
