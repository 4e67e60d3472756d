/*
 * Declares no members, so it behaves exactly as file under its own class name.
 */
package com.welbenex.ecs.exec.fileprotocol;

public class vsesysin extends file
  {
  }
