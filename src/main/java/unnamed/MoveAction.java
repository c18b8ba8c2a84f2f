package unnamed;

public final class MoveAction extends Mover {

   public MoveAction(ScriptRunner owner) {
      super(owner);
   }

   public final boolean spawn(Actor actor) {
      actor.visible = false;
      actor.stepDone = true;
      this.owner.randomizeEncounterDelay();
      actor.autoMove = false;
      actor.pendingDirection = -1;
      return super.spawn(actor);
   }

   public final void onEnter(Actor actor) {
      if (actor.visible) {
         actor.moveState = (byte)1;
         actor.moveDir = (byte)((actor.moveDir + 2) % 4);
         actor.setFacing(actor.moveDir);
         actor.setSubtype((byte)1);
         actor.visible = false;
      } else {
         byte key = TouchControls.firstDownKey();
         byte previousDirection = actor.moveDir;
         actor.moveState = (byte)1;
         if ((key == '\u0007' || key == 1) && actor.id == 0) {
            this.owner.switchStage(1, 0);
            actor.moveState = (byte)0;
            TouchControls.clearKeys();
         } else if (actor.id == 0 && key == 0 && FlagTable.enabled[6]) {
            this.owner.queueScript(new String[]{"trigger", String.valueOf(9)}, false);
            actor.moveState = (byte)0;
            TouchControls.clearKeys();
         } else if (key == '\t' && FlagTable.enabled[4] && FlagTable.saved[4][0]) {
            if (!FlagTable.isUnlocked((byte)4, 0)) {
               this.owner.showDialog(-1, 0, "隐身不可用", (String)null, true);
            } else if (!this.owner.fieldOpen) {
               this.owner.showDialog(-1, 0, "本场景不能隐身", (String)null, true);
            } else if (this.owner.fieldOpen && !this.owner.waitingSplayer) {
               actor.spriteId = 1099;
               this.owner.waitingSplayer = true;
            } else if (this.owner.waitingSplayer) {
               actor.spriteId = this.owner.playerSpriteId;
               this.owner.waitingSplayer = false;
            }

            actor.moveState = (byte)0;
            TouchControls.clearKeys();
         } else if (key == '\b') {
            TouchControls.clearKeys();
         } else if (key == 2) {
            actor.moveDir = (byte)0;
         } else if (key == 5) {
            actor.moveDir = (byte)1;
         } else if (key == 3) {
            actor.moveDir = (byte)2;
         } else if (key == 4) {
            actor.moveDir = (byte)3;
         } else if (!actor.autoMove) {
            actor.moveState = (byte)0;
         }

         // reversing while auto-moving stops the actor instead of turning it
         if (actor.autoMove && (byte)actor.moveDir == (previousDirection + 2) % 4) {
            actor.autoMove = false;
            actor.moveDir = previousDirection;
            actor.moveState = (byte)0;
            TouchControls.clearKeys();
         }

         if (actor.pendingDirection >= 0) {
            actor.moveDir = (byte)actor.pendingDirection;
            actor.moveState = (byte)1;
            actor.pendingDirection = -1;
         }

         if (actor.moveState == 0) {
            actor.setSubtype((byte)0);
         } else {
            actor.setSubtype((byte)1);
            actor.setFacing(actor.moveDir);
            actor.stepDone = false;
         }

      }
   }

   public final boolean interact(Actor actor, int targetId) {
      byte turnDirection = -1;
      boolean turned;
      if (targetId < 0) {
         short tileX = actor.tileX;
         short tileY = actor.tileY;
         int firstSide = -1;
         int secondSide = -1;
         // look for a free side to step around the obstacle
         switch(actor.moveDir) {
         case 0:
            if (IoUtil.isPassable(actor, tileX - 1, tileY) && IoUtil.isPassable(actor, tileX - 1, tileY - 1)) {
               firstSide = 3;
            }

            if (IoUtil.isPassable(actor, tileX + 1, tileY) && IoUtil.isPassable(actor, tileX + 1, tileY - 1)) {
               secondSide = 1;
            }
            break;
         case 1:
            if (IoUtil.isPassable(actor, tileX, tileY - 1) && IoUtil.isPassable(actor, tileX + 1, tileY - 1)) {
               firstSide = 0;
            }

            if (IoUtil.isPassable(actor, tileX, tileY + 1) && IoUtil.isPassable(actor, tileX + 1, tileY + 1)) {
               secondSide = 2;
            }
            break;
         case 2:
            if (IoUtil.isPassable(actor, tileX + 1, tileY) && IoUtil.isPassable(actor, tileX + 1, tileY + 1)) {
               firstSide = 1;
            }

            if (IoUtil.isPassable(actor, tileX - 1, tileY) && IoUtil.isPassable(actor, tileX - 1, tileY + 1)) {
               secondSide = 3;
            }
            break;
         case 3:
            if (IoUtil.isPassable(actor, tileX, tileY + 1) && IoUtil.isPassable(actor, tileX - 1, tileY + 1)) {
               firstSide = 2;
            }

            if (IoUtil.isPassable(actor, tileX, tileY - 1) && IoUtil.isPassable(actor, tileX - 1, tileY - 1)) {
               secondSide = 0;
            }
            break;
         default:
            break;
         }

         if (firstSide >= 0 || secondSide >= 0) {
            turnDirection = (byte)Math.max(firstSide, secondSide);
         }
      }

      if (targetId < 0 && turnDirection >= 0) {
         actor.pendingDirection = actor.moveDir;
         actor.moveDir = turnDirection;
         actor.moving = false;
         actor.setFacing(turnDirection);
         turned = true;
      } else {
         actor.autoMove = false;
         actor.stepDone = true;
         actor.setSubtype((byte)0);
         turned = false;
      }

      if (targetId >= 0) {
         Actor target;
         if ((target = this.owner.sceneMap.findActor(targetId)).attributes != null) {
            this.owner.applyEffect(targetId, (actor.moveDir + 2) % 4);
         }
      }

      return turned;
   }

   public final void onExit(Actor actor) {
      if (!actor.stepDone) {
         actor.stepDone = true;
         if (this.owner.checkAction(actor.tileX, actor.tileY)) {
            actor.autoMove = false;
            actor.pendingDirection = -1;
            TouchControls.clearKeys();
         } else {
            this.owner.randomEncounter();
         }

      }
   }
}
