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
		Tutorial tutorial = active;
		if (tutorial == null)
			return;
		tutorial.skillTutorial = tutorial.synthesisTutorial = tutorial.itemTutorial = tutorial.enchantTutorial = false;
		tutorial.refineTutorial = tutorial.attributeTutorial = tutorial.arenaTutorial = tutorial.elfTutorial = false;
		tutorial.skillStep = tutorial.synthesisStep = tutorial.itemStep = tutorial.enchantStep = 0;
		tutorial.refineStep = tutorial.attributeStep = tutorial.arenaStep = tutorial.elfStep = 0;
		tutorial.highlightFrames = null;
	}
}
