package com.eltetra.livewallpaper.fallingsnow;

/**
 * State of one falling flake, updated in place every frame.
 */
public class SnowFlake {
	float x;
	float y;
	float size;
	float speed;
	//in the range of 0-1
	float swingPhase;
	//value by which the phase is incremented, in the range of 0-1
	float swingPhaseInc;
	//the amount by which the swingphase influences the+- swing of the snowflake to left and right
	float swingPhaseWidth;
	/**
	 * Opacity in [0, 255).
	 */
	float alpha;
}
