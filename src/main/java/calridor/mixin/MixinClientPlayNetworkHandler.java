package calridor.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.command.CommandHandler;

@Mixin(net.minecraft.class_634.class)
public class MixinClientPlayNetworkHandler {

    @Inject(method = "sendChatMessage", at = @At("HEAD"), cancellable = true)
    private void onSendChatMessage(String content, CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;

        if (content.startsWith(".")) {
            if (CommandHandler.handle(content)) {
                ci.cancel();
            }
        } else {
            calridor.module.misc.MentionPing.onSentOwnMessage(content);
            calridor.module.ModuleManager mm2 = CalridorClient.getInstance().getModuleManager();
            if (mm2 != null) {
                calridor.module.Module irc = mm2.getModule("IRC");
                if (irc != null && irc.isEnabled()) {
                    calridor.module.client.IRC.send(content);
                    ci.cancel();
                }
            }
        }
    }

    @Inject(method = "sendChatCommand", at = @At("HEAD"), cancellable = true)
    private void onSendChatCommand(String command, CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        if (command.equals("quitgame")) {
            calridor.game.GameEngine.get().stop();
            ci.cancel();
        }
    }

    @Inject(method = "onEntityDamage", at = @At("TAIL"))
    private void onEntityDamage(net.minecraft.class_8143 packet, CallbackInfo ci) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null) return;
        net.minecraft.class_1297 victim = client.field_1687.method_8469(packet.comp_1267());
        net.minecraft.class_1297 cause = client.field_1687.method_8469(packet.comp_1269());
        if (victim == null || !(cause instanceof net.minecraft.class_1657 attacker)) return;
        calridor.detect.ScanManager.get().recordHit(attacker, victim);
    }

    @Inject(method = "onEntityAnimation", at = @At("TAIL"))
    private void onEntityAnimation(net.minecraft.class_2616 packet, CallbackInfo ci) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null) return;
        if (packet.method_11267() != 0) return;
        net.minecraft.class_1297 e = client.field_1687.method_8469(packet.method_11269());
        if (e instanceof net.minecraft.class_1657 p) calridor.detect.ScanManager.get().recordSwing(p);
    }
}
