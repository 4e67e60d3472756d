/*
 * Runs one background thread that accepts connections for a list of socket services on a shared
 * selector. start opens the selector, registers each listed service and launches the Runner loop.
 * stop cancels one service's key. shutdown ends the loop, waits for the thread, closes the
 * selector and then each service.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * core of the server system 
 */
public class SocketServer {

	private Thread thread;
	private Selector selector;
	private List<SocketService> services = new ArrayList<SocketService>();
	private Logger logger;
	
	private Logger getLogger() {
		if(logger == null) {
			logger = Logger.getLogger(getClass().getName());
		}
		return logger;
	}
	
	/**
	 * Volatile because shutdown clears it on a different thread from the Runner that polls it.
	 */
	private volatile boolean shouldRun = true;
	
	public SocketServer(SocketService... sc){
		services.addAll(Arrays.asList(sc));
	}
	
	private class Runner implements Runnable{
		@Override
		public void run()
		{
			while(shouldRun)
			{
				try
				{
					// Blocks until a key is ready or wakeup is called, which stop and shutdown use
					// to make the loop recheck.
					selector.select();
					
					Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
					
					while(iter.hasNext())
					{
						SelectionKey key = iter.next();
						// The selector never empties its selected set itself, so without this
						// removal the key would be handled again on the next pass.
						iter.remove();
						if(key.isValid()) {
							if(key.isAcceptable())
							{
								((SocketService)key.attachment()).accept();
							}
						} else {
							// key is no longer valid, close its service
							((SocketService)key.attachment()).close();
						}
					}
				}catch(Exception e)
				{
					// Any exception is only logged, so one failing accept does not end the loop.
					getLogger().log(Level.WARNING, "SocketServer Error",e);
					// continue processing
				}
			}
		}
	}
	
	/**
	 * start the server
	 * @throws IOException
	 */
	public void start() throws IOException{
		selector = Selector.open();
		for(SocketService s:services){
			s.registerAtSelector(selector);
		}
		thread = new Thread(new Runner());
		thread.start();
	}
	
	public void stop(SocketService sc){
		sc.cancelKey();
		selector.wakeup();
	}
	
	/**
	 * wait till server has finished it's work and shutdown
	 */
	public void shutdown(){
		try{
			shouldRun = false;
			selector.wakeup();
			// Waits until the Runner has seen shouldRun false, so the selector is closed only
			// after the loop has stopped using it.
			thread.join();
			selector.close();
		}catch(Exception e){
			getLogger().log(Level.WARNING, "shutdown", e);
		}
		// Runs even if joining or closing the selector failed, since only the steps above are
		// guarded.
		for(SocketService s: services){
			s.close();
		}
	}
	
	public void addService(SocketService service){
		services.add(service);
	}
}
