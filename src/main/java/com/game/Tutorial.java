package com.game;

/**
 * Scripted tutorials run by GameLoop in state 101: a running one counts frames in its step
 * counter and sends keys at multiples of GameLoop's tutorialStep.
 */
public final class Tutorial {
	/** The tutorial of the game in play; reset() acts on it. */
	static Tutorial active;
	public boolean skillTutorial, synthesisTutorial, itemTutorial, enchantTutorial, refineTutorial,
			attributeTutorial, arenaTutorial, elfTutorial;
	public int skillStep, synthesisStep, itemStep, enchantStep, refineStep, attributeStep, arenaStep,
			elfStep;
	/** [0][0] == 0 highlights the pieces of image spriteTable[0][0]; null when none. */
	public short[][] highlightFrames;

	public Tutorial() {
		active = this;
	}

	/** Stops every running tutorial (on pause, travel and return to play) and clears highlights. */
	static void reset() {
		Tutorial t = active;
		if (t == null)
			return;
		t.skillTutorial = t.synthesisTutorial = t.itemTutorial = t.enchantTutorial = false;
		t.refineTutorial = t.attributeTutorial = t.arenaTutorial = t.elfTutorial = false;
		t.skillStep = t.synthesisStep = t.itemStep = t.enchantStep = 0;
		t.refineStep = t.attributeStep = t.arenaStep = t.elfStep = 0;
		t.highlightFrames = null;
	}
}
