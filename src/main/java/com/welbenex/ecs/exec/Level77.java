package com.welbenex.ecs.exec;

/**
 * A class to represent a level-77 data item.
 * <table width=100% cellspacing=0 cellpadding=2><tr><td class="PL"><span class="PrgLng"><dfn>ANSI ’85 Programming Language Concepts & Conventions</dfn></span></td></tr></table>
 * <p>
 *
 */

public class Level77 extends UnbufferedMemory {
	
      /**
       * Size and names pass straight to UnbufferedMemory; this class adds nothing.
       */
      public Level77(int size, String ...name){
         super(size, name);
      }
}
