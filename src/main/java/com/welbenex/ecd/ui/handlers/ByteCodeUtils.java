package com.welbenex.ecd.ui.handlers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Opcode;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Tools for retrieving subroutine local variables from compiled class files.
 *
 */
public class ByteCodeUtils {

    /**
     * A test driver.
     */
    public static void main(String[] args) {
        // Setup test parameters
        String directory = "";
        String classPath = "com/zenreza/demo/account/acct01";
        String methodName = "check_detail_fields_OF_defaultsection_0";

        try {

            // Load the class file and method of interest
            Map<String, List<String>> varMap = getVarListMap(directory, classPath, methodName);

            // Neither list is null once getVarListMap returns, because it always stores both keys.
            List<String> workFields = varMap.get("wrk");
            List<String> lnkFields = varMap.get("lnk");

            // Print the result
            for (String varName : workFields) {
                System.out.println("workField : " + varName);
            }
            for (String varName : lnkFields) {
                System.out.println("linkageField : " + varName);
            }

        } catch (IOException | BadBytecode e) {
            e.printStackTrace();
        }

    }

    /**
     * This method extracts the subroutine variables from a method and places them in two lists -- one for the Working
     * Storage variables and one for the Linkage variables.
     */
    public static Map<String, List<String>> getVarListMap(String directory, String classPath, String methodName) throws IOException, BadBytecode {
        Map<String, List<String>> ret = null;

        // Load the class file and method of interest
        ClassFile cf = new ClassFile(new DataInputStream(new FileInputStream(new File(directory + File.separator + classPath + ".class"))));
        // Load up method list
        List<String> methodList = null;
        try { 
            methodList = ByteCodeUtils.methodFinder(directory, classPath, methodName);
        } catch (CannotCompileException | NotFoundException e1) {
            e1.printStackTrace();
        }
        
        // Load up work fields
        List<String> allWrkList = null;
        try {
            allWrkList = ByteCodeUtils.getAllWorkVarsList(directory, classPath);
        } catch (NotFoundException nfe) {
            // In case ECD will run Work/Lkage for non-Cobol source where there's some other variables etc....
        }
        // Load up linkage fields
        List<String> allLkgList = null;
        try {
            allLkgList = ByteCodeUtils.getAllLinkageVarsList(directory, classPath);
        } catch (NotFoundException nfe) {
            // In case ECD will run Work/Lkage for non-Cobol source where there's some other variables etc....
        }
        List<String> wrkResults = new ArrayList<String>();
        List<String> lnkResults = new ArrayList<String>();
        // Maps for working storage and linkage vars and their results
        ret = new HashMap<String, List<String>>();

        // The method is looked up by name alone, so the first method with that name in the class
        // file is the one scanned.
        CodeAttribute m = cf.getMethod(methodName).getCodeAttribute();
        ConstPool cp = cf.getConstPool();

        // Only the bytecode of this one method is scanned. Fields read inside methods it calls are
        // not collected here.
        for (CodeIterator i = m.iterator(); i.hasNext();) {
            int index = i.next();
            int op = i.byteAt(index);

            if (op == Opcode.GETFIELD) {
                // The two bytes after the GETFIELD opcode hold the constant-pool index of the
                // field reference, so index + 1 skips the opcode byte.
                int value = i.s16bitAt(index + 1);
                String fieldName = cp.getFieldrefName(value);
                // This is the class that owns the field, not the field's type. The $Wrk or $Lnk
                // suffix therefore tells which storage area the field belongs to.
                String fieldDesc = cp.getFieldrefClassName(value);

                // Working storage $Wrk
                if (fieldDesc.endsWith("$Wrk")) {

                    // Results keep the order of first access, and each name appears once.
                    if (!wrkResults.contains(fieldName)) { // don't add duplicates
                        wrkResults.add(fieldName); // Add it

                        // Determine if the variable is a parent of child fields
                        if (!fieldName.contains("_OF_")) {
                            // Add the child variables of this field
                            for (String varName : allWrkList) {
                                // Child fields are recognised by name. Any entry containing "_OF_"
                                // followed by the parent name is added, e.g. parent ACCT brings in
                                // NAME_OF_ACCT.
                                if (varName.contains("_OF_" + fieldName)) {
                                    if (!wrkResults.contains(varName)) {
                                        wrkResults.add(varName);
                                    }
                                }
                            }
                        }
                    }

                } // Linkage $Lnk
                else if (fieldDesc.endsWith("$Lnk")) {

                    if (!lnkResults.contains(fieldName)) {
                        lnkResults.add(fieldName);

                        // Determine if the variable is a parent of child fields
                        if (!fieldName.contains("_OF_")) {
                            // Add the child variables of this field
                            for (String varName : allLkgList) {
                                // Same child-name rule as for working storage, applied to the
                                // linkage field list.
                                if (varName.contains("_OF_" + fieldName)) {
                                    if (!lnkResults.contains(varName)) {
                                        lnkResults.add(varName);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Both keys are always present. A method that reads no such fields gives two empty lists.
        ret.put("wrk", wrkResults);
        ret.put("lnk", lnkResults);

        return ret;
    }

    /**
     * Collects the names of the methods of the same class that are called from the given method.
     */
    public static List<String> methodFinder(String directory, String classPath, String methodNameToSearch) throws CannotCompileException, NotFoundException {
        // The code below does both loading a class into jvm and also searching if that method is calling some other method.
        ClassPool cp = ClassPool.getDefault();
        // Each call appends another path to the shared default pool, so entries build up across
        // invocations.
        cp.appendClassPath(directory);
        String classPathDotted = classPath.replaceAll("/", ".");
        CtClass cc = cp.get(classPathDotted);
        CtMethod m = cc.getDeclaredMethod(methodNameToSearch);

        final ArrayList<String> calledMethods = new ArrayList<String>();
        
        // The editor only records each call site it visits. It never replaces the call expression.
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                String methodName = m.getMethodName();
                // This is a prefix match on the owner class name. Calls into nested classes such
                // as $Wrk or $Lnk, whose names start with the outer class name, are collected too.
                if ((m.getClassName() + "." + methodName + " " + m.getSignature()).startsWith(classPathDotted)) {
                    calledMethods.add(methodName);
                }
            }
        });

        return calledMethods;

    }

    /**
     * For a given class, retrieves this list of all working variables that are exposed
     */
    public static List<String> getAllWorkVarsList(String directory, String classPath) throws IOException, BadBytecode, NotFoundException {
        ClassPool cp = ClassPool.getDefault();
        cp.appendClassPath(directory);

        String classPathDotted = classPath.replaceAll("/", ".");
        // Working-storage fields live in the nested class named <class>$Wrk.
        classPathDotted = classPathDotted + "$Wrk";
        List<String> retWorkList = new ArrayList<String>();
        CtClass cc = cp.get(classPathDotted);
        for (CtField fld : cc.getDeclaredFields()) {
            String fieldInfoStr = fld.getFieldInfo().toString();
            String[] parts = fieldInfoStr.split(" ");
            String fieldName = parts[0];
            // FieldInfo's text is "name descriptor". Dropping the leading L turns an object
            // descriptor like "Lcom/x/Y;" into "com/x/Y;". Primitive descriptors then fail the
            // package test below.
            String fielddesc = parts[1].replaceFirst("^L", "");
            // putting only com/welbenex/ecs/exec related variables in List
            if (fielddesc.startsWith("com/welbenex/ecs/exec") && !fielddesc.endsWith("Memory;") && !retWorkList.contains(fieldName)) {
                retWorkList.add(fieldName);
            }
        }
        return retWorkList;
    }

    /**
     * For a given class, retrieves this list of all linkage variables that are exposed
     */
    public static List<String> getAllLinkageVarsList(String directory, String classPath) throws IOException, BadBytecode, NotFoundException {
        ClassPool cp = ClassPool.getDefault();
        cp.appendClassPath(directory);

        String classPathDotted = classPath.replaceAll("/", ".");
        // Linkage fields live in the nested class named <class>$Lnk.
        classPathDotted = classPathDotted + "$Lnk";
        List<String> retLinkageList = new ArrayList<String>();
        CtClass cc = cp.get(classPathDotted);
        for (CtField fld : cc.getDeclaredFields()) {
            String fieldInfoStr = fld.getFieldInfo().toString();
            String[] parts = fieldInfoStr.split(" ");
            String fieldName = parts[0];
            String fielddesc = parts[1].replaceFirst("^L", "");
            // putting only com/welbenex/ecs/exec related variables in List
            if (fielddesc.startsWith("com/welbenex/ecs/exec") && !fielddesc.endsWith("Memory;") && !retLinkageList.contains(fieldName)) {
                retLinkageList.add(fieldName);
            }
        }
        return retLinkageList;
    }


}
