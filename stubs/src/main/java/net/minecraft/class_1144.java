package net.minecraft;

/** Stand-in of the host (Minecraft's SoundManager, intermediary class_1144): records what is played and stopped. */
public class class_1144 {
    /** SoundManager.play. */
    public void method_4873(class_1113 sound) {
        standin.Record.log("sound", String.valueOf(sound));
    }

    /** SoundManager.stop. */
    public void method_4870(class_1113 sound) {
        standin.Record.log("sound", "stop " + sound);
    }
}
