/*
 * Runs an actor's movement script from its controller ring buffer. onEnter reads commands in a
 * loop: it applies instant ones such as speed, facing, state, triggers and pause counters, and
 * returns on the first command that takes time. Each command is a String array of a name and an
 * argument. The read position wraps, so the script repeats until "over" sets idle, and
 * unrecognised names are skipped.
 */
package unnamed;

public final class ScriptedMover extends Mover {

	public ScriptedMover(ScriptRunner runner) {
		super(runner);
	}

	public final void onEnter(Actor a) {
		while (a.controller != null && !a.idle) {
			// Take the next command, wrapping around at the end of the script
			RingBuffer script = a.controller;
			// marker wraps at the array length and again past the filled size, so reading restarts
			// at head after the last command.
			final Object next = script.items[script.head + script.marker];
			script.marker = (script.marker + 1) % script.items.length;
			if (script.marker > script.size - 1)
				script.marker = 0;
			final String[] op = (String[]) next;
			if (op[0].equals("wait")) {
				final int n = Integer.parseInt(op[1]);
				a.moveDir = 4;
				if (a.ready)
					a.setSubtype((byte) 0);
				a.moveState = (byte) n;
				return;
			} else if (op[0].equals("xmove") || op[0].equals("xmoveto")) {
				final int n = Integer.parseInt(op[1]);
				// xmoveto becomes a relative distance: from tileX 8, "xmoveto 5" gives -3,
				// direction 3 and 3 tiles in moveState.
				int d = (op[0].equals("xmoveto") ? n - a.tileX : n);
				a.moveDir = d > 0 ? (byte) 1 : (byte) 3;
				a.setSubtype((byte) 1);
				if (a.ready)
					a.setFacing(a.moveDir);
				a.moveState = (byte) Math.abs(d);
				return;
			} else if (op[0].equals("ymove") || op[0].equals("ymoveto")) {
				final int n = Integer.parseInt(op[1]);
				int d = (op[0].equals("ymoveto") ? n - a.tileY : n);
				// Positive y distances use direction 2; zero and negative ones use direction 0.
				a.moveDir = d > 0 ? (byte) 2 : (byte) 0;
				a.setSubtype((byte) 1);
				if (a.ready)
					a.setFacing(a.moveDir);
				a.moveState = (byte) (Math.abs(d));
				return;
			} else if (op[0].equals("setx") || op[0].equals("sety")) {
				final int n = Integer.parseInt(op[1]);
				if (op[0].equals("setx"))
					a.moveTo(n, a.tileY, a.moveDir);
				else
					a.moveTo(a.tileX, n, a.moveDir);
				return;
			} else if (op[0].equals("trigger")) {
				// A trigger does not end the step; the loop goes on reading commands in this call.
				this.owner.queueScript(SpriteCache.triggerFlag(Integer.parseInt(op[1])), false);
			} else if (op[0].equals("cspeed")) {
				final int n = Integer.parseInt(op[1]);
				a.speed = Constants.moveSpeeds[n];
			} else if (op[0].equals("aspeed")) {
				final int n = Integer.parseInt(op[1]);
				a.animPeriod = Constants.animPeriods[n];
			} else if (op[0].equals("turn")) {
				a.setFacing((byte) Integer.parseInt(op[1]));
			} else if (op[0].equals("state")) {
				a.setSubtype((byte) Integer.parseInt(op[1]));
			} else if (op[0].equals("auto")) {
				a.ready = ((byte) Integer.parseInt(op[1]) == 1);
			} else if (op[0].equals("free")) {
				a.free = !op[1].equals("0");
			} else if (op[0].equals("pause")) {
				++this.owner.transitionCount;
			} else if (op[0].equals("continue")) {
				--this.owner.transitionCount;
			} else if (op[0].equals("action")) {
				a.setTypeIndex(a.moveDir);
				// Like the instant commands, this keeps reading in the same call.
				continue;
			} else if (op[0].equals("over")) {
				a.moveDir = a.facing;
				if (a.ready)
					a.setSubtype((byte) 0);
				a.idle = true;
				return;
			}
		}
	}

	public final boolean interact(Actor a, int key) {
		return true;
	}
	
}
