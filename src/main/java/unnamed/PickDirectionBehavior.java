/*
 * Each call to onEnter switches an actor between a pause (moveDir 4) and a walk in a random
 * direction. The length comes from nextRandom(4)+1 and is doubled for pauses. A walk is shortened
 * so the target stays within limit tiles of its start.
 */
package unnamed;

public final class PickDirectionBehavior extends Mover {

	public PickDirectionBehavior(ScriptRunner runner) {
		super(runner);
	}

	@Override
	public final void onEnter(Actor actor) {		
		actor.moveDir = (byte) (actor.moveDir == 4 ? IoUtil.nextRandom(4) : 4);
		actor.moving = true;
		actor.moveState = (byte) (IoUtil.nextRandom(4) + 1);

		if (actor.moveDir == 4) {
			actor.moveState <<= 1;
			actor.setSubtype((byte) 0);
		} else {
			actor.setFacing(actor.moveDir);
			// shorten the step so the actor stays within its range
			int slack;
			if (actor.moveDir == 1 || actor.moveDir == 3) {
				int step = actor.moveDir == 1 ? 1 : -1;
				slack = actor.limit
						- Math.abs(actor.tileX + step * actor.moveState
								- actor.startX);
			} else {

				int step = actor.moveDir == 0 ? -1 : 1;
				slack = actor.limit
						- Math.abs(actor.tileY + step * actor.moveState
								- actor.startY);
			}
			// For example, limit 3, tileX 5, startX 4, moving right by 4 gives |5+4-4| = 5, slack
			// -2, so 2 steps.
			if (slack < 0) {
				actor.moveState += slack;
			}
			actor.setSubtype((byte) 1);
		}
	}
}
