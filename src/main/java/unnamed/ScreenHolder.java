package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenHolder extends Panel {
   private Panel screen;

   public ScreenHolder(ScriptRunner runner) {
      super(runner);
   }

   public final void setActive(boolean active) {
      if(active) {
         this.screen = this.mode == 0?(Panel)new IntroScreen(this.game):new StoryMenuScreen(this.game);
         this.screen.activate(true, this.mode);
      } else {
         this.screen.activate(false, this.mode);
         this.screen = null;
      }

   }

   public final void update() {
      this.screen.update();
   }

   public final void paint(Graphics g) {
      this.screen.paint(g);
   }
}
