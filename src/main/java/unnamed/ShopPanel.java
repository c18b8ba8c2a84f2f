/*
 * Runs a shop screen that lists items to buy or sell, lets the player pick a quantity and confirm,
 * then moves money and item counts. Activation builds the items vector together with itemRows,
 * whose Record.index points back into items, so the two must be rebuilt together. update switches
 * on the menu id at the current MenuList depth to open the quantity picker, step the count, or
 * commit the trade. paint hands this panel to the menu, and the overridden hooks draw per menu id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Panel {

   /**
    * True lists itemIds for purchase; false lists owned items for sale. It is read on activation,
    * so set it before activate.
    */
   public boolean buying = true;
   /**
    * Multiplies the unit price when buying, both in the price shown and in the amount charged.
    */
   public int quantity = 1;
   /**
    * Must be set before a buying activation; each id becomes one row, in the given order.
    */
   public int[] itemIds;
   private Vector itemRows = new Vector();
   private Vector buyRows = new Vector();
   private Vector sellRows = new Vector();
   private Vector detailRows = new Vector();
   /**
    * Lower and upper bounds for count in the quantity picker; the lower bound is set to 1 whenever
    * the picker opens.
    */
   private int maxCount = 0;
   private int maxAmount = 0;
   private int count = 0;
   private ItemInfo selectedItem = null;
   /**
    * True once the quantity picker was opened for the current selection; it decides how many menu
    * levels a confirm pops.
    */
   private boolean confirming = false;
   private Vector items;
   /**
    * These initialisers depend on each other and run in declaration order. With itemHeight 320 and
    * rowStride 20: listBottom 260, listTop 210, menuY 120, and the constructor's rowHeight is (320
    * - 120) / 20 = 10.
    */
   private int listBottom = DeviceConfig.itemHeight - 60;
   private int listTop = this.listBottom - 2 * DeviceConfig.rowStride - 10;
   private int offset = 0;
   private int index = 0;
   private int panelWidth = DeviceConfig.itemWidth;
   private int menuY = DeviceConfig.itemHeight - this.listTop + 10;
   private int panelHeight = DeviceConfig.itemHeight;
   private int rowHeight;
   private MenuList menuCursor;
   private short[] itemTypes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
   private int frameCounter;


   public ShopPanel(ScriptRunner game) {
      super(game);
      this.rowHeight = (DeviceConfig.itemHeight - this.menuY) / DeviceConfig.rowStride;
      this.menuCursor = new MenuList(new Vector[]{this.itemRows, this.detailRows, this.buyRows, this.sellRows}, new int[][]{{this.panelWidth - 16, this.rowHeight, 2, 1, 0, 10, 8, 13}, {104, 1, 0, 1, 0, -1, -1, 0}, {51, 2, 0, 0, 1, -1, -1, 21}, {51, 2, 0, 0, 1, -1, -1, 21}});
      IoUtil.fillMenu(this.buyRows, new String[]{SpriteCache.getText(SpriteCache.TEXT_41), SpriteCache.getText(SpriteCache.TEXT_33)}, null, null);
      IoUtil.fillMenu(this.sellRows, new String[]{SpriteCache.getText(SpriteCache.TEXT_42), SpriteCache.getText(SpriteCache.TEXT_33)}, null, null);
      this.menuCursor.innerPadding = 5;
   }

   public final void setActive(boolean active) {
      if (active) {
         // Entering rebuilds items and itemRows from scratch for the current mode, then puts the
         // cursor on the first entry.
         this.menuCursor.reset();
         this.items = new Vector();
         if (this.buying) {
            this.loadBuyList();
         } else {
            this.loadSellList();
         }

         this.menuCursor.setIndex(0, 0);
      } else {
         // Leaving drops the item data and the two icon sheets that drawList loads.
         this.items.removeAllElements();
         this.items = null;
         SpriteCache.removeImage(6035);
         SpriteCache.removeImage(6040);
      }

   }

   private void loadBuyList() {
      this.items.removeAllElements();
      this.itemRows.removeAllElements();

      for(int i = 0; i < this.itemIds.length; ++i) {
         ItemInfo info = SpriteCache.getItem(this.itemIds[i]);
         this.items.addElement(info);
         Record row = new Record(info.name, info.description, 1);
         // row.index = i ties each row to its ItemInfo in items; update and the drawing hooks look
         // items up through that index.
         row.index = i;
         row.limits[0] = 6046;
         row.limits[1] = info.params[0];
         row.limits[2] = 0;
         this.itemRows.addElement(row);
      }

   }

   private void loadSellList() {
      SpriteCache.collectOwnedItems(this.itemTypes, this.items);
      IoUtil.fillSelectedList(this.itemTypes, this.items, this.itemRows, 1);

      for(int i = 0; i < this.itemRows.size(); ++i) {
         Record row;
         // Each row's index refers into items as filled by collectOwnedItems. kind becomes 1 when
         // hasItemCount(id, 2) holds, otherwise 3.
         ItemInfo info = (ItemInfo)this.items.elementAt((row = (Record)this.itemRows.elementAt(i)).index);
         if (SpriteCache.hasItemCount(info.id, 2)) {
            row.kind = (byte)1;
         } else {
            row.kind = (byte)3;
         }
      }

   }

   public final void update() {
      ++this.frameCounter;
      // Menu input is handled only while game.isDialogShown() returns true.
      if (this.game.isDialogShown()) {
         int action = this.menuCursor.update();
         int depth = this.menuCursor.depth;
         int menuId = this.menuCursor.getStackField(depth, (byte)0);
         int choice = this.menuCursor.getStackField(depth, (byte)1);
         ItemInfo item = null;
         if (this.menuCursor.getItem(0) != null) {
            item = (ItemInfo)this.items.elementAt(this.menuCursor.getItem(0).index);
         }

         switch(menuId) {
         case 0:
            if (action == 2) {
               if (this.buying) {
                  if (this.game.money < item.price * this.quantity) {
                     this.menuCursor.pendingPops = 1;
                     this.game.showDialog(-1, 0, "余额不足", (String)null, true);
                  } else if (item.count >= 99) {
                     this.menuCursor.pendingPops = 1;
                     this.game.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_59), (String)null, true);
                  }
               }

               this.selectedItem = item;
               this.count = 1;
               this.confirming = false;
               // The quantity picker opens for any purchase. For a sale it opens only when more
               // than one unit is free (count minus reserved); otherwise confirming stays false.
               if (this.buying || !this.buying && this.selectedItem.count - this.selectedItem.reserved > 1) {
                  ItemInfo selected = this.selectedItem;
                  boolean forPurchase = this.buying;
                  this.detailRows.removeAllElements();
                  this.confirming = true;
                  if (forPurchase) {
                     this.maxCount = 1;
                     // never hold more than 99 of an item
                     int room = 99 - selected.count;
                     // Caps a purchase at what the money covers or what keeps the stack at 99.
                     // With count 90, price 10 and money 50, room is 9 and maxAmount is 5; with
                     // money 200 it is 9.
                     if (this.game.money < room * selected.price) {
                        this.maxAmount = this.game.money / selected.price;
                     } else {
                        this.maxAmount = room;
                     }
                  } else {
                     this.maxCount = 1;
                     // A sale is capped by free units: count 5 with 2 reserved allows up to 3.
                     this.maxAmount = selected.count - selected.reserved;
                  }

                  this.count = 1;
                  Record row = new Record("1", "", !forPurchase?3:2);
                  this.detailRows.addElement(row);
               }
            } else if (action == 3) {
               this.game.switchStage(4, 0);
            }
            break;
         case 1:
            // Keys 4 and 5 step count down and up, keeping it within maxCount..maxAmount.
            if (TouchControls.isKeyDown(4)) {
               if (this.count > this.maxCount) {
                  --this.count;
               }
            } else if (TouchControls.isKeyDown(5) && this.count < this.maxAmount) {
               ++this.count;
            }
            break;
         case 2:
         case 3:
            if (action == 2) {
               if (choice == 0) {
                  int amount;
                  if (this.buying) {
                     // Only choice 0 commits. A purchase charges price times quantity times count:
                     // price 30, quantity 1 and count 3 cost 90.
                     this.game.money -= item.price * this.quantity * this.count;
                     SpriteCache.addItemCount(item.id, this.count);
                  } else {
                     // items sell back for 60% of their price
                     amount = item.price * 60 / 100 * this.count;
                     this.game.spendMoney(amount, true, true);
                     SpriteCache.addItemCount(item.id, -this.count);
                     // Rebuilds the sell rows so counts and kinds reflect the units just removed.
                     this.loadSellList();
                  }
               }

               // Two levels are popped when the quantity picker was opened, otherwise one.
               if (this.confirming) {
                  this.menuCursor.pendingPops = 2;
               } else {
                  this.menuCursor.pendingPops = 1;
               }
            }
         }

      }
   }

   public final void paint(Graphics graphics) {
      // The offset cycles through 52 steps of frameCounter. The header bar is drawn after the
      // offset is reset, so it does not shift.
      Renderer.applyOffset(graphics, this.frameCounter % 52, true);
      graphics.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);
      this.menuCursor.paint(this, graphics);
      Renderer.resetOffset(graphics);
      Renderer.drawHeaderBar(graphics, DeviceConfig.boxHeight);
   }

   public final boolean drawList(Graphics graphics, int index) {
      switch(this.menuCursor.getStackField(index, (byte)0)) {
      case 0: {
         Record row = this.menuCursor.getItem(index);
         ItemInfo item = null;
         if (row != null) {
            item = (ItemInfo)this.items.elementAt(row.index);
         }

         // Footer under the list: a price row and, 27 pixels lower, a money row. Each row has the
         // 6035 icon, a label and a right-aligned number between two-colour rules.
         int topLine = this.listTop - 4;
         int x = this.menuCursor.listX;
         int y = this.listBottom - 2;
         int lineEnd = this.panelWidth + 12;
         Renderer.drawPanel(graphics, 0, 0, this.panelWidth, this.panelHeight, 0);
         SpriteSheet icon = SpriteCache.loadImage(6035);
         graphics.setColor(15855839);
         graphics.drawLine(-4, topLine, lineEnd, topLine);
         graphics.drawLine(-4, y, lineEnd, y);
         graphics.setColor(15395028);
         graphics.drawLine(-4, topLine + 1, lineEnd, topLine + 1);
         graphics.drawLine(-4, y + 1, lineEnd, y + 1);
         icon.draw(graphics, x + 2, y + 22 - icon.getCellHeight());
         String label;
         int price;
         if (this.buying) {
            label = SpriteCache.getText(SpriteCache.TEXT_43);
            // Shows the total when buying and the truncated sale price per unit when selling;
            // shows 0 when no row is selected.
            price = item != null?item.price * this.quantity:0;
         } else {
            label = SpriteCache.getText(SpriteCache.TEXT_44);
            price = item != null?item.price * 60 / 100:0;
         }

         Renderer.drawWrappedTextBlock(label, 100, 0, 1, graphics, x + icon.getCellWidth() + 6, y + (24 - DeviceConfig.rowHeight), DeviceConfig.landscape);
         Renderer.drawNumber(price, false, 2, graphics, this.panelWidth - 8, y + 5);
         y += 27;
         graphics.setColor(15855839);
         graphics.drawLine(-4, y, lineEnd, y);
         graphics.setColor(15395028);
         graphics.drawLine(-4, y + 1, lineEnd, y + 1);
         icon.draw(graphics, x + 2, y + 22 - icon.getCellHeight());
         Renderer.drawWrappedTextBlock(SpriteCache.getText(SpriteCache.TEXT_45), 100, 0, 1, graphics, x + icon.getCellWidth() + 6, y + (24 - DeviceConfig.rowHeight), DeviceConfig.landscape);
         Renderer.drawNumber(this.game.money, false, 2, graphics, this.panelWidth - 8, y + 5);
         Renderer.drawFrameByStyle(graphics, 0, 0, this.panelWidth, this.panelHeight, 0);
         return false;
      }
      case 1: {
         // Centres an 80 by 25 box: with itemWidth 240, left is 120 - 40 = 80. The two arrow
         // frames flank the count drawn at the box centre.
         int left = DeviceConfig.itemWidth / 2 - 80 / 2;
         int top = (DeviceConfig.itemHeight - 24) / 2;
         SpriteSheet arrows = SpriteCache.loadImage(6040);
         int arrowTop = (25 - arrows.getCellHeight()) / 2;
         Renderer.drawPanel(graphics, left, top, 80, 25, 0);
         Renderer.fillColorRect(graphics, left + 23, top + 3, 34, 18, 6244657);
         Renderer.fillColorRect(graphics, left + 24, top + 4, 32, 16, 15592407);
         arrows.drawFrame(graphics, 1, left + 6, top + arrowTop);
         arrows.drawFrame(graphics, 0, left + 80 - 6 - arrows.getCellWidth(), top + arrowTop);
         Renderer.drawNumber(this.count, false, 1, graphics, left + 40, top + 3);
         Renderer.drawFrameByStyle(graphics, left, top, 80, 25, 0);
         break;
      }
      case 2:
      case 3:
         return false;
      default:
         break;
      }

      return false;
   }

   public final void paintSlot(Graphics graphics, int index, Record row, int x, int y) {
      if (this.menuCursor.getStackField(index, (byte)0) == 0 && row != null) {
         ItemInfo info = (ItemInfo)this.items.elementAt(row.index);
         if (!this.buying) {
            // While selling, each row shows its free units (count minus reserved), right-aligned
            // inside the scroll bar.
            Renderer.drawNumber(info.count - info.reserved, false, 2, graphics, x + (this.menuCursor.listWidth - this.menuCursor.scrollBar - 6), y);
         }

      }
   }

   public final boolean drawItem(Graphics graphics, int index, Record row) {
      // Draws the focused row's label as wrapped text at listTop and returns true.
      Renderer.drawWrappedText(graphics, row.label, 10, this.listTop, this.panelWidth - 16, 2);
      return true;
   }

   public final boolean isAllowed(int index) {
      // The item list level is always allowed; any other level only while it is the current depth.
      return this.menuCursor.getStackField(index, (byte)0) == 0?true:index == this.menuCursor.depth;
   }
}
