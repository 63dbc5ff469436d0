package net.minecraft;

import standin.Record;

/**
 * Stand-in of the host (Minecraft's ConnectScreen, intermediary class_412): a connect is recorded, not made;
 * the server info becomes the client's current server entry, as the game sets it.
 */
public class class_412 {
    /** connect(parent, client, address, info, quickPlay, cookieStorage) */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, Object cookieStorage) {
        // No connection is opened.
        Record.log("connect", info.field_3761);
        client.currentServerEntry = info;
    }
}
