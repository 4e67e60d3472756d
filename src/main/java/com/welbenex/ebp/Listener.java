package com.welbenex.ebp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Listener implements ServletContextListener {
	
	@Override
	public void contextInitialized (ServletContextEvent arg0){
		
		// Do this first
		EBPPersistent.TurnOn();

		// Allow EBP data structures to be initialized
		EBP.Init();
		
	}
	
	@Override
	public void contextDestroyed (ServletContextEvent arg0){
		
		// Reverse order of contextInitialized: EBP is torn down while persistence is still on.
		EBP.Destroy();
		
		EBPPersistent.TurnOff();
		
	}
	
}
