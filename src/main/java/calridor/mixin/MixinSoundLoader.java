package calridor.mixin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.music.MusicLibrary;

/**
 * Serves {@code calridor_music:<track>} sound ids by opening the track from
 * {@link MusicLibrary} on a worker thread. The injection at HEAD short-circuits,
 * so vanilla never tries to resolve these ids through the resource manager.
 */
@Mixin(class_4237.class)
public class MixinSoundLoader {

    @Inject(method = "loadStreamed", at = @At("HEAD"), cancellable = true)
    private void calridor$loadCalridorMusic(class_2960 id, boolean repeatInstantly,
                                              CallbackInfoReturnable<CompletableFuture<class_4234>> cir) {
        if (id == null || !"calridor_music".equals(id.method_12836())) return;
        cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
            class_4234 stream = MusicLibrary.get().openSeeked(id.method_12832());
            if (stream == null) throw new UncheckedIOException(new IOException("unknown track " + id));
            return stream;
        }, class_156.method_55473()));
    }
}
