package calridor.module.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_12180;
import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2402;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2868;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_744;

import calridor.accessor.InputAccessor;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.render.RenderContext3D;
import calridor.ui.NotificationRenderer;
import calridor.ui.clickgui.Theme;
import calridor.util.DamageManager;
import calridor.util.MovementBlocker;
import calridor.util.RotationManager;

/**
 * Predicts the landing of a dangerous fall and places a water bucket or a
 * cobweb on the landing spot before impact. Placed water can optionally be
 * picked back up once the player has landed.
 */
public class ClutchAssist extends calridor.module.Module {

    /** How far ahead we simulate while predicting the impact. */
    private static final int MAX_PREDICT_TICKS = 60;
    /** Ticks to wait before sending the deep-search inventory click. */
    private static final int DEEP_CLICK_DELAY = 1;
    /** Give up the pickup this many ticks after the place. */
    private static final int PICKUP_TIMEOUT = 200;
    /** Ticks to wait after the bucket use before finishing the pickup. */
    private static final int PICKUP_CONFIRM_TICKS = 5;
    /** Extra grace after Hold Time before we stop looking for placed water. */
    private static final int WATER_CONFIRM_GRACE = 20;
    /** The crosshair's water hit may be up to this far (blocks) from the placed water cell. */
    private static final double PICKUP_AIM_RADIUS = 2.0;

    /**
     * Flow is IDLE to WAIT_PLACE in startSequence, then to PICKUP_WAIT (water with Pick Up) or
     * back to IDLE after the place, and from PICKUP_WAIT to IDLE in finishPickup.
     */
    private enum Phase { IDLE, WAIT_PLACE, PICKUP_WAIT }

    private Phase phase = Phase.IDLE;

    /** Free running counter for our own internal timers. */
    private int tickCounter;

    /** Ticks left before detection may trigger again. */
    private int cooldown;

    /** Highest Y seen while tracking the fall (the fall's start height). */
    private float apexY = Float.NaN;

    /** tickCounter of the last impact prediction (we only simulate every 2nd tick). */
    private int lastPredictTick = -1;

    // ---- prediction ---------------------------------------------------------

    /** Block cell the player's feet will occupy at impact. */
    private class_2338 landCell;

    /** Block state at the landing block (the one below the feet cell). */
    private class_2680 landingState;

    /** Ticks (1-based) until the predicted impact, or -1 if nothing was found. */
    private int impactTicks = -1;

    /** Predicted fall height (apex Y minus the landing Y). */
    private double predictedFall;

    /** Predicted fall damage after armor/enchants/block. */
    private double impactDamage;

    /** Set after the first prediction of this fall; later predictions never come out lower. */
    private boolean damageLatched;

    /** Last predicted values while latched. */
    private double lastPredictedFall, lastImpactDamage;

    /** Candidate landing cells from the latest prediction (spread cycles through these). */
    private java.util.List<class_2338> candidateCells = new java.util.ArrayList<>();

    /**
     * Goes up once per place and wraps with a modulo over the candidate count. It only returns to
     * 0 when spreading is off, there is a single candidate, or on resetState, so it carries over
     * from one save to the next.
     */
    private int spreadIdx;

    /** True once the damage predicate has been met. */
    private boolean dangerous;

    /** Item chosen when the sequence starts (true = water bucket, false = cobweb). */
    private boolean planWater = true;

    /** Planned placement: supporting block, face, exact face hit point. */
    private class_2338 planSupport;
    /**
     * The face points from planSupport into the landing cell, and planHit lies on that face. All
     * three are cleared together in resetPrediction.
     */
    private class_2350 planFace;
    private class_243 planHit;
    /**
     * Yaw and pitch toward planHit. These are applied only for the single motion packet that
     * carries the place.
     */
    private float[] planRotation = new float[2];

    // ---- silent swap state --------------------------------------------------

    /** The clutch item is in hand (already held, swapped or pulled in). */
    private boolean swapped;

    /** The tick we swapped, place is blocked until we have passed it (guarantees the gap). */
    private int swapTick = -1;

    /** Hotbar slot selected before the swap; -1 = nothing to put back. */
    private int savedSlot = -1;

    /** Place on the NEXT motion packet for a clean rotate-then-use frame. */
    private boolean placeArmed;

    /** Put the previous slot back on the next tick. */
    private boolean restoreQueued;

    /** Real rotation, put back after the motion packet when Rotate is on. */
    private float savedYaw, savedPitch;
    /**
     * True only between the rotate in onPreMotion and onPostMotion. onDisable also restores the
     * rotation in case the module is turned off inside that window.
     */
    private boolean silentActive;

    /** Slot to send in a SlotSelect packet during the pre-motion phase. */
    private int queuedSlotPacket = -1;

    // ---- deep-search state --------------------------------------------------

    /** Countdown until the deep-search inventory click (Silent swap only). */
    private int deepClickWait = -1;

    /** Source slot for the deep-search click. */
    private int pendingDeepFrom = -1;

    /** Hotbar button id (0-8) the deep-search click targets. */
    private int pendingDeepButton;

    // ---- pickup state -------------------------------------------------------

    /** Cell holding the placed water. */
    private class_2338 waterCell;

    /** Predicted landing cell, centre of the search for the placed water. */
    private class_2338 pickupSearch;

    /** Water was observed in the world at least once since the place. */
    private boolean sawWater;

    /** Tick the aim window started after landing. */
    private int aimStart = -1;

    /**
     * tickCounter at the place. Hold Time, the water grace period, the re-fall check and
     * PICKUP_TIMEOUT are all measured from this tick.
     */
    private int placeTick = -1;
    /**
     * Set by tickPickup and consumed by onPreMotion, so the bucket use goes out with a motion
     * packet.
     */
    private boolean pickupArmed;

    /** Bucket uses sent during PICKUP_WAIT. */
    private int pickupAttempts;
    /**
     * -1 means no pickup use has been sent yet. Otherwise it counts down PICKUP_CONFIRM_TICKS
     * before finishPickup judges the result.
     */
    private int pickupConfirmWait = -1;

    // ---- slot bookkeeping ---------------------------------------------------

    /** Actual selected slot we moved the player onto (-1 = never switched). */
    private int switchedToSlot = -1;

    public ClutchAssist() {
        super("ClutchAssist", "Automatically water/webs your fall when the predicted landing damage gets dangerous", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        // The option order matters: 0 = Off, 1 = Manual and 2 = Silent are compared as ints
        // throughout the class.
        addSetting(new Setting("silentswap", "Silent Swap", 1, "Off", "Manual", "Silent")
                .tip("Off = only place while already holding the item. Manual = visibly swap. Silent = packet-only swap, your hotbar view never changes unless a pickup gives up and leaves the bucket in hand"));
        addSetting(new Setting("swaplead", "Swap Lead", 20, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Start the save this many ticks before the predicted impact at the latest - the swap always fires at least one tick before the place")
                .visible(() -> (int) getSetting("silentswap").value != 0));
        addSetting(new Setting("respectuse", "Respect Item Use", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Cancel the save while you are eating, blocking, bowing or holding a throwable"));
        addSetting(new Setting("minfall", "Min Fall", 5.5, 1.0, 30.0, 0.5, Setting.Type.SLIDER)
                .tip("Minimum predicted fall distance (apex to landing) before acting"));
        addSetting(new Setting("mindamage", "Min Damage", 2.0, 0.0, 20.0, 0.5, Setting.Type.SLIDER)
                .tip("Minimum predicted landing damage (worst case: full fall, after armor, enchants and the landing block) to trigger"));
        addSetting(new Setting("minpitch", "Min Pitch", 0.0, 0.0, 90.0, 1.0, Setting.Type.SLIDER)
                .tip("Only place while looking at least this many degrees down (0 = any pitch). The swap never runs while you are looking away either"));
        addSetting(new Setting("spread", "Spread", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Alternate the water between every valid cell across the landing hitbox instead of always the same one (Web Only never spreads)"));
        // The indices 0 to 3 are read by selectItem and pickSpreadCell, where 3 (Web Only) turns
        // spreading off.
        addSetting(new Setting("item", "Item", 2, "Water First", "Web First", "Water Only", "Web Only")
                .tip("Which clutch item to use, and whether to fall back to the other one"));
        addSetting(new Setting("placereach", "Place Reach", 4.0, 2.0, 6.0, 0.5, Setting.Type.SLIDER)
                .tip("Place the moment the spot is within this distance - the place never waits for a countdown"));
        addSetting(new Setting("placeearly", "Place Early", 2, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Place this many ticks before the predicted impact (0 = as soon as the spot is in reach). Reach still applies - the server rejects out-of-reach placements"));
        // ---- pickup ----------------------------------------------------------
        addSetting(new Setting("pickup", "Pick Up", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Bucket the water back up after the save (water only; webs are not picked up)"));
        addSetting(new Setting("holdtime", "Hold Time", 3, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Keep the water placed this many ticks before picking it up")
                .visible(() -> getSetting("pickup").asBoolean()));
        addSetting(new Setting("aimticks", "Aim Ticks", 3, 1, 10, 1, Setting.Type.SLIDER)
                .tip("How many ticks of checking you get once you have landed and the water is visible - the bucket swings the first tick your real crosshair verifies on the water; if none verify, no swing happens and the old slot is not restored")
                .visible(() -> getSetting("pickup").asBoolean()));
        // ---- rotation / deep search -------------------------------------------
        addSetting(new Setting("rotate", "Rotate", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Silent packet rotation onto the placement face (buckets place from the packet rotation)"));
        addSetting(new Setting("deepsearch", "Deep Search", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("If the item is not in the hotbar, pull it from the inventory with one packet click")
                .visible(() -> (int) getSetting("silentswap").value == 2));
        addSetting(new Setting("highlight", "Highlight", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Show the predicted landing spot while the fall is judged dangerous"));
    }

    @Override
    public void onEnable() {
        resetState();
    }

    @Override
    public void onDisable() {
        // If the module is disabled between the pre-motion rotate and onPostMotion, the real
        // rotation is put back here.
        if (silentActive && mc.field_1724 != null) {
            mc.field_1724.method_36456(savedYaw);
            mc.field_1724.method_36457(savedPitch);
        }
        silentActive = false;
        if (phase == Phase.PICKUP_WAIT && waterCell != null) {
            // The placed water has not been picked up yet: keep the bucket slot selected.
            releaseSlot();
        } else {
            // Direct switch: a queued slot packet is cleared below and never sent.
            restoreSlot(true);
        }
        // This runs after the slot handling. restoreSlot has already cleared switchedToSlot, so
        // the restore inside resetState does nothing.
        // Slot packets still queued are not sent once the module is off.
        queuedSlotPacket = -1;
        resetState();
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        // tickCounter does not advance here, so every timer in this class pauses while a screen is
        // open.
        if (hasScreenOpen()) return;   // no packets while a menu is open
        tickCounter++;

        if (cooldown > 0) cooldown--;

        // ---- deep-search sequencing -------------------------------------------
        if (deepClickWait >= 0 && phase == Phase.WAIT_PLACE) {
            // With DEEP_CLICK_DELAY = 1 the click fires on the first tick after startSequence.
            // Setting swapTick to now makes the place wait at least one more tick.
            if (--deepClickWait == 0) {
                sendDeepClick();
                swapTick = tickCounter;
                deepClickWait = -1;
                MovementBlocker.unregister("ClutchAssist");
            }
            // Every tick of the deep-search wait returns here, skipping apex tracking, prediction
            // and detection.
            return;
        }

        // ---- restore is deferred a tick after the place ------------------------
        if (restoreQueued) {
            restoreQueued = false;
            // The slot goes back one tick after the place, never in the same frame as the use.
            restoreSlot(false);
            return;
        }

        // Apex tracking runs before the eligibility check. While rising or grounded, resetState
        // sets apexY back to NaN each tick, so the apex is effectively the height on the first
        // descending tick.
        trackApex();

        // ---- pickup waiting ---------------------------------------------------
        if (phase == Phase.PICKUP_WAIT && tickPickup()) {
            // tickPickup returns false once it has finished. Detection can then run in this same
            // tick.
            return;
        }

        // ---- active save sequence --------------------------------------------
        if (phase == Phase.WAIT_PLACE) {
            tickSequence();
            return;
        }

        // ---- detection --------------------------------------------------------
        if (cooldown > 0) return;
        if (!isFallingEligible()) {
            resetState();
            return;
        }
        // Re-simulate every 2 client ticks so the damage estimate follows the fall.
        if (tickCounter - lastPredictTick >= 2) {
            lastPredictTick = tickCounter;
            if (!predictImpact()) {
                // A failed prediction clears the plan but keeps dangerous, the apex and the damage
                // latch for this fall.
                resetPrediction();
                return;
            }
        }
        // Between predictions the values from the previous simulation are reused.
        if (landCell == null) {
            return;
        }

        // Once both thresholds are met the trigger stays on for the rest of the fall.
        if (!dangerous && predictedFall >= getSetting("minfall").value - 1e-9
                && impactDamage >= getSetting("mindamage").value - 1e-9) {
            dangerous = true;
        }
        if (!dangerous) {
            resetPrediction();
            return;
        }

        // Start once the spot is in reach or the impact is within Swap Lead ticks.
        if (pitchOk() && (planInReach() || impactTicks <= Math.max(1, (int) getSetting("swaplead").value))) {
            startSequence();
        }
    }

    /** Chooses the item, records the current slot and begins the swap. */
    private void startSequence() {
        // With Respect Item Use off, isUserBusy is always false.
        if (isUserBusy()) return;
        if (planHit == null) {
            return;
        }

        // Need at least two ticks of lead: one for the swap and one for the place.
        if (impactTicks < 2) return;

        int mode = (int) getSetting("silentswap").value;
        // planWater must be set first: findItemSlot and findItemAnywhere search for the planned
        // item.
        planWater = selectItem();

        // Need the item somewhere first.
        if (findItemSlot() == -1 && findItemAnywhere() == -1) {
            return;
        }

        // Deep search only runs under Silent swap and needs one extra tick of lead.
        boolean deep = mode == 2 && getSetting("deepsearch").asBoolean()
                && findItemSlot() == -1 && findItemAnywhere() != -1;
        // Deep search spends one tick on the click, one on the swap gap and one on the place, so
        // it needs 3 ticks of lead.
        if (deep && impactTicks < 3) return;

        if (mode == 0) {
            // Off: the item must already be in hand.
            class_1799 hand = mc.field_1724.method_6047();
            if (planWater ? !hand.method_31574(class_1802.field_8705) : !hand.method_31574(class_1802.field_8786)) {
                return;
            }
        }

        if (planWater && mc.field_1724.method_7357()
                .method_7904(new class_1799(class_1802.field_8705))) {
            return;
        }

        // Recorded before any switch. In deep mode the click targets this same slot, so
        // switchedToSlot stays -1 and no slot switch is undone later.
        savedSlot = mc.field_1724.method_31548().method_67532();
        phase = Phase.WAIT_PLACE;

        if (deep) {
            // One inventory click swaps the item into the selected hotbar slot.
            pendingDeepFrom = findItemAnywhere();
            pendingDeepButton = savedSlot;
            deepClickWait = DEEP_CLICK_DELAY;
            // Registered for the click wait and unregistered once the click is sent, or in
            // resetState.
            MovementBlocker.register("ClutchAssist", MovementBlocker.ALL);
        } else if (mode == 0) {
            // Already holding the item: nothing to swap.
            swapped = true;
            swapTick = tickCounter;
        } else {
            doSwap();
        }
    }

    /** Keeps the prediction live and arms the place once it is in the window. */
    private void tickSequence() {
        // Landing or becoming busy aborts the whole sequence. resetState also reverts any slot
        // switch.
        if (isUserBusy() || mc.field_1724.method_24828()) {
            resetState();
            return;
        }
        if (tickCounter - lastPredictTick >= 2) {
            lastPredictTick = tickCounter;
            // The return value is ignored: a failed re-prediction keeps the previous plan fields.
            predictImpact();
        }
        // Place only inside reach, within Place Early ticks of the impact, and after the swap tick.
        int early = (int) getSetting("placeearly").value;
        boolean inWindow = planInReach() && (early == 0 || impactTicks <= early);
        // tickCounter > swapTick guarantees at least one tick between the swap and the place.
        if (swapped && pitchOk() && tickCounter > swapTick && inWindow) {
            placeArmed = true;
        }
    }

    // ---- swap -------------------------------------------------------------

    private void doSwap() {
        // This guard makes the swap fire once per sequence.
        if (swapped) return;
        // Without the item in the hotbar there is nothing to swap to, so the place never arms.
        if (findItemSlot() == -1) return;
        performSwitch((int) getSetting("silentswap").value);
        swapped = true;
        swapTick = tickCounter;
    }

    /** Manual selects the slot directly; Silent queues a slot packet. */
    private void performSwitch(int mode) {
        int target = findItemSlot();
        if (target == -1) return;

        // When the item already sits in the selected slot, no switch happens and switchedToSlot
        // stays -1, so nothing is restored later.
        if (target != savedSlot) {
            switchedToSlot = target;
            if (mode == 2) {
                queuedSlotPacket = target;
            } else {
                mc.field_1724.method_31548().method_61496(target);
            }
        }
    }

    private void sendDeepClick() {
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        // If this check fails, swapped stays false, so the place never arms for this sequence.
        if (!(mc.field_1724.field_7512 instanceof class_1723)) return;
        var handler = mc.field_1724.field_7512;
        mc.field_1761.method_2906(handler.field_7763, pendingDeepFrom, pendingDeepButton,
                class_1713.field_7791, mc.field_1724);
        swapped = true;
    }

    // ---- pre-motion: swap packet + place ----------------------------------

    @Override
    public void onPreMotion() {
        // A queued slot packet goes out before any use in the same pre-motion. Restores queued by
        // restoreSlot are also sent here.
        if (queuedSlotPacket != -1 && mc.field_1724 != null && mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2868(queuedSlotPacket));
            queuedSlotPacket = -1;
        }

        // A pending pickup takes this motion frame, and no place is attempted in it.
        if (pickupArmed) {
            firePickup();
            return;
        }

        if (!placeArmed || mc.field_1724 == null || mc.field_1761 == null) return;
        // Cleared first, so each arm yields at most one place.
        placeArmed = false;

        // Rotate before the use so the use goes out with planRotation. onPostMotion restores the
        // real values.
        if (getSetting("rotate").asBoolean()) {
            savedYaw = mc.field_1724.method_36454();
            savedPitch = mc.field_1724.method_36455();
            mc.field_1724.method_36456(planRotation[0]);
            mc.field_1724.method_36457(planRotation[1]);
            silentActive = true;
        }

        // The water cell is resolved from the crosshair before the bucket is used.
        boolean wantPickup = getSetting("pickup").asBoolean() && planWater && landCell != null;
        class_2338 placedWater = null;
        if (planWater) {
            // The target cell is resolved before the use, from the current (possibly silent)
            // rotation. With Rotate off this is the real crosshair, so the result may be null;
            // tickPickup then searches near pickupSearch.
            if (wantPickup) placedWater = resolvePlacedWaterCell();
            mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        } else {
            // Webs are placed against the planned support face. The bucket use above carries no
            // hit result.
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808,
                    new class_3965(planHit, planFace, planSupport, false));
        }
        mc.field_1724.method_6104(class_1268.field_5808);

        NotificationRenderer.push("ClutchAssist",
                String.format("Save attempt (%.1f dmg predicted)", impactDamage),
                NotificationRenderer.Type.INFO);
        // Advancing after the place makes the next save take the next candidate cell.
        spreadIdx++;

        if (wantPickup) {
            waterCell = placedWater;
            pickupSearch = landCell;
            sawWater = false;
            aimStart = -1;
            placeTick = tickCounter;
            phase = Phase.PICKUP_WAIT;
        } else {
            // Restore one tick later.
            restoreQueued = true;
            phase = Phase.IDLE;
        }
        // Ten ticks without detection after a place. This keeps a second save from starting
        // immediately.
        cooldown = 10;
        // dangerous is left set here. It is cleared when the pickup finishes, or by resetState.
        resetPrediction();
    }

    @Override
    public void onPostMotion() {
        // Put the real rotation back once the motion packet is sent.
        if (silentActive && mc.field_1724 != null) {
            mc.field_1724.method_36456(savedYaw);
            mc.field_1724.method_36457(savedPitch);
            silentActive = false;
        }
    }

    // ---- pickup -----------------------------------------------------------

    /** Called every tick while the save is placed. Returns true when it owns the tick. */
    private boolean tickPickup() {
        if (mc.field_1724 == null || mc.field_1687 == null || !mc.field_1724.method_5805()) {
            finishPickup();
            return false;
        }

        boolean haveWater = isWaterSource(waterCell);
        // The neighbourhood search runs only until water has been seen once, and it can replace a
        // null or wrong waterCell.
        if (!haveWater && !sawWater) {
            class_2338 found = findWaterNearSave();
            if (found != null) {
                waterCell = found;
                haveWater = true;
            }
        }
        if (haveWater) {
            sawWater = true;
        } else {
            // The water was there and is gone now.
            if (sawWater) {
                finishPickup();
                return false;
            }
            // No water showed up within Hold Time plus the grace period.
            if (tickCounter - placeTick > (int) getSetting("holdtime").value + WATER_CONFIRM_GRACE) {
                finishPickup();
                return false;
            }
        }

        // Falling again: end the pickup so a new save can start.
        if (isFallingEligible() && tickCounter - placeTick > 5) {
            finishPickup();
            return false;
        }

        if (hasScreenOpen()) {
            return true;
        }
        if (isUserBusy()) return true;

        // Busy ticks return above, before this check, so the timeout is only tested on non-busy
        // ticks.
        if (tickCounter - placeTick > PICKUP_TIMEOUT) {
            finishPickup();
            return false;
        }

        // Hold the water for Hold Time.
        if (tickCounter - placeTick < (int) getSetting("holdtime").value) {
            return true;
        }

        // Wait a few ticks after the use before finishing.
        if (pickupConfirmWait >= 0) {
            // After PICKUP_CONFIRM_TICKS the result is judged by finishPickup.
            if (--pickupConfirmWait <= 0) {
                finishPickup();
                return false;
            }
            return true;
        }

        // Only one bucket use is sent per save.
        if (pickupAttempts >= 1) {
            finishPickup();
            return false;
        }

        // Pick up only once the player has landed and the water is in the world.
        boolean landed = (mc.field_1724.method_24828() || mc.field_1724.method_5799())
                && mc.field_1724.method_18798().field_1351 >= -0.08;
        if (!landed) {
            return true;
        }
        if (!sawWater) {
            return true;
        }
        if (aimStart < 0) {
            // The aim window starts on the first tick the player is landed and water has been
            // seen.
            aimStart = tickCounter;
        }

        // This uses the real rotation: no silent rotation is applied for the pickup.
        if (rayHitsWater()) {
            pickupArmed = true;        // the use goes out on the next motion packet
            return true;
        }
        if (tickCounter - aimStart >= (int) getSetting("aimticks").value) {
            // The crosshair never found the water within Aim Ticks: give up without a use.
            finishPickup();
            return false;
        }
        return true;
    }

    /** Raycast from the eyes along the given rotation out to block interaction range. */
    private class_239 bucketRay(float yaw, float pitch, class_3959.class_242 fluids) {
        class_243 eye = mc.field_1724.method_33571();
        // The ray length is the player's block interaction range along the look vector for this
        // yaw and pitch.
        class_243 end = eye.method_1019(mc.field_1724.method_5631(pitch, yaw).method_1021(mc.field_1724.method_55754()));
        return mc.field_1687.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17559, fluids, mc.field_1724));
    }

    /** True if the cell holds a water source block. */
    private boolean isWaterSource(class_2338 pos) {
        if (pos == null || mc.field_1687 == null) return false;
        class_3610 fluid = mc.field_1687.method_8316(pos);
        return !fluid.method_15769() && fluid.method_15771();
    }

    /**
     * Cell the water bucket will fill, from the current crosshair: the hit block
     * itself if it is fluid-fillable and can take water, otherwise the block in
     * front of the hit face. Null if neither can take water or nothing is hit.
     */
    private class_2338 resolvePlacedWaterCell() {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        class_239 hit = bucketRay(mc.field_1724.method_36454(), mc.field_1724.method_36455(),
                class_3959.class_242.field_1348);
        // A miss, or any non-block hit, gives no cell.
        if (!(hit instanceof class_3965 bhr) || hit.method_17783() == class_239.class_240.field_1333) {
            return null;
        }
        class_2338 adjacent = bhr.method_17777().method_10093(bhr.method_17780());
        class_2680 hitState = mc.field_1687.method_8320(bhr.method_17777());
        // A hit block that can hold fluid takes the water itself. Otherwise the water goes into
        // the cell in front of the hit face.
        if (hitState.method_26204() instanceof class_2402) {
            if (canTakeWater(bhr.method_17777())) return bhr.method_17777();
            return canTakeWater(adjacent) ? adjacent : null;
        } else {
            return canTakeWater(adjacent) ? adjacent : null;
        }
    }

    /** True if water could be placed into this cell. */
    private boolean canTakeWater(class_2338 pos) {
        class_2680 state = mc.field_1687.method_8320(pos);
        // Empty cells and cells already holding water count as able to take water.
        if (state.method_26215() || state.method_26188(class_3612.field_15910)) return true;
        return state.method_26204() instanceof class_2402 fillable
                && fillable.method_10310(mc.field_1724, mc.field_1687, pos, state, class_3612.field_15910);
    }

    /** First water source within two blocks of the predicted landing cell. */
    private class_2338 findWaterNearSave() {
        if (mc.field_1687 == null || pickupSearch == null) return null;
        // This scans the 5x5x5 cube (125 cells) around the predicted landing cell and returns the
        // first match.
        for (class_2338 p : class_2338.method_10097(pickupSearch.method_10069(-2, -2, -2), pickupSearch.method_10069(2, 2, 2))) {
            if (isWaterSource(p)) return p.method_10062();
        }
        return null;
    }

    /** True when the crosshair hits a water source within PICKUP_AIM_RADIUS of the placed water. */
    private boolean rayHitsWater() {
        if (mc.field_1724 == null || mc.field_1687 == null || waterCell == null) return false;
        class_239 hit = bucketRay(mc.field_1724.method_36454(), mc.field_1724.method_36455(),
                class_3959.class_242.field_1345);
        if (!(hit instanceof class_3965 bhr) || hit.method_17783() == class_239.class_240.field_1333) return false;
        return isWaterSource(bhr.method_17777())
                && bhr.method_17777().method_19771(waterCell, PICKUP_AIM_RADIUS);
    }

    private void firePickup() {
        pickupArmed = false;
        // Without a water cell no use is sent and pickupAttempts stays unchanged.
        if (mc.field_1724 == null || mc.field_1761 == null || waterCell == null) return;
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        mc.field_1724.method_6104(class_1268.field_5808);
        pickupAttempts++;
        pickupConfirmWait = PICKUP_CONFIRM_TICKS;
    }

    /** Ends the pickup phase; the old slot comes back only if the water was picked up. */
    private void finishPickup() {
        // Water that was seen and is now gone means the bucket filled.
        boolean filled = sawWater && !isWaterSource(waterCell);

        waterCell = null; pickupSearch = null; sawWater = false; aimStart = -1; placeTick = -1; pickupArmed = false;
        pickupAttempts = 0; pickupConfirmWait = -1; dangerous = false;
        phase = Phase.IDLE;
        // The restore happens only after a fill. Otherwise releaseSlot forgets the swap and leaves
        // the current slot selected.
        if (filled) restoreSlot(false);
        else        releaseSlot();
    }

    /**
     * Forgets the swap without switching the slot back. A silent swap only moved the server's
     * slot, so the client selects it too.
     */
    private void releaseSlot() {
        if (switchedToSlot != -1 && (int) getSetting("silentswap").value == 2 && mc.field_1724 != null)
            mc.field_1724.method_31548().method_61496(switchedToSlot);
        switchedToSlot = -1;
        savedSlot = -1;
    }

    // ---- apex tracking & eligibility --------------------------------------

    private void trackApex() {
        // Only rising values are kept. NaN marks an apex that has not been started.
        float y = (float) mc.field_1724.method_23318();
        if (Float.isNaN(apexY) || y > apexY) apexY = y;
    }

    /**
     * Airborne and moving down, and not gliding, flying, climbing, in water or
     * lava, riding, or under slow falling / levitation.
     */
    private boolean isFallingEligible() {
        if (mc.field_1724.method_24828()) return false;
        if (mc.field_1724.method_6128() || mc.field_1724.method_31549().field_7479) return false;
        if (mc.field_1724.method_6101() || mc.field_1724.method_5799() || mc.field_1724.method_5771()) return false;
        if (mc.field_1724.method_5765()) return false;
        if (mc.field_1724.method_6059(class_1294.field_5902)
                || mc.field_1724.method_6059(class_1294.field_5906)) return false;
        // The vertical speed must be strictly negative. At the exact top of a jump (0) the player
        // is not eligible.
        return mc.field_1724.method_18798().field_1351 < 0;
    }

    private boolean isUserBusy() {
        if (!getSetting("respectuse").asBoolean()) return false;
        // Using an item or holding the use key.
        if (mc.field_1724.method_6115() || mc.field_1690.field_1904.method_1434()) return true;
        // Holding one of the listed items counts as busy too.
        class_1799 main = mc.field_1724.method_6047();
        return main.method_31574(class_1802.field_8634) || main.method_31574(class_1802.field_8543)
                || main.method_31574(class_1802.field_8803) || main.method_31574(class_1802.field_8287)
                || main.method_31574(class_1802.field_8547) || main.method_31574(class_1802.field_8449)
                || main.method_31574(class_1802.field_8378);
    }

    // ---- trajectory prediction --------------------------------------------

    /**
     * Simulates the player's box tick by tick against the world's collisions,
     * including the current movement input, and watches for the first landing.
     * Fills {@link #landCell} + {@link #landingState} and returns whether a
     * placement plan could be built.
     */
    private boolean predictImpact() {
        class_243 pos = new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321());
        class_243 vel = mc.field_1724.method_18798();
        double gravity = mc.field_1724.method_45325(class_5134.field_49078);
        if (gravity <= 0) gravity = 0.08;
        float pw = mc.field_1724.method_17681(), ph = mc.field_1724.method_17682();
        double hw = pw / 2.0;

        class_744 input = mc.field_1724.field_3913;
        class_241 move = input != null
                ? (input instanceof InputAccessor ia ? ia.getMovementVector() : input.method_3128())
                : class_241.field_1340;
        double pushX = 0, pushZ = 0;
        if (Math.abs(move.field_1343) > 0.01 || Math.abs(move.field_1342) > 0.01) {
            double yawR = Math.toRadians(mc.field_1724.method_36454());
            double fwd = move.field_1342, strafe = move.field_1343;
            // Worked example: with yaw 0, fwd 1 and strafe 0, pushX = 0 and pushZ = 0.02 per tick.
            pushX = (-Math.sin(yawR) * fwd + Math.cos(yawR) * strafe) * 0.02;
            pushZ = ( Math.cos(yawR) * fwd + Math.sin(yawR) * strafe) * 0.02;
        }

        for (int t = 1; t <= MAX_PREDICT_TICKS; t++) {
            // Input push, gravity, then air drag.
            vel = new class_243((vel.field_1352 + pushX) * 0.91, (vel.field_1351 - gravity) * 0.98, (vel.field_1350 + pushZ) * 0.91);

            class_238 box = new class_238(pos.field_1352 - hw, pos.field_1351, pos.field_1350 - hw,
                    pos.field_1352 + hw, pos.field_1351 + ph, pos.field_1350 + hw);
            // Collision shapes are gathered over the whole swept box so the clip sees every block
            // crossed this tick.
            class_238 swept = box.method_18804(vel);
            List<class_265> shapes = new ArrayList<>();
            for (class_265 s : mc.field_1687.method_20812(mc.field_1724, swept)) shapes.add(s);
            class_243 clipped = class_1297.method_20736(mc.field_1724, vel, box, mc.field_1687, shapes);
            class_243 next = pos.method_1019(clipped);

            // Landing: the descent was clipped, or a horizontal collision with support underneath.
            boolean hitFloor = clipped.field_1351 != vel.field_1351 && vel.field_1351 < 0;
            boolean hitWall = clipped.field_1352 != vel.field_1352 || clipped.field_1350 != vel.field_1350;
            // A wall hit with no support under the footprint keeps the simulation going.
            if (hitFloor || hitWall) {
                class_238 landedBox = box.method_997(clipped);
                class_2338 supportHit = worstFootCell(landedBox);
                if (hitFloor || supportHit != null) {
                    java.util.List<class_2338> cells = validFootCells(landedBox, supportHit);
                    landCell = pickSpreadCell(cells, supportHit);
                    landingState = mc.field_1687.method_8320(landCell.method_10074());
                    impactTicks = t;
                    // Fall from the apex to the landing Y.
                    predictedFall = apexY - next.field_1351;
                    impactDamage = DamageManager.fallDamage(mc.field_1724, predictedFall, landingState);
                    // Later predictions in the same fall never lower the values.
                    if (damageLatched) {
                        if (impactDamage < lastImpactDamage) impactDamage = lastImpactDamage;
                        if (predictedFall < lastPredictedFall) predictedFall = lastPredictedFall;
                    }
                    lastPredictedFall = predictedFall;
                    lastImpactDamage = impactDamage;
                    damageLatched = true;
                    // Without a usable face, onTick treats the prediction as failed.
                    return buildPlan();
                }
            }
            pos = next;
            vel = clipped;
        }
        // Falls longer than MAX_PREDICT_TICKS = 60 are not predicted until the landing comes
        // within that horizon.
        return false;
    }

    /** Cell above the highest colliding block under the 4 footprint corners. */
    private class_2338 worstFootCell(class_238 box) {
        if (mc.field_1687 == null) return null;
        // Probing 0.0001 below the feet picks the block being stood on. For example, feet at 64.0
        // probe 63.9999, which is the block at Y 63.
        double feetY = box.field_1322 - 0.0001;
        class_2338 best = null;
        double bestTop = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{box.field_1323, box.field_1320})
            for (double z : new double[]{box.field_1321, box.field_1324}) {
                class_2338 under = class_2338.method_49637(x, feetY, z);
                class_2680 s = mc.field_1687.method_8320(under);
                // Cells with no collision shape are skipped.
                if (s.method_26220(mc.field_1687, under).method_1110()) continue;
                // Each block is ranked as a full block height, regardless of its actual shape.
                double top = under.method_10264() + 1;
                if (top > bestTop) {
                    bestTop = top;
                    best = under.method_10084();
                }
            }
        return best;
    }

    /** Cells above a colliding block under the footprint corners and centre, the worst cell first. */
    private java.util.List<class_2338> validFootCells(class_238 box, class_2338 worst) {
        java.util.List<class_2338> out = new java.util.ArrayList<>();
        if (mc.field_1687 == null) return out;
        double feetY = box.field_1322 - 0.0001;
        // The worst cell goes first, so without spreading pickSpreadCell returns it.
        if (worst != null) out.add(worst);
        for (double x : new double[]{box.field_1323, box.field_1320}) {
            for (double z : new double[]{box.field_1321, box.field_1324}) {
                addFootCell(out, x, feetY, z);
            }
        }
        addFootCell(out, (box.field_1323 + box.field_1320) / 2, feetY, (box.field_1321 + box.field_1324) / 2);
        return out;
    }

    private void addFootCell(java.util.List<class_2338> out, double x, double feetY, double z) {
        class_2338 under = class_2338.method_49637(x, feetY, z);
        class_2680 s = mc.field_1687.method_8320(under);
        // No collision shape below means nothing to land on here.
        if (s.method_26220(mc.field_1687, under).method_1110()) return;
        class_2338 cell = under.method_10084();
        // Corners over the same block add only one cell.
        if (!out.contains(cell)) out.add(cell);
    }

    /** Picks the landing cell; with Spread on, cycles through the candidates from one save to the next. */
    private class_2338 pickSpreadCell(java.util.List<class_2338> cells, class_2338 worst) {
        candidateCells.clear();
        if (cells.isEmpty()) {
            // With no support cells found, this falls back to the cell above the block under the
            // player's current position.
            candidateCells.add(worst != null ? worst
                    : class_2338.method_49637(mc.field_1724.method_23317(), mc.field_1724.method_23318() - 0.0001, mc.field_1724.method_23321()).method_10084());
        } else {
            candidateCells.addAll(cells);
        }
        if (candidateCells.isEmpty()) return null;
        // Web Only never spreads even when the setting is on.
        boolean spread = getSetting("spread").asBoolean() && (int) getSetting("item").value != 3;
        if (!spread || candidateCells.size() == 1) {
            spreadIdx = 0;
            return candidateCells.get(0);
        }
        // Worked example: with 3 candidates, saves 0, 1, 2, 3 use cells 0, 1, 2, 0.
        return candidateCells.get(spreadIdx % candidateCells.size());
    }

    /** Which item to use; returns true for water. With Deep Search the inventory counts as available too. */
    private boolean selectItem() {
        int mode = (int) getSetting("item").value;
        boolean deep = (int) getSetting("silentswap").value == 2 && getSetting("deepsearch").asBoolean();
        boolean haveWater = findItemSlotOf(class_1802.field_8705) != -1
                || (deep && findItemAnywhereOf(class_1802.field_8705) != -1);
        boolean haveWeb = findItemSlotOf(class_1802.field_8786) != -1
                || (deep && findItemAnywhereOf(class_1802.field_8786) != -1);
        // Water Only and Web Only ignore availability. startSequence then bails out if that item
        // is missing.
        if (mode == 2) return true;   // Water Only - water, no matter what
        if (mode == 3) return false;  // Web Only - web, no matter what
        // Web First with neither item available gives web.
        if (mode == 1) return !haveWeb && haveWater;   // Web First -> web unless missing, then water
        // Water First -> water unless missing, then web. (Both -> water.)
        return haveWater || !haveWeb;
    }

    /** Builds support block + face + exact hit point for the landing cell.
     *  No support found = no plan. */
    private boolean buildPlan() {
        class_2338 cell = landCell;
        class_2350 face = chooseFace(cell);
        if (face == null) return false;

        // The support block is the neighbour against which the face points into the landing cell.
        class_2338 support = cell.method_10093(face.method_10153());
        // Centre of the supporting block's face.
        class_243 hit = new class_243(
                support.method_10263() + 0.5 + face.method_10148() * 0.5,
                support.method_10264() + 0.5 + face.method_10164() * 0.5,
                support.method_10260() + 0.5 + face.method_10165() * 0.5);

        planSupport = support;
        planFace = face;
        planHit = hit;
        planRotation = RotationManager.getRotations(hit);
        return true;
    }

    /** Top face of the block below if it is usable, otherwise a face of a horizontal neighbour. */
    private class_2350 chooseFace(class_2338 cell) {
        class_2680 below = mc.field_1687.method_8320(cell.method_10074());
        // The block below is preferred. Horizontal neighbours are tried in a fixed order, and the
        // first usable one wins.
        if (!below.method_26215() && !below.method_45474()) return class_2350.field_11036;
        for (class_2350 d : new class_2350[]{
                class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034}) {
            class_2680 n = mc.field_1687.method_8320(cell.method_10093(d));
            // The returned face is opposite to d, because it points from the neighbour back into
            // the cell.
            if (!n.method_26215() && !n.method_45474()) return d.method_10153();
        }
        return null;
    }

    /** Planned hit point within Place Reach and the player's block interaction range. */
    private boolean planInReach() {
        if (planHit == null || mc.field_1724 == null) return false;
        // The effective reach is the smaller of Place Reach and the player's block interaction
        // range. It is compared squared, so no square root is needed.
        double reach = Math.min(getSetting("placereach").value,
                mc.field_1724.method_45325(class_5134.field_47758));
        return mc.field_1724.method_33571().method_1025(planHit) <= reach * reach;
    }

    /** Current look pitch is at least Min Pitch (0 = any pitch). */
    private boolean pitchOk() {
        double min = getSetting("minpitch").value;
        return min <= 0 || mc.field_1724.method_36455() >= min;
    }

    /**
     * Leaves dangerous, the apex, the damage latch and spreadIdx alone, so these carry over for
     * the rest of the fall.
     */
    private void resetPrediction() {
        lastPredictTick = -1;
        landCell = null;
        landingState = null;
        impactTicks = -1;
        predictedFall = 0;
        impactDamage = 0;
        planSupport = null;
        planFace = null;
        planHit = null;
        candidateCells.clear();
    }

    private void resetState() {
        // An unsent swap packet is dropped; a restore that is already queued stays for onPreMotion.
        if (switchedToSlot != -1) queuedSlotPacket = -1;
        // Any real slot change is reverted first.
        restoreSlot(false);
        phase = Phase.IDLE;
        resetPrediction();
        apexY = Float.NaN;
        dangerous = false;
        swapped = false;
        swapTick = -1;
        savedSlot = -1;
        placeArmed = false;
        restoreQueued = false;
        deepClickWait = -1;
        pendingDeepFrom = -1;
        waterCell = null;
        pickupSearch = null; sawWater = false;
        aimStart = -1;
        placeTick = -1;
        pickupArmed = false; pickupAttempts = 0; pickupConfirmWait = -1;
        damageLatched = false;
        lastPredictedFall = 0;
        lastImpactDamage = 0;
        spreadIdx = 0;
        // Releases the movement block even if a deep-search click was still pending.
        MovementBlocker.unregister("ClutchAssist");
    }

    /**
     * Switches back to the slot selected before the swap. Under Silent swap
     * (unless {@code direct}) this is queued as a slot packet.
     */
    private void restoreSlot(boolean direct) {
        // Nothing is switched back unless this module actually moved the selection.
        if (switchedToSlot != -1 && savedSlot != -1 && mc.field_1724 != null) {
            // Silent mode restores with a queued packet. It falls back to a direct switch when
            // direct is set or there is no connection.
            if ((int) getSetting("silentswap").value == 2 && !direct && mc.method_1562() != null) {
                queuedSlotPacket = savedSlot;
            } else {
                mc.field_1724.method_31548().method_61496(savedSlot);
            }
        }
        switchedToSlot = -1;
        savedSlot = -1;
    }

    // ---- hotbar helpers ---------------------------------------------------

    private int findItemSlot() {
        return findItemSlotOf(planWater ? class_1802.field_8705 : class_1802.field_8786);
    }

    private int findItemAnywhere() {
        return findItemAnywhereOf(planWater ? class_1802.field_8705 : class_1802.field_8786);
    }

    private int findItemSlotOf(class_1792 item) {
        // Slots 0 to 8 are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_31574(item)) return i;
        }
        return -1;
    }

    private int findItemAnywhereOf(class_1792 item) {
        // Slots 0 to 35 include the hotbar too. Deep search is only chosen when the hotbar has no
        // match.
        for (int i = 0; i < 36; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_31574(item)) return i;
        }
        return -1;
    }

    // ---- 3D render --------------------------------------------------------

    @Override
    public void onRender3D(RenderContext3D ctx) {
        // The highlight shows only while the fall is judged dangerous and a landing cell exists.
        if (!getSetting("highlight").asBoolean() || !dangerous || landCell == null) return;
        class_2338 p = landCell;
        class_238 box = new class_238(p.method_10263(), p.method_10264(), p.method_10260(),
                p.method_10263() + 1, p.method_10264() + 1, p.method_10260() + 1);
        class_12180.method_75541(box, Theme.accentBox(0.4f));
    }
}
