package com.game;

/** An NPC interaction queued in game.spells, run by changeState(0, 19). */
final class Spell {
	final byte npcId;
	/** 4 bump, 7 action key. */
	final int trigger;
	final byte npcIndex;
	final Unit target;

	Spell(byte npcId, int trigger, byte npcIndex, Unit target) {
		this.npcId = npcId;
		this.trigger = trigger;
		this.npcIndex = npcIndex;
		this.target = target;
	}

	/** Shows the NPC's talk text, then opens the state its script names. */
	final void run() {
		Game2 game = Unit.game;
		String[] text = game.scriptStrings[npcId];
		if (text != null && text.length > 1 && text[1].length() > 0)
			DialogHelper.of(game).show(text[1], null, 2);
		int[] scriptData = game.scriptInts[npcId];
		// ints 13-15: quest row (11-15), item id and count; the first talk starts the quest.
		if (scriptData.length > 15 && scriptData[13] > 0 && game.quests[scriptData[13]][0] == 0) {
			game.quests[scriptData[13]] = new int[] { 1, 0, scriptData[14], scriptData[15], 0 };
			GameLoop.showMessage("New quest!");
		}
		game.screen = scriptData[11];
		if (scriptData[10] != 0)
			game.changeState(0, scriptData[10], true);
	}
}
