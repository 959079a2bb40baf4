/*
 * Entry MIDlet that hands a new GameCanvas to BaseMidlet to store and display.
 */
package com.ixtatec.wmc;

import unnamed.GameCanvas;
import unnamed.BaseMidlet;

public class WMC extends BaseMidlet {
    public WMC()
    {
		super(new GameCanvas());
    }
}
