package calridor.mixin;

import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.misc.AutoChatGame;
import calridor.module.misc.MentionPing;
import calridor.module.misc.PvPStats;
import calridor.module.misc.StreamerMode;

/*
 * Bridge incoming chat into PvPStats, MentionPing and AutoChatGame, and into StreamerMode
 * so the local username can be replaced in received chat. A line containing the name is
 * cancelled and re-added with the name replaced.
 */
@Mixin(class_338.class)
public class MixinChatHud {

    private static boolean suppressNext = false;

    @Inject(method = "addMessage(Lnet/minecraft/text/Text;Lnet/minecraft/network/message/MessageSignatureData;Lnet/minecraft/client/gui/hud/MessageIndicator;)V",
            at = @At("HEAD"), cancellable = true)
    private void onAddMessage(class_2561 message, class_7469 signature,
                              class_7591 indicator, CallbackInfo ci) {
        if (suppressNext) {
            suppressNext = false;
            return;
        }

        // deliver the incoming chat line to the listeners before any replacement occurs.
        String msgStr = message.getString();
        if (!msgStr.isEmpty()) {
            getPvPStats().ifPresent(stats -> stats.processChatMessage(msgStr));
            // chat ping for mentions.
            MentionPing.onChatMessage(msgStr);
            // auto chat game: scan the line for a prompt to answer.
            AutoChatGame.onChatMessage(msgStr);
        }

        StreamerMode sm = getStreamerMode();
        if (sm == null || !sm.isEnabled() || !sm.shouldReplace()) return;

        String name = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5477().getString() : "";
        if (name.isEmpty()) return;
        if (!msgStr.contains(name)) return;

        String replaced = msgStr.replace(name, sm.getReplacement());

        // cancel the vanilla add so the original never hits the chat log,
        // then rebuild and inject the sanitized line ourselves.
        ci.cancel();
        suppressNext = true;
        class_310.method_1551().field_1705.method_1743()
                .method_1812(class_2561.method_43470(replaced));
    }

    private static StreamerMode getStreamerMode() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return (StreamerMode) CalridorClient.getInstance().getModuleManager().getModule("StreamerMode");
    }

    private static Optional<PvPStats> getPvPStats() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return Optional.empty();
        if (CalridorClient.getInstance().getModuleManager() == null) return Optional.empty();
        Module mod = CalridorClient.getInstance().getModuleManager().getModule("PvPStats");
        return (mod instanceof PvPStats) ? Optional.of((PvPStats) mod) : Optional.empty();
    }
}
