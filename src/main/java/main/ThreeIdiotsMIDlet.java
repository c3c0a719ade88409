package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameScreen;

/**
* The main MIDlet class to start the game
*/

public class ThreeIdiotsMIDlet extends MIDlet {
	
	private Engine currentScreen;
	
	public static String triviaProperty; 
	public static String racingProperty;
	public static String actionProperty; 

	/**
	* Creates main screen of application and sets the current displayable
	*/
	
	public void startApp() {
		if( currentScreen == null ) {
			// The main screen is instantiated here
			currentScreen = new  GameScreen( this );
			Display.getDisplay( this ).setCurrent( currentScreen );
			// Then Engine's showNotify() is called automatically
		} else {
			currentScreen.showNotify();
		}
		
		triviaProperty = this.getAppProperty("Trivia");
		racingProperty = this.getAppProperty("Racing");
		actionProperty = this.getAppProperty("Action");

	}

	/**
	* Forwards the pause to the main screen
	*/
	
	public void pauseApp() {
		currentScreen.hideNotify();
	}

	/**
	* Sends the destroy command to the main screen
	* @param unconditional 
	*/
	
	public void destroyApp(boolean unconditional) {
		currentScreen.sendCommand( 3 );
	}
	
}
