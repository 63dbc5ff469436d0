package calridor.mixin;

import io.netty.channel.ChannelHandlerContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;

@Mixin(net.minecraft.class_2535.class)
public class MixinClientConnection {

    private static final net.minecraft.class_310 sfClient = net.minecraft.class_310.method_1551();

    @Inject(method = "send(Lnet/minecraft/network/packet/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void onSendPacket(net.minecraft.class_2596<?> packet, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;

        calridor.module.movement.FakeLag fakeLag = CalridorClient.getInstance().getModuleManager() != null ? (calridor.module.movement.FakeLag) CalridorClient.getInstance().getModuleManager().getModule("FakeLag") : null;
        if (fakeLag != null && fakeLag.onPacketOut(packet)) {
            ci.cancel();
            return;
        }

        boolean replaying = fakeLag != null && fakeLag.isReplaying();

        if (CalridorClient.getInstance().getModuleManager() != null && CalridorClient.getInstance().getModuleManager().onPacketSend(packet)) {
            ci.cancel();
            return;
        }

        if (!replaying && calridor.util.MovementBlocker.onPacketSend(packet)) {
            ci.cancel();
            return;
        }

        if (!calridor.util.SanityFilter.isEnabled()) return;

        if (packet instanceof net.minecraft.class_2828 move) {
            if (move.method_36171()) {
                double x = move.method_12269(0.0);
                double y = move.method_12268(0.0);
                double z = move.method_12274(0.0);
                if (Double.isNaN(x) || Double.isInfinite(x) ||
                    Double.isNaN(y) || Double.isInfinite(y) ||
                    Double.isNaN(z) || Double.isInfinite(z)) {
                    if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked PlayerMoveC2SPacket with NaN/Inf position");
                    ci.cancel();
                    return;
                }
            }
            if (move.method_36172()) {
                float p = move.method_12270(0.0f);
                if (Float.isNaN(p) || Float.isInfinite(p) || p > 90.0f || p < -90.0f) {
                    if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked PlayerMoveC2SPacket with invalid pitch=" + p);
                    ci.cancel();
                    return;
                }
            }
        }

        if (sfClient.field_1755 != null && !replaying) {
            if (packet instanceof net.minecraft.class_2885) {
                if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked block interaction packet while screen open");
                ci.cancel();
            } else if (packet instanceof net.minecraft.class_2824) {
                if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked entity interaction packet while screen open");
                ci.cancel();
            } else if (packet instanceof net.minecraft.class_2846) {
                if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked player action packet while screen open");
                ci.cancel();
            }
        }
    }

    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/packet/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void onChannelRead(ChannelHandlerContext ctx, net.minecraft.class_2596<?> packet, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;

        // Login profile dump (developer mode only).
        if (packet instanceof net.minecraft.class_2901 loginSuccess && calridor.module.Module.isDeveloperMode()) {
            com.mojang.authlib.GameProfile profile = loginSuccess.comp_2363();
            System.out.println("[LoginSuccess] ====== LOGIN SUCCESS PACKET ======");
            System.out.println("[LoginSuccess] Profile Name: " + profile.name());
            System.out.println("[LoginSuccess] Profile UUID: " + profile.id());

            com.mojang.authlib.properties.PropertyMap properties = profile.properties();
            if (properties != null && !properties.isEmpty()) {
                System.out.println("[LoginSuccess] Properties (" + properties.size() + "):");
                for (String key : properties.keySet()) {
                    System.out.println("[LoginSuccess]   - Key: " + key);
                    for (com.mojang.authlib.properties.Property prop : properties.get(key)) {
                        System.out.println("[LoginSuccess]     Name: " + prop.name());
                        System.out.println("[LoginSuccess]     Value: " + prop.value());
                        System.out.println("[LoginSuccess]     Signature: " + prop.signature());
                    }
                }
            } else {
                System.out.println("[LoginSuccess] Properties: (none)");
            }
            System.out.println("[LoginSuccess] ======================================");
        }

        // Server brand (developer mode only).
        if (packet instanceof net.minecraft.class_2658 payload
                && calridor.module.Module.isDeveloperMode()
                && payload.comp_1646().method_56479().comp_2242().equals(net.minecraft.class_2960.method_60655("minecraft", "brand"))) {
            System.out.println("[Brand] Server brand: " + payload.comp_1646());
        }

        calridor.module.combat.Backtrack bt = calridor.module.combat.Backtrack.getInstance();
        if (bt != null && bt.offerIncoming(packet)) {
            ci.cancel();
            return;
        }

        if (CalridorClient.getInstance().getModuleManager() != null && CalridorClient.getInstance().getModuleManager().onPacketReceive(packet)) {
            ci.cancel();
            return;
        }

        if (packet instanceof net.minecraft.class_2684
                || packet instanceof net.minecraft.class_2777
                || packet instanceof net.minecraft.class_10264) {
            if (bt != null && bt.interceptPacket(packet)) {
                ci.cancel();
                return;
            }
        }

        if (packet instanceof net.minecraft.class_2743 vel) {
            calridor.module.combat.CrystalAura ca = calridor.module.combat.CrystalAura.getInstance();
            if (ca != null && sfClient.field_1724 != null) {
                try {
                    java.lang.reflect.Field idField = net.minecraft.class_2743.class.getDeclaredField("field_12564");
                    idField.setAccessible(true);
                    if (idField.getInt(vel) == sfClient.field_1724.method_5628()) {
                        float scale = ca.getVelocityScale();
                        if (scale < 0.01f) {
                            ci.cancel();
                            return;
                        }
                        if (scale < 0.99f) {
                            java.lang.reflect.Field vxField = net.minecraft.class_2743.class.getDeclaredField("field_12563");
                            vxField.setAccessible(true);
                            vxField.setInt(vel, (int) (vxField.getInt(vel) * scale));

                            java.lang.reflect.Field vyField = net.minecraft.class_2743.class.getDeclaredField("field_12562");
                            vyField.setAccessible(true);
                            vyField.setInt(vel, (int) (vyField.getInt(vel) * scale));

                            java.lang.reflect.Field vzField = net.minecraft.class_2743.class.getDeclaredField("field_12561");
                            vzField.setAccessible(true);
                            vzField.setInt(vel, (int) (vzField.getInt(vel) * scale));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (packet instanceof net.minecraft.class_2708) {
            if (bt != null && bt.isEnabled()) bt.requestFlush();
            calridor.module.ModuleManager mm = CalridorClient.getInstance().getModuleManager();
            if (mm != null) {
                calridor.module.misc.PvPStats pvpStats = (calridor.module.misc.PvPStats) mm.getModule("PvPStats");
                if (pvpStats != null) pvpStats.onRespawnTeleport();
            }
        }
    }
}
