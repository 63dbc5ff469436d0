/*
 * Keeps a custom replacement name in a static field that load reads from, and save writes to, a
 * text file in a calridor folder. It also defines this module's settings for replacing your name
 * and hiding your nametag. getReplacement prefers the stored name and falls back to the chosen
 * Name mode only while the stored name is empty. Because the field starts empty, the stored name
 * takes effect only after load has run.
 */
package calridor.module.misc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import calridor.module.Category;
import calridor.module.Setting;

public class StreamerMode extends calridor.module.Module {

    /**
     * Empty means no custom name is set, so getReplacement uses the Name setting instead.
     */
    public static String customName = "";

    public StreamerMode() {
        super("StreamerMode", "Hides your username from chat, scoreboards, and nametags", Category.MISC);
    }

    private static Path nameFile() {
        return class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("streamername.txt");
    }

    public static void load() {
        try {
            Path f = nameFile();
            // A missing file leaves the current value unchanged, and trimming drops surrounding
            // whitespace such as a trailing newline.
            if (Files.exists(f)) customName = Files.readString(f).trim();
        } catch (IOException e) {
            customName = "";
        }
    }

    public static void save() {
        try {
            Path f = nameFile();
            // The folder is created first so that writeString does not fail when it does not exist
            // yet.
            Files.createDirectories(f.getParent());
            Files.writeString(f, customName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("replace", "Replace", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Replace your name in chat and UI"));
        addSetting(new Setting("hidenametag", "Hide Nametag", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide your own nametag"));
        addSetting(new Setting("replacement", "Name", 0, "You", "Streamer", "Player", "Anonymous", "Redacted").tip("Name to replace yours with"));
    }

    public String getReplacement() {
        return customName.isEmpty() ? getSetting("replacement").getModeName() : customName;
    }

    public void setReplacement(String name) {
        // This only changes the Name mode, so it has no visible effect while customName is
        // non-empty.
        getSetting("replacement").setModeName(name);
    }

    public boolean shouldReplace() {
        return getSetting("replace").asBoolean();
    }

    public boolean shouldHideNametag() {
        return getSetting("hidenametag").asBoolean();
    }
}
