package standin;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stand-in of the host: fires the mod's {@code @Inject} handlers where the game would run them.
 * A stand-in method of a mixin target calls these with the yarn name the mixin's {@code method}
 * string uses (e.g. "tick", "sendChatMessage"), its own arguments, and {@code this}
 * (or the target's Class for a static method).
 */
public final class Hooks {
    private Hooks() {}

    /** HEAD of a void method; true when a handler cancelled it (the caller then returns at once). */
    public static boolean head(Object self, String method, Object... args) {
        // Always cancellable, even for a handler whose @Inject lacks cancellable = true; Mixin
        // would throw on that handler's cancel().
        CallbackInfo ci = new CallbackInfo(method, true);
        MixinDispatcher.fire(self, method, "HEAD", ci, args);
        return ci.isCancelled();
    }

    /** TAIL / RETURN of a void method. */
    public static void tail(Object self, String method, Object... args) {
        CallbackInfo ci = new CallbackInfo(method, true);
        MixinDispatcher.fire(self, method, "TAIL", ci, args);
        MixinDispatcher.fire(self, method, "RETURN", ci, args);
    }

    /** HEAD of a method with a value; when {@code isCancelled()} the caller returns {@code getReturnValue()}. */
    public static <R> CallbackInfoReturnable<R> headReturnable(Object self, String method, Object... args) {
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true);
        MixinDispatcher.fire(self, method, "HEAD", cir, args);
        return cir;
    }

    /** RETURN / TAIL of a method with a value: handlers may replace the value, which is returned. */
    public static <R> R returnValue(Object self, String method, R value, Object... args) {
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true, value);
        MixinDispatcher.fire(self, method, "RETURN", cir, args);
        MixinDispatcher.fire(self, method, "TAIL", cir, args);
        return cir.getReturnValue();
    }
}
