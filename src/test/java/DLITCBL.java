import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICallableProgram;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

/**
 * A DL/I program as DFSRRC00 runs it (its entry point DLITCBL, a class of that name without a
 * package), written the way the runtime expects a compiled program, on the DBD of a root CUST
 * (CUSTNO 4 bytes, a sequence field) with a child ORDER (ORDNO 3 bytes):
 *
 * <pre>
 *  LINKAGE SECTION.
 *  01 PCB-MASK.  05 FILLER PIC X(10).  05 STATUS-CODE PIC XX.  05 FILLER PIC X(9).
 *                05 SEG-NAME PIC X(8).  05 FILLER PIC X(19).
 *  ENTRY "DLITCBL" USING PCB-MASK.
 *      GN until the status is not blank (the database as a former run left it)
 *      IF the first GN found nothing
 *         MOVE "CUST" TO SEG-NAME  ISRT "0001ALICE" and "0002BOB" (SSA CUST)
 *         MOVE "ORDER" TO SEG-NAME  ISRT "001WIDGET" (SSAs CUST (CUSTNO = 0001), ORDER)
 *         GU CUST (CUSTNO = 0001)   GN   REPL "001GADGET"
 *         GU CUST (CUSTNO = 0002)   DLET
 *         GU CUST (CUSTNO = 0009)
 *      each call: DISPLAY its function, STATUS-CODE, SEG-NAME and IO-AREA
 *      GOBACK.
 * </pre>
 */
public class DLITCBL implements ICallableProgram {
    public transient Context _context;
    /**
     * 57 bytes hold FUNCTION (0-3), IO-AREA (4-23), SSA (24-32) and CUST-SSA (33-56), since 33 +
     * 24 = 57.
     */
    final Memory ws = new Memory(57);
    final Variable function = new Variable(), ioArea = new Variable(), ssa = new Variable(), custSsa = new Variable();
    final Variable statusCode = new Variable(), segName = new Variable();
    Variable pcbMask;

    public DLITCBL() {
        function.declare(ws, 0, 4, "FUNCTION", null, null, null, null, null, 0);
        ioArea.declare(ws, 4, 20, "IO-AREA", null, null, null, null, null, 0);
        ssa.declare(ws, 24, 9, "SSA", null, null, null, null, null, 0);
        custSsa.declare(ws, 33, 24, "CUST-SSA", null, "CUST    (CUSTNO  = 0001)", null, null, null, 0);
    }

    private void dli(String fn, Variable... ssas) throws Throwable {
        function.move(fn);
        parameterList using = new parameterList();
        using.add(function, false);
        using.add(pcbMask, false);
        using.add(ioArea, false);
        for (Variable v : ssas)
            using.add(v, false);
        // CBLTDLI gets function, PCB, IO area, then the SSAs in the order given.
        _context.call("CBLTDLI", 0, null, using);
        _context.system().display(fn + " " + statusCode + " " + segName.toString().trim() + " " + ioArea.toString().trim());
    }

    private void gu(String custNo) throws Throwable {
        // The 4-character key fills CUST-SSA exactly: 8 + 1 + 8 + 2 + 4 + 1 = 24 bytes.
        custSsa.move("CUST    (CUSTNO  = " + custNo + ")");
        dli("GU  ", custSsa);
    }

    @Override
    public void call(parameterList parameters) throws Throwable {
        pcbMask = parameters.getVariable(0);
        // Offsets follow PCB-MASK: STATUS-CODE after the 10-byte filler, SEG-NAME at 10 + 2 + 9 =
        // 21, both mapped onto the caller's PCB storage.
        statusCode.declare(pcbMask.getMemory(), pcbMask.getAddress() + 10, 2, "STATUS-CODE", null, null, null, null, null, 0);
        segName.declare(pcbMask.getMemory(), pcbMask.getAddress() + 21, 8, "SEG-NAME", null, null, null, null, null, 0);
        // Starts at -1 because the final GN, whose status ends the loop, found nothing; two stored
        // segments take three GNs and leave 2.
        int segments = -1;
        do {
            dli("GN  ");
            segments++;
        } while (statusCode.toString().equals("  "));
        // A database a former run filled is only listed, never changed.
        if (segments > 0)
            return;
        if ("paths".equals(System.getProperty("dlitcbl.case"))) {
            paths();
            return;
        }
        // SEG-NAME is set in the PCB before inserting; paths() inserts with it still unset.
        segName.move("CUST");
        ssa.move("CUST");
        ioArea.move("0001ALICE");
        dli("ISRT", ssa);
        ioArea.move("0002BOB");
        dli("ISRT", ssa);
        segName.move("ORDER");
        ssa.move("ORDER");
        ioArea.move("001WIDGET");
        // CUST-SSA still holds its declared value, so the order goes under CUSTNO 0001.
        dli("ISRT", custSsa, ssa);
        gu("0001");
        dli("GN  ");
        ioArea.move("001GADGET");
        // REPL acts on the segment the preceding GN retrieved.
        dli("REPL");
        gu("0002");
        dli("DLET");
        // No CUST 0009 was inserted, so this GU finds nothing.
        gu("0009");
    }

    /**
     * With -Ddlitcbl.case=paths, on an empty database: ISRT "0002BOB" (SSA CUST, the PCB naming
     * no segment yet), GU CUST (CUSTNO = 0001), GU CUST (CUSTNO = 0002), ISRT "0003CAROL" without
     * SSAs, ISRT "001WIDGET" and "002GADGET" (SSAs CUST (CUSTNO = 0002), ORDER) with the PCB still
     * at CUST, GU CUST (CUSTNO = 0002) ORDER, GNP, then GU CUST (CUSTNO = 0002) and GNP three times.
     */
    private void paths() throws Throwable {
        ssa.move("CUST");
        ioArea.move("0002BOB");
        dli("ISRT", ssa);
        gu("0001");
        gu("0002");
        ioArea.move("0003CAROL");
        dli("ISRT");
        custSsa.move("CUST    (CUSTNO  = 0002)");
        ssa.move("ORDER");
        ioArea.move("001WIDGET");
        dli("ISRT", custSsa, ssa);
        ioArea.move("002GADGET");
        dli("ISRT", custSsa, ssa);
        dli("GU  ", custSsa, ssa);
        dli("GNP ");
        gu("0002");
        dli("GNP ");
        dli("GNP ");
        dli("GNP ");
    }

    /** The entry point that DFSRRC00 calls with the PCB. */
    public Object call(Context context, parameterList parameters) throws Throwable {
        _context = new Context(context, "DLITCBL", this);
        call(parameters);
        return null;
    }

    @Override
    public void call() throws Throwable {
    }

    @Override
    public void cancel() {
    }

    @Override
    public String redirectCall() {
        return null;
    }
}
