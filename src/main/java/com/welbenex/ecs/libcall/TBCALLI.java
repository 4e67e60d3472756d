/*
 * Inherits all of TBCALL's behaviour unchanged and adds no members.
 */
package com.welbenex.ecs.libcall;

public class TBCALLI extends TBCALL {

}
