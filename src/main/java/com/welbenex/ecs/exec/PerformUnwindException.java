/*
 * Unchecked exception that carries one paragraph id, set at construction and read back through
 * getUnwindParaID.
 */
package com.welbenex.ecs.exec;

public class PerformUnwindException extends RuntimeException{
    
    int unwindParaId;
    public PerformUnwindException(int id){
        this.unwindParaId = id;
    }

    
    public int getUnwindParaID(){
        return unwindParaId;
    }

}
