/*
 * Builds the game when the MIDlet is constructed. It sets up the controller, registers three
 * screens and three save participants, and then either restores a save or resets the settings. It
 * then loads the language index and shows screen 1, and the host lifecycle callbacks below forward
 * to the controller's start, pause and stop.
 */
package com.galsavel;

import javax.microedition.midlet.MIDlet;

import unnamed.CounterStore;
import unnamed.GameController;
import unnamed.GameScreen2;
import unnamed.GameState;
import unnamed.LanguageStrings;
import unnamed.MenuScreen;
import unnamed.MicroResourceManager;
import unnamed.SaveManager;
import unnamed.Settings;
import unnamed.SplashScreen;

public class AppMIDlet extends MIDlet {

	//
	// constructor
	//
	public AppMIDlet() {
	
		try {
			// Any failure here, including a second init, is swallowed. The screen calls below
			// check the controller's initialized flag and do nothing if it was never set.
			GameController.init(this);
		} catch(Throwable e) {
		}
		
		MicroResourceManager.setBasePath("/res/");
		
		GameController.registerScreen(1, new SplashScreen());
		GameController.registerScreen(2, new MenuScreen(this));
		GameController.registerScreen(3, new GameScreen2());
		
		SaveManager registry = SaveManager.getInstance();
		registry.register(Settings.getInstance());
		registry.register(CounterStore.getInstance());
		registry.register(GameState.getInstance());
		
		if (registry.hasSave()) {
			
			registry.load();
			MenuScreen.firstRun = false;
		} else {
			
			Settings.getInstance().resetDefaults();
			MenuScreen.firstRun = true;
		}
				
		LanguageStrings.load("/res/lang.lnd");

		MenuScreen.paused = true;

		GameController.showScreen(1);
	}
	
	//
	// overrides
	//
    protected void startApp() {

		GameController.start();
    }
    
    protected void pauseApp() {

		GameController.pause();
    }
    
    protected void destroyApp(boolean unconditional) {
		
		GameController.stop();
    }
}
