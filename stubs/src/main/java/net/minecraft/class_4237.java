package net.minecraft;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

/** Stand-in of the host (Minecraft's SoundLoader, intermediary class_4237): has no Ogg decoder, so a stream it would open itself is absent. */
public class class_4237 {
    /** SoundLoader.loadStreamed. */
    public CompletableFuture<class_4234> method_19744(class_2960 id, boolean repeatInstantly) {
        var cir = standin.Hooks.<CompletableFuture<class_4234>>headReturnable(this, "loadStreamed", id, repeatInstantly);
        if (cir.isCancelled()) return cir.getReturnValue();
        // This fails even for sounds that exist, where Minecraft opens the resource.
        return standin.Hooks.returnValue(this, "loadStreamed",
                CompletableFuture.failedFuture(new FileNotFoundException(String.valueOf(id))), id, repeatInstantly);
    }
}
