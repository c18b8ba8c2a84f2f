/*
 * Shows three splash images in turn, centered on a white screen, then queues the script that
 * starts the first stage. setActive loads the images when the screen is shown and drops them from
 * the sprite cache when hidden. update advances the frame counter and stage index that paint
 * reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends Panel {
   private int frameCounter;
   private int stageIndex;
   private int[] imageIds = {6000, 6001, 6002};

   public IntroScreen(ScriptRunner runner) {
      super(runner);
   }

   /**
    * Showing the screen also restarts the sequence from the first image.
    */
   public final void setActive(boolean active) {
      int i;
      if(active) {
         for(i = 0; i < this.imageIds.length; ++i) {
            SpriteCache.loadImage(this.imageIds[i]);
         }

         this.stageIndex = 0;
         this.frameCounter = 0;
      } else {
         for(i = 0; i < this.imageIds.length; ++i) {
            SpriteCache.removeImage(this.imageIds[i]);
         }

         System.gc();
      }

   }

   public final void update() {
      // the third image stays on screen twice as long
      int holdFactor = this.stageIndex == 2?4:2;
      // Example: with menuHeight 40, the first two images advance once the counter passes 80, and
      // the third waits until it passes 160.
      if(this.frameCounter > DeviceConfig.menuHeight * holdFactor) {
         if(this.stageIndex < this.imageIds.length - 1) {
            ++this.stageIndex;
            this.frameCounter = 0;
         } else {
            // After the last image, a stage script with arguments 0 and 1 is queued.
            this.game.queueScript(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
         }
      }

      ++this.frameCounter;
   }

   public final void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
      SpriteSheet image;
      if((image = SpriteCache.loadImage(this.imageIds[this.stageIndex])) != null) {
         image.draw(g, (DeviceConfig.boxWidth - image.getCellWidth()) / 2, (DeviceConfig.boxHeight - image.getCellHeight()) / 2);
      }

   }
}
