/*
 * Parses a segment search argument held in a Variable and tests segments against it. The
 * constructor reads an eight-byte segment name, then a run of single-character command codes into
 * a set, then hands the whole text to the nested Qual parser, which builds either one field
 * comparison or a two-leaf tree joined by a boolean operator. Callers query the parsed parts
 * through hasCommand, getSegName and getFieldValue, and call evaluate with a SEGM layout, which
 * looks each qualified field up by name and compares it with the stored value according to the
 * field's type.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.Variable;

import java.util.HashSet;

public class SSA{
    /**
     * STAR and NULL are the entries for the '*' and '-' code characters; the constructor maps the
     * others letter for letter.
     */
    public enum CmdOp{STAR,A,C,D,F,G,L,M,N,O,P,Q,R,S,U,V,W,Z,NULL;}
    public enum RelOp{GT,LT,GE,LE,EQ,NE};
    public enum MulOp{AND,OR,NOT};
    private Variable SsaVar=null;
    private String segmentName=null;
    /**
     * One qualification node: a leaf holds fieldName, relOp and the raw fieldValue bytes, while a
     * compound node holds mulOp with left and right children and leaves its own leaf fields null.
     */
    private class Qual{
        private Qual left;
        private Qual right;
        private MulOp mulOp;
        private String fieldName;
        private byte[] fieldValue;
        private RelOp relOp;
        /**
         * Maps the two-character operator field, so single-character symbols must carry a trailing
         * blank, as in "= "; anything unrecognised gives null, which later makes evaluate skip the
         * comparison.
         */
        private RelOp getRelOp(String op){
            if(op.equals("= ")||op.equals("==")||op.equals("EQ"))return RelOp.EQ;
            if(op.equals("!=")||op.equals("~=")||op.equals("NE"))return RelOp.NE;
            if(op.equals("> ")||op.equals("GT"))return RelOp.GT;
            if(op.equals("< ")||op.equals("LT"))return RelOp.LT;
            if(op.equals(">=")||op.equals("GE"))return RelOp.GE;
            if(op.equals("<=")||op.equals("LE"))return RelOp.LE;
            else return null;
        }
        /**
         * Maps the single character that follows a closing parenthesis; null means no further
         * qualification follows.
         */
        private 
        MulOp getMulOp(char op){
            if(op=='&')return MulOp.AND;
            if(op=='|')return MulOp.OR;
            if(op=='!'||op=='~')return MulOp.NOT;
            else return null;
        }
        public
        Qual(String name,RelOp op,byte[] value){
            relOp=op;
            fieldName=name;
            fieldValue=value;
        }
        // Parses "(name    op value)" with an optional second qualification after a boolean operator
        public
        Qual(Variable group){
            // The text locates the delimiters, while the value bytes are copied from the byte form
            // at the same offsets, so a binary key value keeps its exact bytes.
            String text=group.toText();
            byte[] groupBytes=group.toByteArray();
            byte[] value=null;
            int start=text.indexOf('(');
            String name;
            RelOp op;
            MulOp mulOp;
            int lastparen;
            // Without an opening parenthesis nothing is set, leaving an unqualified node that
            // evaluate treats as matching every segment.
            if(start>-1){
                start++;
                // Fixed layout after the parenthesis: eight characters of field name, two of
                // operator, then the value up to the closing parenthesis; for example with '(' at
                // index 10, the name is indexes 11 to 18, the operator 19 and 20, and a ')' at 24
                // gives a three-byte value from index 21.
                name=text.substring(start,start+8).trim();
                op=getRelOp(text.substring(start+8,start+10));
                lastparen=text.indexOf(')');
                if(lastparen>0){
                    value=new byte[lastparen-(start+10)];
                    System.arraycopy(groupBytes,start+10,value,0,value.length);
                    // A boolean operator right after ')' turns this node into a compound: the
                    // first comparison becomes the left child and the second is parsed into the
                    // right child.
                    if(lastparen+1<text.length() && getMulOp(text.charAt(lastparen+1))!=null){
                        mulOp=getMulOp(text.charAt(lastparen+1));
                        this.mulOp=mulOp;
                        left=new Qual(name,op,value);
                        // Skips the ')' and the operator character, so the second field name
                        // begins directly after the operator with no opening parenthesis of its
                        // own.
                        start=lastparen+1;
                        start++;
                        name=text.substring(start,start+8).trim();
                        op=getRelOp(text.substring(start+8,start+10));
                        // Searches from the second field name, so the first ')' is not found
                        // again.
                        lastparen=text.indexOf(')',start);
                        if(lastparen>0){
                            value=new byte[lastparen-(start+10)];
                            System.arraycopy(groupBytes,start+10,value,0,value.length);
                            right=new Qual(name,op,value);
                        }
                    }else{
                        // No boolean operator, so this node stays a single comparison leaf.
                        fieldName=name;
                        relOp=op;
                        fieldValue=value;
                    }
                }
            }
        }
        /**
         * Compound nodes combine their children's results, with AND and OR short-circuiting; a
         * leaf looks its field up in the layout and compares by field type; a node with no
         * operator, a field absent from the layout or an unhandled type yields true.
         */
        public 
        boolean 
        evaluate(SEGM layout){
            if(this.mulOp!=null)
                switch(mulOp){
                    case AND:
                        return left.evaluate(layout) && right.evaluate(layout);
                    case OR:
                        return left.evaluate(layout) || right.evaluate(layout);
                    case NOT:
                        return !right.evaluate(layout);
                }
            else 
                if(this.relOp!=null){
                    FIELD field=layout.find(fieldName);
                    if(field!=null){
                        Variable variable=find(field.getStart(),field.getBytes());
                        switch(field.getType()){
                            // Every type yields an ordering that relOp then tests.
                            case C:return matches(variable.toText().compareTo(new String(fieldValue)));
                            case F:
                                int intValue;
                                // The comparison value's byte order follows the variable's class:
                                // a DisplayMVS variable reads the four bytes big-endian, any other
                                // little-endian, so bytes 00 00 01 02 give 258 in the first case
                                // and 33619968 in the second.
                                if((Object)variable instanceof DisplayMVS)
                                    intValue=(fieldValue[0]<<24)|((fieldValue[1]&0xFF)<<16)|((fieldValue[2]&0xFF)<<8)|(fieldValue[3]&0xFF);
                                else
                                    intValue=(fieldValue[3]<<24)|((fieldValue[2]&0xFF)<<16)|((fieldValue[1]&0xFF)<<8)|(fieldValue[0]&0xFF);
                                return matches(Integer.compare(variable.toInt(),intValue));
                            case H:
                                short shortValue;
                                // Same byte-order choice over two bytes; the cast keeps the sign,
                                // so FF FE read big-endian gives -2.
                                if((Object)variable instanceof DisplayMVS)
                                    shortValue=(short)((fieldValue[0]<<8)|(fieldValue[1]&0xFF));
                                else
                                    shortValue=(short)((fieldValue[1]<<8)|(fieldValue[0]&0xFF));
                                return matches(Integer.compare(variable.toShort(),shortValue));
                            case P:PackedDecimalP packed=new PackedDecimalP();
                                // The value bytes are decoded as packed decimal so the comparison
                                // is numeric rather than byte-wise.
                                packed.declare(new Memory(fieldValue),0,fieldValue.length,null,null,null,null,null,null,0);
                                return matches(variable.toBigDecimal().compareTo(packed.toBigDecimal()));
                            case X:int cmp=0;
                                // Unsigned byte-by-byte comparison up to the shorter length; when
                                // one is a prefix of the other the longer sorts higher, so 01 FF
                                // against 01 gives 1.
                                for(int i=0;cmp==0&&i<variable.length()&&i<fieldValue.length;i++)
                                    cmp=(variable.getMemory().getByte(i)&0xFF)-(fieldValue[i]&0xFF);
                                if(cmp==0)cmp=variable.length()-fieldValue.length;
                                return matches(cmp);
                            case Z:DisplayP decimal=new DisplayP();
                                // Type Z values are decoded through a DisplayP view over the value
                                // bytes, then compared numerically.
                                decimal.declare(new Memory(fieldValue),0,fieldValue.length,null,null,null,null,null,null,0);
                                return matches(variable.toBigDecimal().compareTo(decimal.toBigDecimal()));
                        }
                    }
                }
            return true;
        }
        /**
         * Turns a compareTo-style result into the test for relOp; EQ falls to the default branch.
         */
        private boolean matches(int cmp){
            switch(relOp){
                case GT:return cmp>0;
                case LT:return cmp<0;
                case GE:return cmp>=0;
                case LE:return cmp<=0;
                case NE:return cmp!=0;
                default:return cmp==0;
            }
        }
        private 
        Variable 
        find(Integer start,Integer bytes){
            return null;
        }
        /**
         * Depth-first search of this node, then left, then right, returning the value of the first
         * node whose field name matches, whatever its relational operator.
         */
        public 
        byte[] equalValue(String name){
            byte[] ret=null;
            if(name.equals(fieldName))ret=fieldValue;
            if(ret==null && left!=null)ret=left.equalValue(name);
            if(ret==null && right!=null)ret=right.equalValue(name);
            // A name absent from every node gives null, so the caller can skip that field.
            return ret;
        }
        @Override
        public 
        String toString(){
            // Renders every leaf with "==" regardless of its relOp, and nests children inside
            // parentheses.
            String ret = "(";
            if(left!=null)ret += left.toString();
            if(mulOp!=null)ret += mulOp.toString();
            if(right!=null)ret += right.toString();
            if(fieldName!=null && fieldValue!=null)ret += fieldName + "==" + new String(fieldValue);
            ret += ")";
            return ret;
        }
    };
    /**
     * Root of the parsed qualification tree; null only when the SSA variable was null.
     */
    private Qual qualifications=null;
    /**
     * Command codes found between the segment name and the first '(' or blank; null only when the
     * SSA variable was null, which hasCommand treats as no codes.
     */
    private HashSet<CmdOp> setCmdOps=null;
    public SSA(Variable ssaVar){
        SsaVar=ssaVar;
        if(SsaVar!=null){
            byte[]ssadata=SsaVar.getBytes();
            // Shorter data leaves segmentName null.
            if(ssadata.length>=8){
                byte[]segNameBytes=new byte[8];
                System.arraycopy(ssadata,0,segNameBytes,0,8);
                segmentName=new String(segNameBytes).trim();
            }
            setCmdOps=new HashSet<CmdOp>();
            // Scanning stops at '(', a blank or the end of the data; unknown characters are
            // ignored and repeated codes collapse in the set.
            for(int i=8;i<ssadata.length&&ssadata[i]!='('&&ssadata[i]!=' ';i++)
                switch(ssadata[i]){
                    case'*':setCmdOps.add(CmdOp.STAR);break;
                    case'-':setCmdOps.add(CmdOp.NULL);break;
                    case'A':setCmdOps.add(CmdOp.A);break;
                    case'C':setCmdOps.add(CmdOp.C);break;
                    case'D':setCmdOps.add(CmdOp.D);break;
                    case'F':setCmdOps.add(CmdOp.F);break;
                    case'G':setCmdOps.add(CmdOp.G);break;
                    case'L':setCmdOps.add(CmdOp.L);break;
                    case'M':setCmdOps.add(CmdOp.M);break;
                    case'N':setCmdOps.add(CmdOp.N);break;
                    case'O':setCmdOps.add(CmdOp.O);break;
                    case'P':setCmdOps.add(CmdOp.P);break;
                    case'Q':setCmdOps.add(CmdOp.Q);break;
                    case'R':setCmdOps.add(CmdOp.R);break;
                    case'S':setCmdOps.add(CmdOp.S);break;
                    case'U':setCmdOps.add(CmdOp.U);break;
                    case'V':setCmdOps.add(CmdOp.V);break;
                    case'W':setCmdOps.add(CmdOp.W);break;
                    case'Z':setCmdOps.add(CmdOp.Z);break;
                }
            // Built even when no '(' is present, yielding a node that matches everything.
            qualifications=new Qual(SsaVar);
        }
    }
    public boolean hasCommand(CmdOp aCmd){
        if(setCmdOps==null)return false;
        return setCmdOps.contains(aCmd);
    }
    public boolean evaluate(SEGM layout){
        return qualifications.evaluate(layout);
    }
    public Variable getVariable(){
        return SsaVar;
    }
    public String getSegName(){
        return segmentName;
    }
    public byte[] getFieldValue(String name){
        if(qualifications==null)return null;
        return qualifications.equalValue(name);
    }
    @Override
    public String toString(){
        return "SSA: "+SsaVar;
    }
}
