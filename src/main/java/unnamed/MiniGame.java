package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MiniGame extends Panel {
   public static boolean pending;
   public int miniIndex;
   public int miniCount;
   public String miniText;
   private int frameCounter;

   public MiniGame(ScriptRunner runner) {
      super(runner);
   }

   /**
    * The image is keyed by miniIndex, so miniIndex must not change while the panel is active or
    * the wrong image is removed.
    */
   public final void setActive(boolean active) {
      if(active) {
         SpriteCache.loadImage(1000 + this.miniIndex);
         this.frameCounter = 0;
         TouchControls.clearKeys();
      } else {
         SpriteCache.removeImage(1000 + this.miniIndex);
         System.gc();
      }

   }

   public final void update() {
      // Ends after miniCount frames or on key 6 or 7. pending is static, so no MiniGame queues
      // "stage" again until something clears it.
      if(!pending && (++this.frameCounter > this.miniCount || TouchControls.isKeyDown(6) || TouchControls.isKeyDown(7))) {
         TouchControls.clearKeys();
         pending = true;
         this.game.queueScript(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
      }

   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
      g.setColor(0);
      g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
      SpriteSheet image;
      if((image = SpriteCache.loadImage(1000 + this.miniIndex)) != null) {
         image.draw(g, (DeviceConfig.boxWidth - image.getCellWidth()) / 2, (DeviceConfig.boxHeight - image.getCellHeight()) / 2);
      }

      if(this.miniText != null) {
         g.setColor(16777215);
         // Wraps the text to the box width minus 20, starting at 10,10.
         Renderer.drawWrappedTextBlock(this.miniText, DeviceConfig.boxWidth - 20, 0, 99, g, 10, 10, DeviceConfig.landscape);
      }

   }
}
