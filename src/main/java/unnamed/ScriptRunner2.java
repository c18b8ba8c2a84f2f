package unnamed;

public final class ScriptRunner2 extends Mover {

	public ScriptRunner2(ScriptRunner type) {
		super(type);
	}

	public final void onEnter(Actor a) {
		while (a.controller != null && !a.idle) {
			// Take the next command, wrapping around at the end of the script
			ScriptQueue script = a.controller;
			final Object next = script.commands[script.start + script.cursor];
			script.cursor = (script.cursor + 1) % script.commands.length;
			if (script.cursor > script.count - 1)
				script.cursor = 0;
			final String[] op = (String[]) next;
			if (op[0].equals("wait")) {
				final int n = Integer.parseInt(op[1]);
				a.moveMode = 4;
				if (a.ready)
					a.setSubtype((byte) 0);
				a.moveTicks = (byte) n;
				return;
			} else if (op[0].equals("xmove") || op[0].equals("xmoveto")) {
				final int n = Integer.parseInt(op[1]);
				int d = (op[0].equals("xmoveto") ? n - a.screenX : n);
				a.moveMode = d > 0 ? (byte) 1 : (byte) 3;
				a.setSubtype((byte) 1);
				if (a.ready)
					a.setTypeIndex(a.moveMode);
				a.moveTicks = (byte) Math.abs(d);
				return;
			} else if (op[0].equals("ymove") || op[0].equals("ymoveto")) {
				final int n = Integer.parseInt(op[1]);
				int d = (op[0].equals("ymoveto") ? n - a.screenY : n);
				a.moveMode = d > 0 ? (byte) 2 : (byte) 0;
				a.setSubtype((byte) 1);
				if (a.ready)
					a.setTypeIndex(a.moveMode);
				a.moveTicks = (byte) (Math.abs(d));
				return;
			} else if (op[0].equals("setx") || op[0].equals("sety")) {
				final int n = Integer.parseInt(op[1]);
				if (op[0].equals("setx"))
					a.moveTo(n, a.screenY, a.moveMode);
				else
					a.moveTo(a.screenX, n, a.moveMode);
				return;
			} else if (op[0].equals("trigger")) {
				Actor.setTrigger(SpriteCache.toggleFlag(Integer.parseInt(op[1])), false);
			} else if (op[0].equals("cspeed")) {
				final int n = Integer.parseInt(op[1]);
				a.direction = Constants.steps[n];
			} else if (op[0].equals("aspeed")) {
				final int n = Integer.parseInt(op[1]);
				a.animSpeed = Constants.indices[n];
			} else if (op[0].equals("turn")) {
				a.setTypeIndex((byte) Integer.parseInt(op[1]));
			} else if (op[0].equals("state")) {
				a.setSubtype((byte) Integer.parseInt(op[1]));
			} else if (op[0].equals("auto")) {
				a.ready = ((byte) Integer.parseInt(op[1]) == 1);
			} else if (op[0].equals("free")) {
				a.free = !op[1].equals("0");
			} else if (op[0].equals("pause")) {
				++Actor.posX;
			} else if (op[0].equals("continue")) {
				--Actor.posX;
			} else if (op[0].equals("action")) {
				a.setFacing((int) a.moveMode);
				continue;
			} else if (op[0].equals("over")) {
				a.moveMode = a.defaultMode;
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
