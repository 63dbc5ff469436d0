package net.minecraft;

import java.io.Reader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Stand-in of the host (Minecraft's JsonUnbakedModel, intermediary class_793): holds the parsed JSON, no game logic. */
public class class_793 implements class_1100 {
    private final JsonObject json;

    private class_793(JsonObject json) {
        this.json = json;
    }

    /** deserialize: throws on malformed JSON */
    public static class_793 method_3437(Reader reader) {
        // Keeps the raw object; Minecraft parses parent, textures and elements.
        return new class_793(JsonParser.parseReader(reader).getAsJsonObject());
    }
}
