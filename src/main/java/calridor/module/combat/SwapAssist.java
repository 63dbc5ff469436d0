/*
 * Swaps the hotbar selection to a spear for a few ticks, then optionally back, whenever a trigger
 * fires while an enabled slot is selected. onTick runs the state machine: when idle it watches for
 * a fresh attack-key press (Air Swing) or bind-key press (Bind), then doSwap selects the spear.
 * tickSequence then counts the timer down through phase 1 (optional swing) and phase 2 (switch
 * back). The phase, timer, cooldown and slot fields are shared by all of these steps, and reset
 * and finish clear them. Mode chooses between changing the inventory selection and sending only a
 * class_2868 packet.
 */
package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_2868;
import net.minecraft.class_3966;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Setting;

public class SwapAssist extends calridor.module.Module {
   private int phase;        // 0 = idle, 1 = delay before swing, 2 = delay before switching back
   /**
    * Ticks left before the current phase acts. It is loaded from "timing" and counted down by
    * tickSequence.
    */
   private int timer;
   /**
    * Set only by finish. It is decremented on every tick, even during a sequence, and idle trigger
    * detection waits until it reaches 0.
    */
   private int cooldown;
   private int originalSlot = -1;
   private int spearSlot = -1;
   /**
    * True from the trigger until switchBack or finish, so onDisable restores originalSlot only
    * while a swap is still outstanding.
    */
   private boolean swapped;
   private boolean attackWasDown;
   private boolean bindWasDown;

   public SwapAssist() {
      super("SwapAssist", "Automatically attribute-swaps to a spear from an enabled slot", Category.COMBAT);
   }

   @Override
   protected void initSettings() {
      addSetting(new Setting("slot1", "Slot 1", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 1 is selected"));
      addSetting(new Setting("slot2", "Slot 2", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 2 is selected"));
      addSetting(new Setting("slot3", "Slot 3", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 3 is selected"));
      addSetting(new Setting("slot4", "Slot 4", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 4 is selected"));
      addSetting(new Setting("slot5", "Slot 5", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 5 is selected"));
      addSetting(new Setting("slot6", "Slot 6", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 6 is selected"));
      addSetting(new Setting("slot7", "Slot 7", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 7 is selected"));
      addSetting(new Setting("slot8", "Slot 8", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 8 is selected"));
      addSetting(new Setting("slot9", "Slot 9", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swap when slot 9 is selected"));
      addSetting(new Setting("timing", "Timing", 1.0, 0.0, 10.0, 1.0, Setting.Type.SLIDER).tip("Ticks between the swap and switching back"));
      addSetting(new Setting("activate", "Activate Mode", 1.0, "Air Swing", "Bind").tip("Air Swing = swap when you swing while airborne. Bind = swap when the key is pressed"));
      addSetting(new Setting("bind", "Activate Key", 0.0, 0.0, 0.0, 1.0, Setting.Type.KEYBIND).tip("Key that triggers the swap (Activate Mode: Bind)"));
      addSetting(new Setting("aironly", "Only In Air", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Only trigger while not on the ground"));
      addSetting(new Setting("mode", "Mode", 1.0, "Hotbar", "Packet").tip("Hotbar = visibly select the slot. Packet = send the slot packet only"));
      addSetting(new Setting("switchback", "Switch Back", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Restore the original slot after the swap"));
   }

   @Override
   public void onEnable() {
      this.reset();
   }

   @Override
   public void onDisable() {
      // This must run before reset, which clears swapped and originalSlot, the values that
      // switchBack reads.
      this.switchBack();
      this.reset();
   }

   private void reset() {
      this.phase = 0;
      this.timer = 0;
      this.cooldown = 0;
      this.originalSlot = -1;
      this.spearSlot = -1;
      this.swapped = false;
      this.attackWasDown = false;
      this.bindWasDown = false;
   }

   @Override
   public void onTick() {
      if (this.mc.field_1724 != null && this.mc.field_1687 != null && this.mc.field_1761 != null) {
         // While method_68878 is true nothing advances, not even the cooldown or a running
         // sequence.
         if (this.mc.field_1724.method_68878()) return;

         // Cooldown between swap sequences
         if (this.cooldown > 0) this.cooldown--;

         // During a sequence the key states below are not sampled, so attackWasDown and
         // bindWasDown keep their values from the trigger tick.
         if (this.phase != 0) {
            this.tickSequence();
            return;
         }

         // Example with timing 3: finish sets cooldown to 3. Over the next ticks it drops to 2 and
         // returns, then to 1 and returns, then to 0, when detection resumes.
         if (this.cooldown > 0) return;
         if (this.hasScreenOpen()) return;

         int selected = this.mc.field_1724.method_31548().method_67532();
         // The selected index 0 to 8 maps to the setting "slot1" to "slot9".
         if (!this.slotEnabled(selected)) return;

         // Detect the activation trigger
         boolean attackDown = this.mc.field_1690.field_1886.method_1434();
         // This is a rising edge: holding the key fires once, on the first tick it reads down.
         boolean attackEdge = attackDown && !this.attackWasDown;
         this.attackWasDown = attackDown;

         boolean bindDown = this.isBindDown();
         boolean bindEdge = bindDown && !this.bindWasDown;
         this.bindWasDown = bindDown;

         int mode = (int) this.getSetting("activate").value;
         // Mode 0 is Air Swing and mode 1 is Bind, in the order the options are declared.
         boolean trigger = mode == 0 ? attackEdge : bindEdge;
         if (!trigger) return;

         // Optionally only fire while not grounded
         if (this.getSetting("aironly").asBoolean() && this.mc.field_1724.method_24828()) return;

         // The currently selected slot is skipped, so a spear already in hand never triggers.
         int spear = this.findSpearSlot(selected);
         if (spear == -1) return;

         this.originalSlot = selected;
         this.spearSlot = spear;
         this.swapped = true;
         this.phase = 1;
         // Example with timing 2: the swap happens on this tick. The next two ticks only decrement
         // the timer, and the third runs phase 1.
         this.timer = (int) this.getSetting("timing").value;
         this.doSwap(spear);
      }
   }

   private void tickSequence() {
      if (this.timer > 0) {
         this.timer--;
         return;
      }

      // In Air Swing mode the attack key press already triggered the sequence, so only Bind mode
      // issues its own swing here.
      if (this.phase == 1) {
         // Spear is out -- deliver the attack in Bind mode
         if ((int) this.getSetting("activate").value == 1) {
            this.swing();
         }
         // Without switch back the spear stays selected. finish clears swapped, so a later
         // onDisable does not restore the slot.
         if (this.getSetting("switchback").asBoolean()) {
            this.phase = 2;
            this.timer = (int) this.getSetting("timing").value;
         } else {
            this.finish();
         }
      } else if (this.phase == 2) {
         this.switchBack();
         this.finish();
      }
   }

   private void finish() {
      this.phase = 0;
      this.swapped = false;
      this.spearSlot = -1;
      this.originalSlot = -1;
      // The cooldown is at least 1 even when timing is 0.
      this.cooldown = Math.max(1, (int) this.getSetting("timing").value);
   }

   // Attribute swap: either visibly select the spear, or send only the slot packet
   private void doSwap(int slot) {
      // Packet mode only sends the slot to the connection and leaves the inventory selection
      // unchanged. Hotbar mode sets the selection through method_61496.
      if ((int) this.getSetting("mode").value == 1) {
         this.mc.method_1562().method_52787(new class_2868(slot));
      } else {
         this.mc.field_1724.method_31548().method_61496(slot);
      }
   }

   private void switchBack() {
      // This does nothing unless a swap is outstanding. It also protects onDisable, which can run
      // while field_1724 or the connection is null.
      if (!this.swapped || this.mc.field_1724 == null || this.mc.method_1562() == null) return;
      if ((int) this.getSetting("mode").value == 1) {
         this.mc.method_1562().method_52787(new class_2868(this.originalSlot));
      } else {
         this.mc.field_1724.method_31548().method_61496(this.originalSlot);
      }
      this.swapped = false;
   }

   // Deliver an attack on whatever the player is looking at, otherwise swing
   private void swing() {
      if (this.mc.field_1724 == null || this.mc.field_1761 == null) return;
      class_239 hit = this.mc.field_1765;
      // Only an entity-type hit result is cast to class_3966, and the player itself is excluded as
      // a target.
      if (hit != null && hit.method_17783() == class_239.class_240.field_1331) {
         class_1297 e = ((class_3966) hit).method_17782();
         if (e != null && e != this.mc.field_1724) {
            this.mc.field_1761.method_2918(this.mc.field_1724, e);
            this.mc.field_1724.method_6104(class_1268.field_5808);
            this.mc.field_1724.method_75203();
            return;
         }
      }
      // With no entity under the crosshair, only method_6104 is called on the main hand.
      this.mc.field_1724.method_6104(class_1268.field_5808);
   }

   private int findSpearSlot(int skip) {
      // The scan runs from slot 0 up, so the lowest-indexed matching spear wins.
      for (int i = 0; i < 9; i++) {
         if (i == skip) continue;
         class_1799 stack = this.mc.field_1724.method_31548().method_5438(i);
         if (!stack.method_7960() && this.isSpear(stack.method_7909())) return i;
      }
      return -1;
   }

   private boolean isSpear(class_1792 item) {
      return item == class_1802.field_63384 || item == class_1802.field_63385 || item == class_1802.field_63386
         || item == class_1802.field_63387 || item == class_1802.field_63388 || item == class_1802.field_63389
         || item == class_1802.field_63390;
   }

   private boolean slotEnabled(int index) {
      Setting s = this.getSetting("slot" + (index + 1));
      // A missing setting counts as disabled.
      return s != null && s.asBoolean();
   }

   private boolean isBindDown() {
      int key = (int) this.getSetting("bind").value;
      // When the module's own "bind" setting is unset (0 or less), the key from getKeyBind is used
      // instead.
      if (key <= 0 || key == -1) key = this.getKeyBind();
      if (key <= 0 || key == -1) return false;
      long window = this.mc.method_22683() != null ? this.mc.method_22683().method_4490() : 0L;
      // With no window handle there is nothing to query, so the bind reads as not pressed.
      if (window == 0L) return false;
      return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
   }
}
