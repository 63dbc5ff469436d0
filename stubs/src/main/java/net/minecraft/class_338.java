package net.minecraft;

import standin.Hooks;
import standin.Record;

/** Stand-in of the host (Minecraft's ChatHud, intermediary class_338): each line added is recorded as "[chat] text". */
public class class_338 {
    /** addMessage(Text) */
    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }

    /** addMessage(Text, MessageSignatureData, MessageIndicator) */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        if (Hooks.head(this, "addMessage", message, signature, indicator)) return;
        // Logs the text; no chat line is shown or kept.
        Record.log("chat", message.getString());
        Hooks.tail(this, "addMessage", message, signature, indicator);
    }
}
