package com.game;

/** The hero's bag room, skill casting and flight. */
final class Inventory {
	/** Bag entries (equipment pieces plus item stacks) the hero can hold. */
	static final int BAG_SIZE = 60;
	static boolean flyMode;

	/** True when amount more of slot fit: an existing stack always does, a new entry needs a free place.
	 * category 1 = equipment (no stack); flag is always false. */
	final boolean hasRoom(int slot, int category, int amount, boolean flag) {
		MainScene hero = Unit.game.player;
		if (amount <= 0 || category != 1 && slot < hero.itemSlots.length && hero.itemSlots[slot][2] > 0)
			return true;
		int used = hero.equipList.size();
		for (int i = 0; i < hero.itemSlots.length; i++)
			if (hero.itemSlots[i][2] > 0)
				used++;
		return used < BAG_SIZE;
	}

	/**
	 * Mode 0 casts skillRow from caster along dir: every monster within two tiles of the point two
	 * tiles ahead takes magic x (150 + 25 x level)%. Modes 1 and 2 land the pending follow-up hit of
	 * slot slotType and clear it. True when the skill went off.
	 */
	final boolean castSkill(Unit caster, byte[] skillRow, byte dir, int slotType, int mode) {
		Game2 game = Unit.game;
		if (mode == 1)
			game.pendingTargetType = 0;
		if (mode == 2) {
			game.pendingSkillType = 0;
			game.pendingSkillTarget = null;
		}
		if (skillRow == null || game.tileGrid == null)
			return false;
		int tw = game.mapParams[6];
		int cx = caster.attrs[0] + Unit.DX[dir] * tw * 2, cy = caster.attrs[1] + Unit.DY[dir] * tw * 2;
		int damage = caster.stat(3) * (150 + 25 * skillRow[1]) / 100;
		caster.casting = true;
		caster.setAction(dir, dir, 3, true);
		caster.state[42] = 1;
		for (int i = 0; i < game.actorList.size(); i++) {
			Unit target = (Unit) game.actorList.elementAt(i);
			if (!target.npc && Geometry.distance(cx, cy, target.attrs[0], target.attrs[1]) <= tw * 2)
				target.hurt(Math.max(1, damage - target.stat(1) / 2));
		}
		caster.casting = false;
		return true;
	}

	/** Takes off or lands: the hero flies (actions 11/12) or walks (1/0) in direction dir. */
	final void toggleFlight(byte dir) {
		flyMode = !flyMode;
		Unit.game.player.setAction(dir, dir, flyMode ? 12 : 0, true);
	}
}
