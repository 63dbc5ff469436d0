package calridor.module.misc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3966;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.FastMath;

public class AimRecorder extends calridor.module.Module {
    private PrintWriter writer;
    private boolean headerWritten;

    public static class RecordFrame {
        int tick;
        float playerYaw, playerPitch;
        float deltaYaw, deltaPitch;
        float targetYaw, targetPitch;
        double distance;
        double targetVelX, targetVelY, targetVelZ;
        boolean attacking;
        boolean onTarget;
    }

    private final List<RecordFrame> buffer = new ArrayList<>();
    private float prevYaw, prevPitch;
    private boolean initialized;
    private int framesCollected;
    private int framesDumped;
    private Path currentFilePath;
    private AntiBot cachedAntiBot;

    public AimRecorder() {
        super("AimRecorder", "Records aim data during combat for analysis and replay", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("combatonly", "Combat Only", 1, 0, 1, 1, Setting.Type.BOOLEAN)
            .tip("Only record when in combat"));
        addSetting(new Setting("combatticks", "Combat Ticks", 60, 10, 200, 10, Setting.Type.SLIDER)
            .tip("Ticks after last attack to keep recording")
            .visible(this::combatOnly));
        addSetting(new Setting("targetFrames", "Target Frames", 3600, 600, 7200, 300, Setting.Type.SLIDER)
            .tip("How many frames to record before bar fills (3600 = 3min at 20tps)"));
        addSetting(new Setting("showBar", "Show Progress Bar", 1, 0, 1, 1, Setting.Type.BOOLEAN)
            .tip("Show recording progress bar above hotbar"));
    }

    private boolean combatOnly() {
        return getSetting("combatonly").asBoolean();
    }

    @Override
    public void onEnable() {
        buffer.clear();
        headerWritten = false;
        initialized = false;
        framesCollected = 0;
        framesDumped = 0;
        currentFilePath = null;

        // Create unique file for this session
        try {
            Path dir = Paths.get("calridor", "aimrecordings");
            Files.createDirectories(dir);
            String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            currentFilePath = dir.resolve("aim_" + ts + ".csv");
            writer = new PrintWriter(new FileWriter(currentFilePath.toFile()));
        } catch (IOException e) {
            System.err.println("[AimRecorder] Failed to create file: " + e.getMessage());
            setEnabled(false);
        }
    }

    @Override
    public void onDisable() {
        flush();
        if (writer != null) {
            writer.close();
            writer = null;
        }
        System.out.println("[AimRecorder] Saved " + framesDumped + " frames");
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (writer == null) return;

        int combatTicks = (int) getSetting("combatticks").value;
        boolean combatOnly = getSetting("combatonly").asBoolean();

        class_1309 target = findTarget();
        if (target == null) {
            // No target: record idle frame
            if (combatOnly && !recentlyInCombat(combatTicks)) return;
            if (!initialized) {
                prevYaw = mc.field_1724.method_36454();
                prevPitch = mc.field_1724.method_36455();
                initialized = true;
            }
            RecordFrame frame = new RecordFrame();
            frame.tick = mc.field_1724.field_6012;
            frame.playerYaw = mc.field_1724.method_36454();
            frame.playerPitch = mc.field_1724.method_36455();
            frame.deltaYaw = class_3532.method_15393(mc.field_1724.method_36454() - prevYaw);
            frame.deltaPitch = mc.field_1724.method_36455() - prevPitch;
            frame.distance = -1;
            frame.attacking = mc.field_1690.field_1886.method_1434();
            frame.onTarget = false;
            buffer.add(frame);
            prevYaw = mc.field_1724.method_36454();
            prevPitch = mc.field_1724.method_36455();
            framesCollected++;
            if (buffer.size() > 60) flush();
            return;
        }

        if (!initialized) {
            prevYaw = mc.field_1724.method_36454();
            prevPitch = mc.field_1724.method_36455();
            initialized = true;
        }

        class_243 eye = mc.field_1724.method_33571();
        class_243 tPos = target.method_33571();
        double dx = tPos.field_1352 - eye.field_1352, dy = tPos.field_1351 - eye.field_1351, dz = tPos.field_1350 - eye.field_1350;
        double hd = FastMath.sqrt(dx * dx + dz * dz);
        float tYaw = (float) (FastMath.atan2(-dx, dz) * (180 / Math.PI));
        float tPitch = (float) (-FastMath.atan2(dy, hd) * (180 / Math.PI));

        RecordFrame frame = new RecordFrame();
        frame.tick = mc.field_1724.field_6012;
        frame.playerYaw = mc.field_1724.method_36454();
        frame.playerPitch = mc.field_1724.method_36455();
        frame.deltaYaw = class_3532.method_15393(mc.field_1724.method_36454() - prevYaw);
        frame.deltaPitch = mc.field_1724.method_36455() - prevPitch;
        frame.targetYaw = tYaw;
        frame.targetPitch = tPitch;
        frame.distance = mc.field_1724.method_5739(target);
        frame.targetVelX = target.method_18798().field_1352;
        frame.targetVelY = target.method_18798().field_1351;
        frame.targetVelZ = target.method_18798().field_1350;
        frame.attacking = mc.field_1690.field_1886.method_1434();
        frame.onTarget = mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1331
            && ((class_3966) mc.field_1765).method_17782() == target;

        buffer.add(frame);
        prevYaw = mc.field_1724.method_36454();
        prevPitch = mc.field_1724.method_36455();
        framesCollected++;

        if (buffer.size() >= 60) {
            flush();
        }
    }

    private void flush() {
        if (writer == null || buffer.isEmpty()) return;
        if (!headerWritten) {
            writer.println("tick,playerYaw,playerPitch,deltaYaw,deltaPitch,targetYaw,targetPitch,distance,targetVx,targetVy,targetVz,attacking,onTarget");
            headerWritten = true;
        }
        for (RecordFrame f : buffer) {
            writer.printf(Locale.ROOT, "%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.2f,%.4f,%.4f,%.4f,%d,%d%n",
                f.tick, f.playerYaw, f.playerPitch, f.deltaYaw, f.deltaPitch,
                f.targetYaw, f.targetPitch, f.distance,
                f.targetVelX, f.targetVelY, f.targetVelZ,
                f.attacking ? 1 : 0, f.onTarget ? 1 : 0);
        }
        framesDumped += buffer.size();
        buffer.clear();
    }

    private boolean recentlyInCombat(int ticks) {
        if (mc.field_1724.field_6235 > 0) return true;
        return false;
    }

    private class_1309 findTarget() {
        return Targeting.get().getTarget(8.0);
    }

    @Override
    public void onAttack(class_1309 target) {}

    // --- Progress tracking ---

    public float getProgress() {
        int target = (int) getSetting("targetFrames").value;
        if (target <= 0) return 1f;
        return Math.min(1f, (float) framesCollected / target);
    }

    public int getFramesCollected() {
        return framesCollected;
    }

    public int getTargetFrames() {
        return (int) getSetting("targetFrames").value;
    }

    // --- Load recordings ---

    public static List<RecordFrame> loadRecording(String path) {
        List<RecordFrame> frames = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) { first = false; continue; }
                String[] p = line.split(",");
                if (p.length < 13) continue;
                RecordFrame f = new RecordFrame();
                f.tick = Integer.parseInt(p[0]);
                f.playerYaw = Float.parseFloat(p[1]);
                f.playerPitch = Float.parseFloat(p[2]);
                f.deltaYaw = Float.parseFloat(p[3]);
                f.deltaPitch = Float.parseFloat(p[4]);
                f.targetYaw = Float.parseFloat(p[5]);
                f.targetPitch = Float.parseFloat(p[6]);
                f.distance = Double.parseDouble(p[7]);
                f.targetVelX = Double.parseDouble(p[8]);
                f.targetVelY = Double.parseDouble(p[9]);
                f.targetVelZ = Double.parseDouble(p[10]);
                f.attacking = Integer.parseInt(p[11]) != 0;
                f.onTarget = Integer.parseInt(p[12]) != 0;
                frames.add(f);
            }
        } catch (IOException e) {
            System.err.println("[AimRecorder] Failed to load: " + e.getMessage());
            return null;
        }
        return frames;
    }

    // --- Rendering progress bar ---

    public void renderBar(class_332 ctx) {
        if (!getSetting("showBar").asBoolean()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        float progress = getProgress();
        int target = getTargetFrames();
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int barW = 100, barH = 4;
        int bx = (sw - barW) / 2;
        int by = sh - 32;

        String label = "Recording: " + framesCollected + "/" + target;
        ctx.method_25294(bx, by, bx + barW, by + barH, 0x80444444);
        int fillW = (int) (barW * progress);
        int color = progress >= 1f ? 0xFF55FF55 : 0xFF85A5FF;
        ctx.method_25294(bx, by, bx + fillW, by + barH, color);
        ctx.method_25303(client.field_1772, label, bx + barW / 2 - client.field_1772.method_1727(label) / 2, by - 10, 0xFFCCCCCC);
    }
}
