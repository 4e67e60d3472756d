/*
 * Emulates DL/I database calls over an indexed COBOL file, with one keyed record per segment
 * occurrence. call() reads the function code from the first parameter. "PCB " fills a caller's PCB
 * mask or UIB from a PSB registered in DFSRRC00. The other codes take a PCB mask, an optional I/O
 * area and SSAs, resolve the PSB, DBD and file from the mask's DBD name, run one handler, and
 * write the status, level and segment name back into the mask. Each stored record is a key area of
 * getSSAKeySize() bytes followed by the segment data. The handlers share priorRecord, the static
 * globalPriorRecord, locked and parentKeyEnd, so GNP and REPL depend on earlier calls.
 */
package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.eims.util.DFSRRC00;

import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class CBLTDLI implements ICallableProgramGiving
{
	/**
	 * Seeded once from the clock and shared by every instance; only buildUniqueness draws from it,
	 * to fill the 4 uniqueness bytes that ISRT retries with on duplicate keys.
	 */
	private static Random			Rand = new Random(new Date().getTime());

   /**
    * The no-argument form does no DL/I work and always returns 1.
    */
   @Override
   public Object callGiving() {
      return new Numeric(1);
   }
   
   @Override
   public void call() {
   }
   /**
    * The DL/I outcome reaches the caller only through the PCB mask or UIB that call(param) writes;
    * the returned Numeric carries nothing from it.
    */
   @Override
   public Object callGiving( parameterList param ) {
      call(param);
      return new Numeric();
   }

   /**
    * thePSB, theDBD and cobolFile are overwritten on every data call; thePCB is also set by a "PCB
    * " call, so a later TERM can reset its status.
    */
   private PSB            thePSB = null;
   private DBD            theDBD = null;
   private PCB            thePCB = null;
   private COBOLFile      cobolFile = null;
   /**
    * Holds the record returned by a successful GHU, GHN or GHNP. GU, GN, GNP and RLSE clear it, as
    * do DLET and REPL when they fall through to "AO".
    */
   private byte[]         locked = null;
   /**
    * Last record read by GU/GN or written by ISRT on this instance. REPL rewrites it in place, and
    * buildKeys and updateKeys copy uniqueness bytes out of it.
    */
   private byte[]         priorRecord = null;
   /**
    * Static, so it is shared by all instances. setSegNameLevel uses it when this instance has no
    * priorRecord yet, so a new instance compares against the last record read or inserted
    * anywhere.
    */
   private static byte[]  globalPriorRecord = null;
   /**
    * Set by setSegNameLevel for every read; only GNP acts on it.
    */
   private boolean        priorRecordIsSameParent = false;
   /**
    * End of the key area of the segment last read by GU or GN; it bounds the GNP parent test.
    */
   private int            parentKeyEnd = 0;
   
   @Override
   public void call( parameterList param ) {
      // TERM is accepted with a single parameter. It only blanks the status of the PCB kept from
      // an earlier call and writes nothing into caller storage.
      if (param != null && param.getLength() > 0) {
         Variable          fcn = param.getVariable(0);    
         String            fcnName = fcn.toText();
         if (fcnName.equals("TERM")) {
            String         rc = "  ";
            if (thePCB != null) {
               thePCB.setStatusCode(rc);
            }
            return;
         }
      }
      
      // All other functions need at least the function code and one more parameter; otherwise only
      // the stderr message at the end is produced.
      if (param != null && param.getLength() >= 2) {
         // A null listing stream means DFSRRC00 has not set up its context; the call returns
         // without touching any mask.
         PrintStream       liststream = DFSRRC00.getListing();
         if (liststream == null) {
            System.err.println("CBLTDLI: DFSRRC00 (Elastic IMS DB subsystem) context could not be initialized.");
            System.err.println("CBLTDLI: Failure to open Elastic IMS DB or supporting files.");
            System.err.println("CBLTDLI: Check ETP Deploy Settings Elastic IMS DB configuration or ensure your");
            System.err.println("CBLTDLI: app is invoked through DFSRRC00 utility program from an EBP JCL job");
            return;
         }
         
         Variable          fcn = param.getVariable(0);    
         String            fcnName = fcn.toText();
         // Function codes are compared with their blank padding, so two-letter codes must arrive
         // as "GU  ", "GN  " and so on.
         if (fcnName.equals("PCB ")) {
            Variable          psbName = param.getVariable(1);
            String            psbNameStr = psbName.toText().trim();
            Variable          pcbMask = param.getVariable(2);
            DataPointer       uibpcbal = null;
            Variable          uibrcode = null;
            Variable          dliuib = null;

            // A third parameter shorter than 39 bytes is accepted only as a 6-byte area or a
            // DataPointer and is treated as a DLIUIB. That is a 4-byte UIBPCBAL pointer at offset
            // 0 and a 2-byte UIBRCODE at offset 4.
            if (pcbMask.length() < 39) {
               if (pcbMask.length() != 6 && !(pcbMask instanceof DataPointer)) {
                  if (liststream != null) {
                     liststream.println("CBLTDLI: Third parameter must be a PCB group of size 40 bytes or more.");
                  }
                  setStatusCodeInPCBMask(pcbMask, "ZZ");
                  return;
               }
               
               // The three variables are declared over a fresh 6-byte memory and then readdressed
               // onto the caller's argument (through the pointer when it is a DataPointer). This
               // makes writes to uibpcbal and uibrcode land in the caller's storage.
               Memory         memory = new UnbufferedMemory(6,"DLIUIB");
               uibpcbal = new DataPointer();
               uibrcode = new Variable();
               dliuib   = new Variable();
               uibpcbal.declare(memory,0,4,"UIBPCBAL",null,null,dliuib,null,uibrcode,0);
               uibrcode.declare(memory,4,2,"UIBRCODE",null,null,dliuib,null,null,0);
               dliuib.declare(memory,0,6,"DLIUIB",null,null,null,uibpcbal,null,0);
               if (pcbMask instanceof DataPointer) {
                  dliuib.setAddressToPointer((DataPointer)pcbMask);
               } else {
                  dliuib.setAddressToAddress(pcbMask);
               }
            }
                        
            // An unknown PSB name reports "ZZ", either in the mask's status bytes or in UIBRCODE
            // when the UIB form is used.
            if (!DFSRRC00.isInitted(psbNameStr)) {
               if (uibrcode == null) {
                  setStatusCodeInPCBMask(pcbMask, "ZZ");
               } else {
                  uibrcode.fromText("ZZ");
               }
               return;
            }
            
            // The PSB registered under "<name>_PSB" is copied with new PSB(psb), and its PCB
            // becomes thePCB. A null result sends the same "ZZ" report as above.
            PSB            psb = (PSB)DFSRRC00.getInstanceMap().get(psbNameStr + "_PSB");         
            thePCB = new PSB(psb).getPcb();
            if (thePCB == null) {
               if (liststream != null) {
                  liststream.println("CBLTDLI: Could not gain DFSRRC00 (IMS-DB sybsystem) context.");
                  liststream.println("CBLTDLI: ETP deploy options aren't set or DB could not be opened, or,");
                  liststream.println("CBLTDLI: invocation of CBLTDLI outside of DFSRRC00 utility program in EBP.");
               }
               if (uibrcode == null) {
                  setStatusCodeInPCBMask(pcbMask, "ZZ");
               } else {
                  uibrcode.fromText("ZZ");
               }
               return;
            }
            String            rc;
            // In the UIB form, a one-entry PCB address list (4 bytes) is built. UIBPCBAL points at
            // the list, and its only entry points at the group registered as "<name>_PSBGroup".
            // PCB() then fills that group, and its status is copied into UIBRCODE.
            if (dliuib != null) {
               int            numOfPCB = 1;
               int            memSize = numOfPCB * 4;
               Memory         memory = new UnbufferedMemory(memSize, "PCBLIST");
               DataPointer    pcb1 = new DataPointer();
               Variable       pcblist = new Variable();
               pcb1.declare(memory,0,4,"PCB1",null,null,pcblist,null,null,0);
               pcblist.declare(memory,0,memSize,"PCBLIST",null,null,null,pcb1,null,0);

               Variable       psbGroup = (Variable)DFSRRC00.getInstanceMap().get(psbNameStr + "_PSBGroup");
               uibpcbal.setPointerToAddress(pcblist);
               pcb1.setPointerToAddress(psbGroup);
               rc = PCB(psbGroup);
               uibrcode.fromText(rc);
               
            } else {
               rc = PCB(pcbMask);
            }
            thePCB.setStatusCode(rc);
            return;
         }
         
         // For data calls the second parameter is the PCB mask. Masks shorter than 39 bytes get
         // "ZZ" in bytes 10-11 and the call ends.
         Variable          pcbMask = param.getVariable(1);
                  
         if (pcbMask.length() < 39) {
            if (liststream != null) {
               liststream.println("CBLTDLI: First parameter must be a PCB group of size 40 bytes or more.");
            }
            setStatusCodeInPCBMask(pcbMask, "ZZ");
            return;
         }
         
         // "ZZ" is preset in both the PCB and the mask, so every early return below leaves "ZZ". A
         // completed call overwrites it via setMaskFromPCB.
         thePCB = new PCB(pcbMask);
         thePCB.setStatusCode("ZZ");
         setStatusCodeInPCBMask(pcbMask, "ZZ");
         
         SegmentIO      segio = null;
         
         // The I/O area is the third parameter and each later parameter is one SSA, so five
         // parameters give two SSAs. With fewer than four parameters ssa stays null, which the
         // handlers treat as an unqualified call.
         if (param.getLength() > 2) {
            segio = new SegmentIO(param.getVariable(2));
         }

         SSA[]          ssa = null;  
         if (param.getLength() > 3) {
            ssa = new SSA[param.getLength() - 3];  
            for (int i = 0; i < param.getLength() - 3; i++) {
               ssa[i] = new SSA(param.getVariable(i + 3));
            }
         }
 
         // The PSB, DBD and file are resolved on every call from the DBD name in the PCB passed.
         thePSB = DFSRRC00.getPSB(thePCB.getDbdName());
         // When no PSB is registered under the DBD name, the PSB named by DFSRRC00.getPsbName() is
         // used instead.
         if (thePSB == null) {
            thePSB = DFSRRC00.getPSB(DFSRRC00.getPsbName());
         }
         theDBD = DFSRRC00.getDBD(thePCB.getDbdName());
         cobolFile = DFSRRC00.getFile(thePCB.getDbdName());
         
         String            rc;
         
         // Any missing piece of context fails the call with "ZZ" written through setMaskFromPCB,
         // together with the listing lines for whichever pieces are absent.
         if (thePSB == null || theDBD == null || cobolFile == null) {
            if (liststream != null) {
               liststream.println("CBLTDLI: Could not gain DFSRRC00 context.");
               if (thePSB == null) {
                  liststream.println("CBLTDLI: The PSB for the DBD name supplied in PCB as '" + thePCB.getDbdName() + "' could not be found.");
               }
               if (theDBD == null) {
                  liststream.println("CBLTDLI: The DBD for the DBD name supplied in PCB as '" +thePCB.getDbdName() + "' could not be found.");
               }
               if (cobolFile == null) {
                  liststream.println("CBLTDLI: The COBOL File for the DBD name supplied in PCB as '" + thePCB.getDbdName() + "' could not be found.");
               } else if (!cobolFile.isOpen()) {
                  liststream.println("CBLTDLI: The COBOL File for the DBD name supplied in PCB as '" + thePCB.getDbdName() + "' could not be opened.");
               }
               liststream.println("CBLTDLI: Can only invoke CBLTDLI from within EBP and ETP");
               liststream.println("CBLTDLI: while supplying an IMS DBD, PSB, PCB and Elastic IMS DBD File");
            }
            thePCB.setStatusCode("ZZ");
            setMaskFromPCB(pcbMask);
            return;
         }
         // Each handler returns a two-character status; blanks mean success and an unknown code
         // yields "AD".
         if (fcnName.equals("GU  ")) {
            rc = GU(thePCB,segio,ssa);
         } else if (fcnName.equals("GHU ")) {
            rc = GHU(thePCB,segio,ssa);
         } else if (fcnName.equals("GN  ")) {
            rc = GN(thePCB,segio,ssa);
         } else if (fcnName.equals("GNP ")) {
            rc = GNP(thePCB,segio,ssa);
         } else if (fcnName.equals("GHN ")) {
            rc = GHN(thePCB,segio,ssa);
         } else if (fcnName.equals("GHNP")) {
            rc = GHNP(thePCB,segio,ssa);
         } else if (fcnName.equals("ISRT")) {
            rc = ISRT(thePCB,segio,ssa);
         } else if (fcnName.equals("DLET")) {
            rc = DLET(thePCB,segio,ssa);
         } else if (fcnName.equals("REPL")) {
            rc = REPL(thePCB,segio,ssa);
         } else if (fcnName.equals("RLSE")) {
            rc = RLSE(thePCB);
         } else if (fcnName.equals("CHKP")) {
            rc = CHKP(thePCB);
         } else if (fcnName.equals("XRST")) {
            rc = XRST(thePCB);
         } else {
            if (liststream != null) liststream.println("CBLTDLI: Invalid function '" + fcnName + "'.");
            rc = "AD";
         }
         thePCB.setStatusCode(rc);
         setMaskFromPCB(pcbMask);
      } else {
         System.err.println("CBLTDLI: Minimum number of parameters not passed to function.");
      }
   }
   /**
    * Copies thePCB into the mask layout: DBD name in bytes 0-7, level in bytes 8-9, status in
    * bytes 10-11 and segment name in bytes 21-28. Names are blank-padded and cut to 8 characters.
    * A status of "G" becomes "G  ", and a null status becomes two blanks.
    */
   private void setMaskFromPCB(Variable pcbMask) {
      String            sc;
      if (thePCB.getStatusCode() == null)
         sc = "  ";
      else
         sc = thePCB.getStatusCode();
      if (sc == null)
         sc = "  ";
      else if (sc.length() < 2)
         sc = sc + "  ";
      int base = pcbMask.getAddress();
      Memory   mem = pcbMask.getMemory();
      mem.setChar(base + 10,sc.charAt(0));
      mem.setChar(base + 11,sc.charAt(1));
      String   dbName = thePCB.getDbdName() + "        ";
      for (int n = 0; n < 8; n++) {
          mem.setChar(base + n,dbName.charAt(n));
      }
      String   segName = thePCB.getSegName() + "        ";
      for (int n = 0; n < 8; n++) {
          mem.setChar(base + 21 + n,segName.charAt(n));
      }
      // The level is stored as two binary digit bytes, tens then units: level 3 gives 0x00 0x03
      // and level 12 gives 0x01 0x02. A null level leaves both bytes 0x00.
      Integer  segLevel = thePCB.getSegLevel();
      byte[]   ba = new byte[] {0x00,0x00};
      try {
         if (segLevel != null) {
            ba[0] = (byte)((segLevel / 10) % 10); 
            ba[1] = (byte)(segLevel % 10);
         }
      } catch (NumberFormatException e) {}
      for (int n = 0; n < 2; n++) {
          mem.setByte(base + 8 + n,ba[n]);
      }
   }
   /**
    * Writes only the two status bytes at offsets 10-11 and leaves the rest of the mask as it was;
    * a null mask is ignored.
    */
   public void setStatusCodeInPCBMask(Variable pcbMask, String sc) {
      if (pcbMask == null) return;
      if (sc == null)
         sc = "  ";
      else if (sc.length() < 2)
         sc = sc + "  ";
      Memory   mem = pcbMask.getMemory();
      int base = pcbMask.getAddress();
      mem.setChar(base + 10,sc.charAt(0));
      mem.setChar(base + 11,sc.charAt(1));
   }
   @Override
   public void cancel() {
   }

   /**
    * Null tells the caller that this component handles its calls itself.
    */
   @Override
   public String redirectCall() {
      return null; // Indicates component not redirected
   }
   
   /**
    * Walks the key area of rec to find which segment it holds and at what level, then stores both
    * in pcb. Each step reads a segment number: 0 is the root, and n is child n-1 of
    * getChildSegs(). The walk advances by that segment's getKeyBytes() and counts levels from 0.
    * It returns false only when a number exceeds the child count, in which case the root is
    * reported.
    */
   private boolean setSegNameLevel(PCB pcb,byte[] rec) {
      int               totKeySize = theDBD.getSSAKeySize();
      int               sSize = 4;
      if (theDBD.getUniqueSSA().booleanValue()) sSize = 0;
      // The last 4 key bytes are the uniqueness suffix unless the DBD uses unique SSAs, so they
      // are left out of the walk.
      totKeySize = totKeySize - sSize; 
      int               subSegPos;
      int               lookAtSegNo = -1;
      int               segmentLevel = -1;
      SEGM              lookAtSegment = null;
      boolean           rc = true;
      // Segment numbers are read as ASCII digits only when there are fewer than 10 child segments
      // and the first key byte is '0'-'9'. Otherwise the raw byte value is used.
      boolean           segmentNumbersAreAscii = theDBD.getChildSegs().size() < 10 && (rec[0] >= 48 && rec[0] <= 57);
      int               previouslyLookedAt = -2;
      // The loop also stops once a segment number is not greater than the one before it, but that
      // step is already counted. In ASCII mode, the key "0kkk1cc " with root key bytes 4 and child
      // 1 key bytes 3 reads '0' at 0 and '1' at 4. It then hits the blank at 7 and ends as child 1
      // at level 1.
      for (subSegPos = 0; previouslyLookedAt < lookAtSegNo && subSegPos < totKeySize; subSegPos += lookAtSegment.getKeyBytes()) {
         segmentLevel++;
         previouslyLookedAt = lookAtSegNo;
         if (segmentNumbersAreAscii) {
            // In ASCII mode a blank or X'00' (the unused key part that buildKeys leaves) where a
            // segment number should be ends the key early, so that step does not count as a level.
            if (rec[subSegPos] == ' ' || rec[subSegPos] == 0) {
               segmentLevel--;
               break;
            }
            lookAtSegNo = rec[subSegPos] - '0';
         } else {
            // After the root position a X'00' is the unused key part, so the walk ends there.
            if (subSegPos > 0 && rec[subSegPos] == 0) {
               segmentLevel--;
               break;
            }
            lookAtSegNo = rec[subSegPos];
         }
         if (lookAtSegNo == 0) {
            lookAtSegment = theDBD.getRootSeg();
         } else {
            if (lookAtSegNo > theDBD.getChildSegs().size()) {
               lookAtSegment = theDBD.getRootSeg();
               rc = false;
               break;
            }
            lookAtSegment = theDBD.getChildSegs().get(lookAtSegNo - 1);            
         }
      }
      if (priorRecord == null) priorRecord = globalPriorRecord;
      if (priorRecord != null) {
         // The record is under the same parent when the key bytes before this segment's key offset,
         // and through the key of the segment last read by GU or GN, match the prior record. GNP
         // relies on this flag.
         int            parentKeyLen = Math.max(lookAtSegment.getKeyOffset(), parentKeyEnd);
         priorRecordIsSameParent = true;
         for (int i = 0; i < parentKeyLen; i++) {
            if (priorRecord[i] == rec[i])
               continue;
            priorRecordIsSameParent = false;
            break;
         }
      } else {
         priorRecordIsSameParent = false;
      }     
      pcb.setSegName(lookAtSegment.getName());
      pcb.setSegLevel(segmentLevel);
      // Every read moves this bound to the end of the current segment's key; GNP puts back the
      // value from before its inner GN.
      parentKeyEnd = lookAtSegment.getKeyOffset() + lookAtSegment.getKeyBytes();
      return rc;
   }
   /**
    * The priorRecord parameter hides the field; ISRT passes the record being inserted. It returns
    * four zero bytes when that record is empty or there are no SSAs.
    */
   private byte[] buildUniqueness(SSA[] ssa,byte[] priorRecord) {
      byte[]            uq = new byte[4];
      if (priorRecord == null || priorRecord.length == 0) return uq;
      
      if (ssa == null) return uq;
      
      // Whatever insert rule the walk settles on, the result is one Rand.nextInt() split
      // big-endian, so 0x01020304 gives 01 02 03 04.
      SEGM.InsertRule   overridingRule = SEGM.InsertRule.HERE;
      SEGM              currentSEGM = theDBD.getRootSeg();
      Iterator<SEGM>    iter = theDBD.getChildSegs().iterator();
      int               ruleSegLevel = 0;
      for (SSA anSSA : ssa) {
         ruleSegLevel = currentSEGM.getSegLvl();
         switch (currentSEGM.getRules()) {
         case FIRST:
            overridingRule = SEGM.InsertRule.FIRST;
            break;
         case LAST:
            overridingRule = SEGM.InsertRule.LAST;
            break;
         default:
         }
         if (!iter.hasNext()) break;
         currentSEGM = iter.next();
      }
      int               nextRandom = 0;
      switch (overridingRule) {
      case HERE:
         nextRandom = Rand.nextInt();
         break;
      case FIRST:
         nextRandom = Rand.nextInt();
         break;
      case LAST:
         nextRandom = Rand.nextInt();
         break;
      default:
      }
      uq[0] = (byte)((nextRandom >> 24) & 0xFF);
      uq[1] = (byte)((nextRandom >> 16) & 0xFF);
      uq[2] = (byte)((nextRandom >> 8) & 0xFF);
      uq[3] = (byte)(nextRandom & 0xFF);
      return uq;
   }
   /**
    * Builds a zero-filled key area from the SSAs and, for ISRT, from the I/O area. For each SSA
    * segment found in the DBD, it writes the segment number at that segment's key offset, then
    * each sequence field's value, cut to the space left and to the value length. Fields with no
    * SSA value stay zero, which GU treats as match-anything. SSA names not in the DBD are skipped.
    */
   private byte[] buildKeys(SSA[] ssa, byte[] segio, String insertSegName) {
      byte[]            key = new byte[theDBD.getSSAKeySize()];
      SEGM              currentSEGM;
      int               keyOffset = 0;
      // With fewer than 62 child segments, segment numbers are written in their printable form.
      boolean           isPrintable = theDBD.getChildSegs().size() < 62;
      for (SSA anSSA : ssa != null ? ssa : new SSA[0]) {
         currentSEGM = theDBD.find(anSSA.getSegName());
         if (currentSEGM != null) {
            keyOffset = currentSEGM.getKeyOffset();
            key[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);
            for (FIELD field : currentSEGM.getFields()) {
               if (field.isSequence()) {
                  int len = field.getBytes();
                  if (keyOffset + len > key.length) len = key.length - keyOffset;
                  byte[] ba = anSSA.getFieldValue(field.getName());
                  if (ba == null) {
                     keyOffset += field.getBytes();
                     if (keyOffset > key.length) break;
                     continue;
                  }
                  if (len > ba.length) len = ba.length;
                  System.arraycopy(ba, 0, key, keyOffset, len);
                  keyOffset += field.getBytes();
                  if (keyOffset > key.length) break;
               }
            }
            // The 4 uniqueness bytes are '0' (or 0x00) when nothing has been read yet; otherwise
            // they are copied from the same positions in priorRecord.
            if (currentSEGM.hasUniquenessIndicator()) {
               if (priorRecord == null) {
                  for (int i = 0; i < 4; i++) key[keyOffset++] = (byte)(isPrintable ? '0' : 0x00);
               } else {
                  System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
                  keyOffset += 4;
               }
            }
         }
      }
      // Sequence field values for the inserted segment come from the I/O area at getStart() - 1,
      // since field starts are 1-based.
      if (segio != null && insertSegName != null) {
         SEGM recordSEGM = theDBD.find(insertSegName);
         if (recordSEGM != null) {
            keyOffset = recordSEGM.getKeyOffset();
            key[keyOffset++] = recordSEGM.getSegmentNumber(isPrintable);
            for (FIELD field : recordSEGM.getFields()) {
               if (field.isSequence()) {
                  int len = field.getBytes();
                  if (keyOffset + len > key.length) len = key.length - keyOffset;
                  System.arraycopy(segio, field.getStart() - 1, key, keyOffset, len);
                  keyOffset += field.getBytes();
                  if (keyOffset > key.length) break;
               }
            }
            if (recordSEGM.hasUniquenessIndicator()) {
               if (priorRecord == null) {
                  for (int i = 0; i < 4; i++) key[keyOffset++] = (byte)(isPrintable ? '0' : 0x00);
               } else {
                  System.arraycopy(priorRecord, keyOffset, key, keyOffset, 4);
                  keyOffset += 4;
               }
            }
         }
      }
      return key;
   }
   /**
    * Rewrites key bytes inside an existing record in place. The SSA part starts at offset 0 and
    * runs on consecutively, rather than at each segment's key offset. A missing SSA value is
    * skipped without advancing, and the uniqueness filler is blanks or 0x00. REPL passes no SSAs,
    * so only the I/O-area part runs and rebuilds the current segment's key from the new data.
    */
   private void updateKeys(SSA[] ssa, byte[] segio, String insertSegName, byte[] record) {
      SEGM              currentSEGM;
      int               keyOffset = 0;
      boolean           isPrintable = theDBD.getChildSegs().size() < 62;
      if (ssa != null) {
         for (SSA anSSA : ssa) {
            currentSEGM = theDBD.find(anSSA.getSegName());
            if (currentSEGM != null) {
               record[keyOffset++] = currentSEGM.getSegmentNumber(isPrintable);
               for (FIELD field : currentSEGM.getFields()) {
                  if (field.isSequence()) {
                     int len = field.getBytes();
                     if (keyOffset + len > record.length) len = record.length - keyOffset;
                     byte[] ba = anSSA.getFieldValue(field.getName());
                     if (ba == null) continue;
                     if (len > ba.length) len = ba.length;
                     System.arraycopy(ba, 0, record, keyOffset, len);
                     keyOffset += field.getBytes();
                     if (keyOffset > record.length) break;
                  }
               }
               if (currentSEGM.hasUniquenessIndicator()) {
                  if (priorRecord == null) {
                     for (int i = 0; i < 4; i++) record[keyOffset++] = (byte)(isPrintable ? ' ' : 0x00);
                  } else {
                     System.arraycopy(priorRecord, keyOffset, record, keyOffset, 4);
                     keyOffset += 4;
                  }
               }
            }
         }
      }
      if (segio != null && insertSegName != null) {
         SEGM recordSEGM = theDBD.find(insertSegName);
         if (recordSEGM != null) {
            keyOffset = recordSEGM.getKeyOffset();
            record[keyOffset++] = recordSEGM.getSegmentNumber(isPrintable);
            for (FIELD field : recordSEGM.getFields()) {
               if (field.isSequence()) {
                  int len = field.getBytes();
                  if (keyOffset + len > record.length) len = record.length - keyOffset;
                  System.arraycopy(segio, field.getStart() - 1, record, keyOffset, len);
                  keyOffset += field.getBytes();
                  if (keyOffset > record.length) break;
               }
            }
            if (recordSEGM.hasUniquenessIndicator()) {
               if (priorRecord == null) {
                  for (int i = 0; i < 4; i++) record[keyOffset++] = (byte)(isPrintable ? ' ' : 0x00);
               } else {
                  System.arraycopy(priorRecord, keyOffset, record, keyOffset, 4);
                  keyOffset += 4;
               }
            }
         }
      }
   }

   /**
    * Without SSAs, positions on an all-zero key with start mode 1 and returns the first record
    * read. With SSAs, positions on the built key and then checks the record read against it.
    */
   private String GU(PCB pcb,SegmentIO segio,SSA[] ssa) {
      locked = null;
      byte[]            record = null;
      if (ssa == null) {
         byte[] key = new byte[theDBD.getSSAKeySize()];
         if (cobolFile.start(1,key)) {
            record = cobolFile.read();
         }
      } else {
         byte[] keyFields = buildKeys(ssa,null,null);
         if (cobolFile.start(1,keyFields)) {
            record = cobolFile.read();
         }
         if (record != null && (record.length >= keyFields.length)) {
            for (int i = 0; i < keyFields.length; i++) {
               // A key byte matches when it is equal or when the built key has 0 there (no value
               // supplied). Any other difference is "GE".
               if (keyFields[i] == record[i] || keyFields[i] == 0) continue;
               return "GE";
            }
         }
      }
      if (record == null || record.length == 0) {
         return "GE";
      }
      // "XX" comes back when the key holds a segment number outside the DBD; the PCB has already
      // been updated by then.
      if (!setSegNameLevel(pcb,record)) {
         return "XX";
      }
      // Only the data after the key area goes to the I/O area. Without an I/O area the result is
      // "AB", and priorRecord is not advanced even though the file was read.
      if (segio != null) {
         segio.getVariable().move(record,theDBD.getSSAKeySize(),record.length - theDBD.getSSAKeySize());
         priorRecord = record;
         globalPriorRecord = record;
         return "  ";
      }
      return "AB";
   }
   private String GHU(PCB pcb,SegmentIO segio,SSA[] ssa) {
      String      rc = GU(pcb,segio,ssa);
      // The hold is taken only on success and refers to the record GU just stored.
      if (rc.equals("  ")) locked = priorRecord;
      return rc;
   }
   /**
    * Without SSAs, reads the next record from the file's current position. With SSAs, repositions
    * at the built key with no match check. Unlike GU, a bad segment number does not fail the call.
    */
   private String GN(PCB pcb,SegmentIO segio,SSA[] ssa) {
      locked = null;
      byte[]            record = null;
      if (ssa == null) {
         record = cobolFile.read();
      } else {
         byte[] keyFields = buildKeys(ssa,null,null);
         if (cobolFile.start(1,keyFields)) {
            record = cobolFile.read();
         }
      }
      if (record == null || record.length == 0) return "GE";
      setSegNameLevel(pcb,record);
      if (segio != null) {
         segio.getVariable().move(record,theDBD.getSSAKeySize(),record.length - theDBD.getSSAKeySize());
         priorRecord = record;
         globalPriorRecord = record;
         return "  ";
      }
      return "AB";
   }
   private String GHN(PCB pcb,SegmentIO segio,SSA[] ssa) {
      String      rc = GN(pcb,segio,ssa);
      if (rc.equals("  ")) locked = priorRecord;
      return rc;
   }

   /**
    * Runs GN on a copy of the PCB and accepts the result only when setSegNameLevel judged the new
    * record to be under the same parent. Otherwise the caller's PCB is untouched, the saved I/O
    * bytes are written back into the array getBytes returned, and "GE" is returned. The file
    * position, priorRecord and globalPriorRecord still move to the record GN read.
    */
   private String GNP(PCB pcb,SegmentIO segio,SSA[] ssa) {
      locked = null;
      byte[]            save = null;
      byte[]            curVarBytes = null;
      if (segio != null) {
         curVarBytes = segio.getVariable().getBytes();
         save = new byte[curVarBytes.length];
         System.arraycopy(curVarBytes, 0, save, 0, curVarBytes.length);
      }
      PCB   tmpPCB = new PCB(pcb);
      // parentKeyEnd is put back so that repeated GNP calls keep testing against the segment from
      // the last GU or GN, not against each other.
      int         parentEnd = parentKeyEnd;
      String      rc = GN(tmpPCB,segio,ssa);
      parentKeyEnd = parentEnd;
      if (rc.equals("  ")) {
         if (priorRecordIsSameParent) {
            pcb.copy(tmpPCB);
         } else {
            if (segio != null) System.arraycopy(save, 0, curVarBytes, 0, save.length);
            rc = "GE";
         }
      }
      return rc;
   }
   private String GHNP(PCB pcb,SegmentIO segio,SSA[] ssa) {
      String      rc = GNP(pcb,segio,ssa);
      if (rc.equals("  ")) locked = priorRecord;
      return rc;
   }
   /**
    * The key is built from the SSAs plus the segment named by the last SSA, or by the PCB's
    * current segment when there are no SSAs. The stored record is that key area followed by the
    * I/O area bytes.
    */
   private String ISRT(PCB pcb,SegmentIO segio,SSA[] ssa) {
      byte[]            data = segio.getVariable().getBytes();
      byte[]            keyFields = buildKeys(ssa,data,ssa != null && ssa.length > 0 ? ssa[ssa.length - 1].getSegName() : pcb.getSegName());
      byte[]            record = new byte[keyFields.length + data.length];
      System.arraycopy(keyFields, 0, record, 0, keyFields.length);
      System.arraycopy(data, 0, record, keyFields.length, data.length);
      if (cobolFile.write(record)) {
         priorRecord = record;
         globalPriorRecord = record;
         return "  ";
      }
      // COBOL file status "22" is a duplicate key. With unique SSAs this is "II"; otherwise the
      // last 4 key bytes get fresh random values and the write is retried. For a 20-byte key area
      // those are bytes 16-19.
      if (cobolFile.getStatus().equals("22")) {
         if (theDBD.getUniqueSSA()) return "II";
         byte[]      uniqueness = null;
         int         infinite = 16777216;
         // The loop ends on a successful write, on any status other than "22", or after 16777216
         // extra tries. The post-decrement leaves the counter at -1 in that last case, giving
         // "TM".
         do {
            uniqueness = buildUniqueness(ssa, record);
            System.arraycopy(uniqueness,0,record,keyFields.length - uniqueness.length,uniqueness.length);
         } while (!cobolFile.write(record)
               && cobolFile.getStatus().equals("22")
               && infinite-- > 0);
         if (cobolFile.getStatus().equals("00")) {
            priorRecord = record;
            globalPriorRecord = record;
            return "  ";
         }
         if (infinite < 0) return "TM";
         return "AO";
      }
      return "AO";
   }
   private String DLET(PCB pcb,SegmentIO segio,SSA[] ssa) {
      if (locked != null) {
         if (ssa != null) {
            if (!locked.equals(ssa)) {
            }
         }
      }
      // With no SSAs, deletes the record at the current file position and maps status "21" to
      // "GE". With SSAs, first positions on the built key and reads a record. Any other failure
      // clears the hold and gives "AO".
      if (ssa == null) {
         if (cobolFile.delete()) {
            return "  ";
         }
         String      status = cobolFile.getStatus();
         if (status.equals("21")) {
            return "GE";
         }
      } else {
         byte[] keyFields = buildKeys(ssa,null,null);
         if (!cobolFile.start(1,keyFields)) {
            return "GE";
         }
         if (cobolFile.read() == null) {
            return "GE";
         }
         if (cobolFile.delete()) {
            return "  ";
         }
      }
      locked = null;
      return "AO";
   }
   /**
    * Needs a prior read or insert ("AC" otherwise) and an I/O area ("AB" otherwise). The new data
    * is copied over priorRecord's data part in place, so globalPriorRecord and locked see the
    * change when they share that array.
    */
   private String REPL(PCB pcb,SegmentIO segio,SSA[] ssa) {
      if (locked != null) {
         if (ssa != null) {
            if (!locked.equals(ssa)) {
            }
         }
      }
      if (priorRecord == null || priorRecord.length == 0) {
         return "AC";
      }
      if (segio == null) {
         return "AB";
      }
      byte[] record = priorRecord;
      byte[] data = segio.getVariable().getBytes();
      int    keylen = theDBD.getSSAKeySize();
      // The copy is cut to the existing data length: a 50-byte record with a 20-byte key area
      // takes only 30 of 40 I/O bytes.
      int    datalen = record.length - keylen < data.length ? record.length - keylen : data.length;
      System.arraycopy(data, 0, record, keylen, datalen);
      updateKeys(null,data,pcb.getSegName(),record);
      // Unqualified calls rewrite at the current position, mapping "21" to "GE" and "23" to "DA".
      // Qualified calls position with start mode 0 and read first, but still rewrite the prior
      // record, not the one just read.
      if (ssa == null) {
         if (cobolFile.rewrite(record)) {
            return "  ";
         }
         String      status = cobolFile.getStatus();
         if (status.equals("21")) {
            return "GE";
         }
         if (status.equals("23")) {
            return "DA";
         }
      } else {
         byte[] keyFields = buildKeys(ssa,null,null);
         if (!cobolFile.start(0,keyFields)) {
            return "GE";
         }
         if (cobolFile.read() == null) {
            return "GE";
         }
         if (cobolFile.rewrite(record)) {
            return "  ";
         }
         String      status = cobolFile.getStatus();
         if (status.equals("23")) {
            return "DA";
         }
      }
      locked = null;
      return "AO";
   }
   private String RLSE(PCB pcb) {
      locked = null;
      return "  ";
   }
   /**
    * Checkpoint and restart do nothing and always report "NI".
    */
   private String CHKP(PCB pcb) {
      return "NI";
   }
   private String XRST(PCB pcb) {
      return "NI";
   }
   /**
    * Fills the given mask from thePCB and always reports success.
    */
   private String PCB(Variable pcbMask) {
      setMaskFromPCB(pcbMask);
      return "  ";
   }
}
