/*
 * Holds the Variable buffer for a segment together with its SEGM layout, each replaceable through
 * its setter.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

public class SegmentIO{
    private Variable Top=null;
    private SEGM Layout=null;
    public SegmentIO(Variable top){
        Top=top;
    }
    public void setVariable(Variable top){
        Top=top;
    }
    public Variable getVariable(){
        return Top;
    }
    public void setLayout(SEGM layout){
        Layout=layout;
    }
    public SEGM getLayout(){
        return Layout;
    }
    @Override
    public String toString(){
        return "SegmentIO: "+Top;
    }
}
