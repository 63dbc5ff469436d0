package calridor.module.movement;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.misc.AutoTotem;
import calridor.util.InputSim;

public class Dive extends calridor.module.Module {

  private int stage, stageTicks, savedSlot = -1;

  private boolean instant, restoreOffhand;

  private int instantStage, instantWait, instantWaitNext;

  private int originalSlot = -1, windChargeSlot = -1, pearlSlot = -1;

  private class_1792 originalOffhandItem;

  private boolean aimingUp;

  // Silent aim: pitch overridden just around packet transmission
  private boolean pitchOverridden;
  private float savedPacketPitch;

  private boolean yawOverridden;
  private float savedPacketYaw;

  private boolean pitchVisiblyChanged;
  private float savedVisiblePitch;

  private boolean useQueued;
  private boolean swapQueued;

  private static Dive instance;

  public Dive() {
    super("Dive", "Wind charge + ender pearl dive bomb", Category.MOVEMENT);
    instance = this;
  }

  @Override
  protected void initSettings() {
    addSetting(new Setting("autojump", "Auto Jump", 1, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Auto jump while the dive bomb runs"));
    addSetting(new Setting("silent", "Silent Aim", 1, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Aim straight up without visibly turning"));
    addSetting(new Setting("restoreaim", "Restore Aim", 1, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Return to your previous aim when the dive ends (off = keep looking up)"));
    addSetting(new Setting("instant", "Instant", 0, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Use pearl in main hand + wind charge in off hand (no hotbar switching)"));
    addSetting(new Setting("delay", "Tick Delay", 2, 0, 6, 1, Setting.Type.SLIDER)
        .tip("Ticks between the pearl and the wind charge"));
    addSetting(new Setting("switchback", "Switch Back", 1, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Restore the previous hotbar slot after"));
    addSetting(new Setting("suppress", "Stop Movement", 1, 0, 1, 1, Setting.Type.BOOLEAN)
        .tip("Zero directional movement while active so throws go straight up"));
  }

  /** Whether directional movement should be zeroed while the dive runs. */
  public static boolean isSuppressingMovement() {
    return instance != null && instance.isEnabled() && instance.getSetting("suppress").asBoolean();
  }

  @Override
  public void onEnable() {
    if (mc.field_1724 == null) return;
    aimingUp = true;
    instant = getSetting("instant").asBoolean();
    savedSlot = mc.field_1724.method_31548().method_67532();
    originalSlot = savedSlot;
    windChargeSlot = findSlot(class_1802.field_49098);
    pearlSlot = findSlot(class_1802.field_8634);
    restoreOffhand = !mc.field_1724.method_6079().method_31574(class_1802.field_49098);
    originalOffhandItem = mc.field_1724.method_6079().method_7909();
    savedVisiblePitch = mc.field_1724.method_36455();
    stage = 0; stageTicks = 0;
    instantStage = 0; instantWait = 0; instantWaitNext = 0;
    pitchOverridden = false; yawOverridden = false; pitchVisiblyChanged = false;

    // Keep AutoTotem from re-equipping the offhand while the instant dive swaps it
    if (instant) AutoTotem.blocked = true;
  }

  @Override
  public void onDisable() {
    AutoTotem.blocked = false;
    aimingUp = false;
    useQueued = false;
    swapQueued = false;

    if (getSetting("restoreaim").asBoolean()) {
      if (pitchOverridden && mc.field_1724 != null) mc.field_1724.method_36457(savedPacketPitch);
      if (pitchVisiblyChanged && mc.field_1724 != null) { mc.field_1724.method_36457(savedVisiblePitch); pitchVisiblyChanged = false; }
      if (yawOverridden && mc.field_1724 != null) mc.field_1724.method_36456(savedPacketYaw);
    } else {
      if (mc.field_1724 != null) { mc.field_1724.method_36457(-89.9f); mc.field_1724.method_36456(-89.9f); }
    }
    pitchOverridden = false;
    yawOverridden = false;

    if (savedSlot != -1 && getSetting("switchback").asBoolean() && mc.field_1724 != null
      && mc.field_1724.method_31548().method_67532() != savedSlot)
      mc.field_1724.method_31548().method_61496(savedSlot);
    savedSlot = -1;
  }

  @Override
  public void onPreMotion() {
    if (mc.field_1724 == null || !aimingUp) return;
    if (getSetting("silent").asBoolean()) {
      // aim straight up for the outgoing movement packet
      savedPacketYaw = mc.field_1724.method_36454();
      savedPacketPitch = mc.field_1724.method_36455();
      mc.field_1724.method_36456(-89.9f);
      mc.field_1724.method_36457(-89.9f);
      yawOverridden = true;
      pitchOverridden = true;
    }

    if (swapQueued) {
      swapQueued = false;
      try {
        mc.method_1562().method_52787(new class_2846(
            class_2846.class_2847.field_12969,
            class_2338.field_10980, class_2350.field_11033));
      } catch (Throwable ignored) {}
    }

    if (useQueued) {
      useQueued = false;
      try {
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        mc.field_1724.method_6104(class_1268.field_5808);
      } catch (Throwable ignored) {}
    }
  }

  @Override
  public void onPostMotion() {
    if (pitchOverridden && mc.field_1724 != null) {
      // put back aim after the packet is sent
      mc.field_1724.method_36456(savedPacketYaw);
      mc.field_1724.method_36457(savedPacketPitch);
      yawOverridden = false;
      pitchOverridden = false;
    }
  }

  @Override
  public void onTick() {
    if (mc.field_1724 == null || mc.field_1687 == null) return;

    if (hasScreenOpen()) return;

    if (getSetting("autojump").asBoolean() && mc.field_1724.method_24828()) {
      InputSim.jump();
      mc.field_1724.method_6043();
    }

    if (aimingUp && !getSetting("silent").asBoolean()) {
      mc.field_1724.method_36457(-89.9f);
      pitchVisiblyChanged = true;
    }

    if (instant) {
      tickInstant();
    } else {
      tickStandard();
    }
  }

  private void tickStandard() {
    switch (stage) {
      case 0: // pearl goes first
        if (isCoolingDown(class_1802.field_8634)) return;
        if (pearlSlot == -1) { finish(); return; }
        setPitchUp();
        switchTo(pearlSlot);
        useItem();
        stage = 1; stageTicks = 0;
        break;
      case 1: // wait the configured delay
        if (++stageTicks >= (int) getSetting("delay").value) stage = 2;
        break;
      case 2: // wind charge
        if (isCoolingDown(class_1802.field_49098)) return;
        if (windChargeSlot == -1) { finish(); return; }
        setPitchUp();
        switchTo(windChargeSlot);
        useItem();
        stage = 3; stageTicks = 0;
        break;
      case 3: // one tick before finishing
        if (++stageTicks >= 1) finish();
        break;
    }
  }

  private void tickInstant() {
    if (instantWait > 0) {
      if (--instantWait <= 0) instantStage = instantWaitNext;
      return;
    }

    switch (instantStage) {
      case 0: // put wind charge in off hand
        if (restoreOffhand && !mc.field_1724.method_6079().method_31574(class_1802.field_49098)) {
          if (windChargeSlot == -1) { finish(); break; }
          switchTo(windChargeSlot);
          swapHands();
          instantWait = 2; instantWaitNext = 0;
          break;
        }
        instantStage = 1;
        break;
      case 1: // pearl in the main hand
        if (mc.field_1724.method_6047().method_31574(class_1802.field_8634)) {
          instantStage = 2;
          break;
        }
        if (pearlSlot == -1) { finish(); break; }
        switchTo(pearlSlot);
        instantWait = 1; instantWaitNext = 1;
        break;
      case 2: // wait for the pearl cooldown
        if (isCoolingDown(class_1802.field_8634)) return;
        instantStage = 3;
        break;
      case 3: // throw the pearl
        setPitchUp();
        useItem();
        instantStage = 4;
        instantWait = 1; instantWaitNext = 4;
        break;
      case 4: // swap wind charge to main hand
        if (!mc.field_1724.method_6047().method_31574(class_1802.field_49098)) {
          swapHands();
          instantWait = 2; instantWaitNext = 4;
          break;
        }
        instantStage = 5;
        break;
      case 5: // throw the wind charge
        setPitchUp();
        useItem();
        instantStage = 6;
        if (restoreOffhand) { instantWait = 1; instantWaitNext = 6; }
        break;
      case 6: // swap the original off-hand item back
        if (restoreOffhand && !mc.field_1724.method_6079().method_31574(originalOffhandItem)) {
          switchTo(windChargeSlot);
          swapHands();
          instantWait = 2; instantWaitNext = 6;
          break;
        }
        instantStage = 7;
        break;
      case 7: // restore the slot and stop
        switchTo(originalSlot);
        finish();
        break;
    }
  }

  private void setPitchUp() {
    if (getSetting("silent").asBoolean()) return; // already applied pre-send
    mc.field_1724.method_36457(-89.9f);
  }

  private void useItem() {
    useQueued = true;
  }

  private void switchTo(int slot) {
    if (slot < 0 || slot == mc.field_1724.method_31548().method_67532()) return;
    mc.field_1724.method_31548().method_61496(slot);
  }

  private void swapHands() {
    swapQueued = true;
  }

  private boolean isCoolingDown(class_1792 item) {
    return mc.field_1724.method_7357().method_7904(new class_1799(item));
  }

  private int findSlot(class_1792 item) {
    for (int i = 0; i < 9; i++)
      if (mc.field_1724.method_31548().method_5438(i).method_31574(item)) return i;
    return -1;
  }

  private void finish() {
    setEnabled(false);
  }
}
