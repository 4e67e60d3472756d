/*
 * Keeps a share count that never goes below zero; isShared reports whether the count is positive.
 */
package com.welbenex.ecs.isamsql;

public class Shared {
    private int counter;

    public Shared(){
        counter = 0;
    }

    public void share(){
        counter++;
    }

    public void unShare(){
        // Extra unShare calls at zero are ignored.
        if(counter > 0) counter--;
    }

    public boolean isShared(){
        return counter > 0;
    }

    public void reset(){
        counter = 0;
    }

    @Override
    public String toString() {
        return "Shared: " + counter;
    }
}
