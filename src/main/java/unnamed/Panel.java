/*
 * Base class for game screens. Subclasses supply update and paint, and may override setActive and
 * the list, cell, slot and item drawing hooks. By default those hooks draw nothing and report
 * false, and isAllowed allows every index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel {

   public ScriptRunner game;
   public int mode;
   public boolean visible = true;
   boolean active;


   public Panel(ScriptRunner game) {
      this.game = game;
   }

   /**
    * Calls setActive only when the active flag really changes, but always stores the mode and
    * requests garbage collection.
    */
   public final void activate(boolean active, int mode) {
      if (this.active != active) {
         this.active = active;
         this.setActive(active);
      }

      this.mode = mode;
      System.gc();
   }

   public void setActive(boolean active) {}

   public abstract void update();

   public abstract void paint(Graphics graphics);

   public boolean isAllowed(int index) {
      return true;
   }

   public boolean drawList(Graphics graphics, int index) {
      return false;
   }

   public boolean drawCell(Graphics graphics, int index, Record row, int x, int y, int width) {
      return false;
   }

   public void paintSlot(Graphics graphics, int index, Record row, int x, int y) {}

   public boolean drawItem(Graphics graphics, int index, Record row) {
      return false;
   }
}
