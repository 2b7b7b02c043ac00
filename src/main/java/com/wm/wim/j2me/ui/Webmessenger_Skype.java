/*
 * MIDlet entry point. The constructor stores the instance for the static getMidlet(). On a fresh
 * start, startApp() sets the product name, prepares BaseForm's screen stack and opens a
 * LogonScreen. pauseApp() and destroyApp() pass on to BaseForm's static pause and logout calls.
 */
package com.wm.wim.j2me.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.UserAgent;
import unnamed.BaseForm;
import unnamed.LogonScreen;

public class Webmessenger_Skype extends MIDlet {
	/**
	 * Static, so any class can reach the running MIDlet through getMidlet(); it stays null until
	 * the constructor runs.
	 */
	private static MIDlet midlet = null;
	
    public Webmessenger_Skype() {
    	midlet = this;
    }
    public static MIDlet getMidlet() {
    	return midlet;
    }

    public void startApp() {
    	System.out.println("startApp called");
    	
    	// After pauseApp() has set paused, a later startApp() resumes the existing screens and
    	// returns before a new LogonScreen is built.
    	if ((BaseForm.paused) || (BaseForm.minimized)) {
    		BaseForm.paused = false;
       		BaseForm.minimized = false;
      		BaseForm.resumeFromPause();
    		return; 
    	}
    	
    	UserAgent.skypeProductName = "J2ME_SKYPE";
    	System.out.println(UserAgent.skypeProductName);
    	BaseForm.initScreenStack();
 	
    	BaseForm.setMidlet(this);
    	
        LogonScreen lForm = new LogonScreen();
        lForm.setCommandListener(lForm);
        
    }

    public void pauseApp() {
    	BaseForm.paused = true;
    	BaseForm.onPause();
    	
    	System.out.println("pauseApp called");
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void destroyApp(boolean b) {
        
    	System.out.println("destroyApp called");
    	
    	BaseForm.logout();
    }

}
