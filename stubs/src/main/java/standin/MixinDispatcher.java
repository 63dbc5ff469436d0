package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host (Fabric's mixin runtime, in its plainest form): mixins can't be woven into
 * the stand-in, so this reads calridor.mixins.json, finds each {@code @Inject(method, at = HEAD|TAIL|RETURN)}
 * handler and calls it where the stand-in game fires it (see {@link Hooks}). One mixin instance is kept
 * per target object; {@code @Shadow} fields are copied from the target before the call and back after.
 * A handler that casts {@code this} to the game class, or calls a shadowed game method, can't run this
 * way: it is reported once and then left out. {@code @Redirect}/{@code @ModifyVariable} are not dispatched.
 */
final class MixinDispatcher {
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    private static final class Handler {
        Class<?> target;
        Class<?> mixin;
        String method;
        String at;
        Method m;
        List<Field> shadows;
        boolean off;
    }

    private static List<Handler> handlers;
    private static final Map<Class<?>, Map<Object, Object>> instances = new java.util.HashMap<>();
    private static final Loader loader = new Loader();

    private MixinDispatcher() {}

    static synchronized void fire(Object self, String method, String at, CallbackInfo ci, Object... args) {
        if (handlers == null) handlers = load();
        Class<?> selfClass = self instanceof Class<?> c ? c : self.getClass();
        // Handlers run in config order, then class-file order; @Mixin priority is never read.
        for (Handler h : handlers) {
            // Subclasses match too, so a handler on a superclass fires for a subclass's own method
            // of that name, which Mixin would only reach through a super call.
            if (h.off || !h.method.equals(method) || !h.at.equals(at) || !h.target.isAssignableFrom(selfClass)) continue;
            if (ci.isCancelled()) return;
            call(h, self instanceof Class<?> ? null : self, ci, args);
        }
    }

    private static void call(Handler h, Object self, CallbackInfo ci, Object[] args) {
        try {
            Object inst = null;
            if (!Modifier.isStatic(h.m.getModifiers())) {
                inst = instances.computeIfAbsent(h.mixin, k -> new IdentityHashMap<>())
                        .computeIfAbsent(self == null ? h.target : self, k -> create(h.mixin));
                if (self != null) copy(h.shadows, self, inst, true);
            }
            Class<?>[] types = h.m.getParameterTypes();
            Object[] pass = new Object[types.length];
            // (target's arguments..., ci, captured locals...) or just (ci); locals stay null
            int ciIndex = types.length == 1 ? 0 : Math.min(args.length, types.length - 1);
            System.arraycopy(args, 0, pass, 0, ciIndex);
            pass[ciIndex] = ci;
            h.m.invoke(inst, pass);
            if (inst != null && self != null) copy(h.shadows, inst, self, false);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if ((t instanceof ClassCastException && String.valueOf(t.getMessage()).contains(h.mixin.getName()))
                    || t instanceof UnsupportedOperationException) {
                h.off = true;
                System.out.println("[mixin] " + h.mixin.getSimpleName() + "." + h.m.getName()
                        + " needs the woven game class; not run on the stand-in");
                return;
            }
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error err) throw err;
            throw new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object create(Class<?> mixin) {
        try {
            var c = mixin.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void copy(List<Field> shadows, Object from, Object to, boolean fromTarget) throws IllegalAccessException {
        for (Field mf : shadows) {
            // Matched by the mixin field's exact name, without Mixin's shadow$ prefix handling.
            Field tf = field(fromTarget ? from.getClass() : to.getClass(), mf.getName());
            // A shadow with no target field is skipped quietly, where Mixin refuses to apply the
            // mixin.
            if (tf == null) continue;
            if (fromTarget) mf.set(to, tf.get(from));
            else if (!Modifier.isFinal(tf.getModifiers())) tf.set(to, mf.get(from));
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static List<Handler> load() {
        List<Handler> out = new ArrayList<>();
        try (InputStream in = MixinDispatcher.class.getClassLoader().getResourceAsStream("calridor.mixins.json")) {
            if (in == null) return out;
            JsonObject cfg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = cfg.get("package").getAsString();
            // Only these two lists are read; a "server" list and a config plugin are ignored,
            // unlike Mixin.
            for (String key : new String[]{"mixins", "client"}) {
                if (!cfg.has(key)) continue;
                for (JsonElement e : cfg.getAsJsonArray(key)) read(pkg + "." + e.getAsString(), out);
            }
        } catch (Exception e) {
            throw new RuntimeException("reading calridor.mixins.json", e);
        }
        return out;
    }

    private static void read(String name, List<Handler> out) throws Exception {
        byte[] bytes;
        try (InputStream in = MixinDispatcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return;
            bytes = in.readAllBytes();
        }
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        // Interface mixins, such as @Accessor and @Invoker ones, are not applied, so the game
        // classes here never implement them.
        if ((cn.access & Opcodes.ACC_INTERFACE) != 0) return;
        List<Class<?>> targets = new ArrayList<>();
        for (AnnotationNode a : annotations(cn.visibleAnnotations, cn.invisibleAnnotations)) {
            if (!a.desc.equals(MIXIN)) continue;
            // Only class literals in value are read; classes named as strings in @Mixin's targets
            // attribute get no handler.
            for (Object t : list(value(a, "value"))) targets.add(Class.forName(((Type) t).getClassName()));
        }
        Class<?> mixin = (cn.access & Opcodes.ACC_ABSTRACT) != 0 ? loader.concrete(name, cn) : Class.forName(name);
        List<Field> shadows = new ArrayList<>();
        for (FieldNode f : cn.fields) {
            for (AnnotationNode a : annotations(f.visibleAnnotations, f.invisibleAnnotations)) {
                if (a.desc.equals(SHADOW)) {
                    Field mf = mixin.getDeclaredField(f.name);
                    mf.setAccessible(true);
                    if (!Modifier.isStatic(mf.getModifiers())) shadows.add(mf);
                }
            }
        }
        for (MethodNode mn : cn.methods) {
            for (AnnotationNode a : annotations(mn.visibleAnnotations, mn.invisibleAnnotations)) {
                if (!a.desc.equals(INJECT)) continue;
                Method m = method(mixin, mn);
                for (Object atNode : list(value(a, "at"))) {
                    // Only the point's value is kept: shift, ordinal and target are ignored, and
                    // points other than HEAD, TAIL and RETURN are never fired by Hooks.
                    String at = String.valueOf(value((AnnotationNode) atNode, "value"));
                    for (Object target : list(value(a, "method"))) {
                        String method = String.valueOf(target);
                        int p = method.indexOf('(');
                        // The descriptor is dropped, so every overload with that name fires the
                        // handler; Mixin matches the descriptor when one is given.
                        if (p >= 0) method = method.substring(0, p);
                        for (Class<?> t : targets) {
                            Handler h = new Handler();
                            h.target = t;
                            h.mixin = mixin;
                            h.method = method;
                            h.at = at;
                            h.m = m;
                            h.shadows = shadows;
                            out.add(h);
                        }
                    }
                }
            }
        }
    }

    private static Method method(Class<?> c, MethodNode mn) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(mn.name) && Type.getMethodDescriptor(m).equals(mn.desc)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException(c.getName() + "." + mn.name);
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> a, List<AnnotationNode> b) {
        List<AnnotationNode> out = new ArrayList<>();
        if (a != null) out.addAll(a);
        if (b != null) out.addAll(b);
        return out;
    }

    private static Object value(AnnotationNode a, String key) {
        if (a.values == null) return null;
        for (int i = 0; i + 1 < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object v) {
        if (v == null) return List.of();
        return v instanceof List<?> l ? l : List.of(v);
    }

    /** Loads an abstract mixin class made concrete: its abstract (shadowed) methods throw when called. */
    private static final class Loader extends ClassLoader {
        Loader() {
            super(MixinDispatcher.class.getClassLoader());
        }

        Class<?> concrete(String name, ClassNode cn) {
            cn.access &= ~Opcodes.ACC_ABSTRACT;
            for (MethodNode mn : cn.methods) {
                if ((mn.access & Opcodes.ACC_ABSTRACT) == 0) continue;
                mn.access &= ~Opcodes.ACC_ABSTRACT;
                InsnList body = new InsnList();
                body.add(new TypeInsnNode(Opcodes.NEW, "java/lang/UnsupportedOperationException"));
                body.add(new InsnNode(Opcodes.DUP));
                body.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/UnsupportedOperationException", "<init>", "()V", false));
                body.add(new InsnNode(Opcodes.ATHROW));
                mn.instructions = body;
                mn.maxStack = 2;
                mn.maxLocals = Type.getArgumentsAndReturnSizes(mn.desc) >> 2;
            }
            ClassWriter cw = new ClassWriter(0);
            cn.accept(cw);
            byte[] b = cw.toByteArray();
            return defineClass(name, b, 0, b.length);
        }
    }
}
