package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.exception.IACException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.IMSHandler;
import com.welbenex.etp.transaction.tn3270.mfs.BMSUtil;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.Session;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMsgSource;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * represents an individual tn3270e server session, one per client (terminal or tn3270 emulator);
 * dispatches data from client to message processing and vice versa (i.e. from message processing
 * to a client)
 */
public class TerminalSession extends Session implements MpsMsgSource {
    /**
     * size of transport buffer.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * This is sent first when the extended protocol is in use.
     */
    private static final byte[] MASK_DEF_PREFIX = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xf5, 0x03 };
    
    /**
     * This is sent first when the extended protocol is not in use.
     */
    private static final byte[] MASK_DEF_PREFIX_NOEXT = { (byte) 0xf5, (byte) 0xf2 };
    
    /**
     * IAC character as byte (magic 3270e).
     */
    private static final byte IAC = (byte) 255;
    
    /**
     * EOR character as byte (magic 3270e).
     */
    private static final byte EOR = (byte) 239;
    
    /**
     * This ends every screen that is sent.
     */
    private static final byte[] MASK_DEF_SUFFIX = { IAC, EOR };

    /**
     * Set Buffer Address Order Indicator (magic 3270e).
     */
    public static final byte ORDER_SBA = (byte) 0x11;

    /**
     * Insert Cursor Order Indicator (magic 3270e).
     */
    public static final byte ORDER_IC = (byte) 0x13;

    /**
     * ORDER_SF - Start Field.
     */
    public static final byte ORDER_SF = (byte) 29;

    /**
     * ORDER_SFE - Start Field Extended (magic 3270e).
     */
    public static final byte ORDER_SFE = (byte) 41;

    /**
     * TN3270E_DATA_TYPE_3270.
     */
    public static final byte TN3270E_DATA_TYPE_3270 = (byte) 0;

    /**
     * This is created on the first BMS request in readMask and null before that.
     */
    private HttpHandler httpHandler = null;

    /**
     * remote address of the terminal.
     */
    private SocketAddress socketAddress;

    /**
     * the handler for (initial) IAC stream processing.
     */
    private IACHandler iacHandler = new IACHandler();

    /**
     * the handler for IMS services.
     */
    private IMSHandler imsHandler;

    /**
     * currentMask - when a message arrives, it is copied into this mask which is then sent to the terminal.
     */
    private Format currentMask;
    
    /**
     * This is set on login and cleared on logoff. A non-null value is logged off when the session
     * closes.
     */
    private String user;
    
    private String currentOuputDescriptor;
    
    /**
     * logger for session-specific log messages.
     */
    private static final Logger LOG = Logger.getLogger(TerminalSession.class.getName());

    /**
     * This flag is set once and never cleared. From then on, login is refused and input gets the
     * shutdown notice.
     */
    private boolean shutdownInProgress;

    /**
     * data buffer array.
     */
    private byte[] bufferArr;

    /**
     * data buffer for channel data transfers.
     */
    private ByteBuffer buffer;

    private boolean bmsFacility;

    /**
     * This is the endpoint used for every BMS HTTP request of this session.
     */
    private String etpEndpoint;

    /**
     * @param socketChannel the channel
     * @param sessionHandler the parent handler
     * @throws IOException on I/O error
     */
    public TerminalSession(final SocketChannel socketChannel, final SessionHandler<TerminalSession> sessionHandler)
        throws IOException {
        super(socketChannel, sessionHandler);
        // Negotiation data is sent before the session handles any client data.
        iacHandler.sendInitalData(this);
        socketAddress = socketChannel.socket().getRemoteSocketAddress();
        // The facility type and endpoint are read once, so configuration changes later do not
        // affect an open session.
        bmsFacility = "bms".equalsIgnoreCase(ConfigurationHandler.getInstance().getFacilityType());
        etpEndpoint = ConfigurationHandler.getInstance().getEtpEndpoint();
        LOG.log(Level.FINE,"terminal connection from: {0}", socketAddress);
    }

    /**{@inheritDoc}. */
    @Override
    public void processMpsAnswer(final String source, final String currentOuputDescriptor,
                                 final ByteBuffer buffer, final int mode) throws SendException {
        processMpsAnswer(source, currentOuputDescriptor, buffer, false, mode);
    }
    
    /**
     * Process an answer from a message processing session.
     * @param source the source
     * @param currentOuputDescriptor the name of the current output descriptor
     * @param buffer buffer containing MPS answer data
     * @param demoMode whether or not the terminal session is in demo mode
     * @param mode the answer mode
     * @throws TerminalSendException in case an error occurs on sending the data to the terminal
     */
    public void processMpsAnswer(final String source, final String currentOuputDescriptor,
                                 final ByteBuffer buffer, final boolean demoMode, final int mode)
                     throws TerminalSendException {
        // currentMask must already be set. If it lacks the output message, the format that has it
        // replaces currentMask for the rest of the session.
        MSG msg = currentMask.getOutputMsg(currentOuputDescriptor);
        if (msg == null) {
            try {
                currentMask = ConfigurationHandler.getInstance().getFormatStore().getFormatByOutputMsg(currentOuputDescriptor);
                if (demoMode) {
                    currentMask.fill();
                    currentMask.setDemoMode(demoMode);
                }
                msg = currentMask.getOutputMsg(currentOuputDescriptor);
                this.currentOuputDescriptor = currentOuputDescriptor;
            } catch (FormatNotFoundException e) {
                LOG.log(Level.SEVERE, " FMT with OUTPUT MSG " + currentOuputDescriptor + " not found.", e);
                this.currentOuputDescriptor = null;
                
                // The parameter shadows the field, so this message still names the descriptor
                // after the field was cleared. Nothing from the answer is sent in this case.
                imsHandler.showHomeMask(" FMT with OUTPUT MSG " + currentOuputDescriptor + " not found.", false);
                return;
            }

             
        }

        // The first 4 bytes of the answer are never read as message data. This also applies to the
        // screen buffer built in readMask.
        buffer.position(buffer.position() + 4); // skip the 4 leading bytes
        
        msg.read(buffer);
        
        sendMsgToTerminal(msg);
    }

    /**
     * Sends the MSG to the terminal using the current mask, without a system message.
     * 
     * @param msg
     *            the MSG
     * @throws TerminalSendException
     *             in case an error occurs on sending the data to the terminal
     */
    public void sendMsgToTerminal(final MSG msg)
    throws TerminalSendException {
        sendMsgToTerminal(msg, null);
    }

    /**
     * When shutdown is initiated logon shall be refused.
     */
    public void setShutdownInProgress() {
        this.shutdownInProgress = true;
    }
    
    /**
     * Mappes every MField to the output format. Fill will be performed on demand.
     * 
     * @param msg MSG with MFields
     * @param sysMsg the message shown in the system message field of the mask, if any
     * @throws TerminalSendException in case an error occurs on sending the data to the terminal
     */
    private void sendMsgToTerminal(final MSG msg, final String sysMsg)
    throws TerminalSendException {
        Iterator<DField> iter = currentMask.getDFields();
        while (iter.hasNext()) {
            DField dfield = iter.next();
            if (dfield.getName() != null) {
                MField mfield = msg.getMField(dfield.getName());
                if (mfield != null) {
                    dfield.setField(mfield, this);
                }
            }
        }
        
        // In demo mode the mask is filled again after the message fields are copied in.
        if (currentMask.isDemoMode()) {
            currentMask.fill();
        }

        DField systemMsgDfield = currentMask.getFieldSysMsg();
        // An empty message, or a mask without a system message field, goes through sendMask. There
        // a null message draws nothing, but an empty one still draws an empty field at row 24.
        // Otherwise the text goes into the mask's own field.
        if (sysMsg == null || "".equals(sysMsg) || systemMsgDfield == null) {
            sendMask(currentMask, sysMsg);
        } else {
            systemMsgDfield.setStringValue(sysMsg);
            sendMask(currentMask);
        }
    }  
    
    /**
     * Send mask without any system messages.
     * 
     * @param mask
     *            to send to the terminal
     * @throws TerminalSendException
     *             in case an error occurs on sending the data to the terminal
     */
    private void sendMask(final Format mask)
    throws TerminalSendException {
        sendMask(mask, null);
    }

    /**
     * Sends desired fields of a FieldList mask to the terminal. Cursor is set, depending on fields with attribute
     * cursorRequest.
     * 
     * @param mask
     *            to send to the terminal
     * @param sysMsg
     *            optional system message, will be shown at row 24 of the mask
     * @throws TerminalSendException
     *             in case an error occurs on sending the data to the terminal
     */
    private void sendMask(final Format mask, final String sysMsg) throws TerminalSendException {
        // Everything for one screen must fit in 4096 bytes. A put past capacity throws
        // BufferOverflowException, which is not caught here.
        ByteBuffer buff = ByteBuffer.allocate(BUFFER_SIZE);

        // The prefix depends on whether the extended protocol was negotiated.
        if (iacHandler.is3270e()) {
            buff.put(MASK_DEF_PREFIX);    
        } else {
            buff.put(MASK_DEF_PREFIX_NOEXT);
        }

        Iterator<DField> iter = mask.getDFields();
        DField cursorField = null;
        while (iter.hasNext()) {
            DField dfield = iter.next();

            buff.put(ORDER_SBA);
            CursorPosition.fromFMT(dfield.getRow(), dfield.getColumn()).to32DataStream(buff);

            if (dfield.hasExtendetAttributes()) {
                //
                // send MSP-3270e field - SFE
                //
                buff.put(ORDER_SFE);
                // The count is one pair for the 0xc0 field attribute plus one per two extended
                // attribute bytes. For example, 4 extended bytes give 3.
                buff.put((byte)(1 + (dfield.getExtendetAttributes().length / 2))); // SF pairs
                buff.put((byte) 0xc0); // field attribute type
                buff.put(dfield.getAttributes());
                buff.put(dfield.getExtendetAttributes());
            } else {
                buff.put(ORDER_SF);
                buff.put(dfield.getAttributes());
            }
            
            if (dfield.getValue() != null) {
                buff.put(dfield.getValue());
            }
            
            // Only the first field that requests the cursor is used.
            if (cursorField == null && dfield.isCursorRequest()) {
                cursorField = dfield;
            }
        }

        // The system message is drawn at row 24, column 2, converted to transaction monitor
        // characters and then to terminal characters.
        if (sysMsg != null) {
            buff.put(ORDER_SBA);
            CursorPosition.fromFMT(24, 02).to32DataStream(buff);
            buff.put(ORDER_SF);
            buff.put((byte) 0x28);
            buff.put(CharConverter.toTerminal(CharConverter.toTransactionMonitor(sysMsg)));
        }

        // Field terminators are added only outside the BMS facility.
        if (!bmsFacility) {
            terminateModFields(mask, buff);
        }

        buff.put(ORDER_SBA);
        CursorPosition cursor = mask.getCursorPosition();
        if (cursorField != null) {
            // Column + 1 skips the cell taken by the field attribute, so the cursor lands on the
            // first data position. Without such a field, the mask's own cursor position is used.
            cursor = CursorPosition.fromFMT(cursorField.getRow(), cursorField.getColumn() + 1);
        }
        cursor.to32DataStream(buff);
        buff.put(ORDER_IC);


        // IAC followed by EOR ends the record for the terminal.
        buff.put(MASK_DEF_SUFFIX);
        buff.flip();
        
        LOG.log(Level.FINE, "Begin Terminal Dump");
        LOG.log(Level.FINE, "-->dump buffer: " + BMSUtil.printHexBinary(buff));        
        LOG.log(Level.FINE, "  End Terminal Dump");        

        try {
            send(buff);
        } catch (IOException e) {
            // On an I/O failure the session is closed before the exception is raised.
            close();
            throw new TerminalSendException("i/o error", this, e);
        }
    }

    private void terminateModFields(final Format mask, final ByteBuffer buff) {
        // A fixed 80 by 24 screen is assumed here.
        final int totalFieldSize = 80 * 24;

        final byte modField = (byte) 1; // mark within a modifiable field
        final byte normalField = (byte) 2; // mark within a normal protected / unprotected field
        final byte emptyField = (byte) 0; // mark within the gaps between fields

        byte[] marks = new byte[totalFieldSize];

        // first step: mark all the fields according to the mask
        Iterator<DField> iter = mask.getDFields();
        while (iter.hasNext()) {
            DField dfield = iter.next();

            // Rows and columns are 1-based on an 80x24 grid. For example, row 1, column 1 is 0,
            // and row 2, column 5 is 84. Fields starting past cell 1919 are ignored.
            int position = (dfield.getRow() - 1) * 80 + dfield.getColumn() - 1;
            if (position >= marks.length) {
                continue;
            }

            int fieldValue = (dfield.getAttributes() & 0x20) != 0 ? modField : normalField;
            // Arrays.fill excludes its end index, and the end is capped at marks.length - 1, so
            // the last screen cell is never marked. A field with non-zero attributes covers one
            // extra cell for its attribute byte. For example, row 1, column 1, length 10 with
            // attributes marks cells 0 through 10.
            Arrays.fill(marks, position, Math.min(position + dfield.getLength() + (dfield.getAttributes() == 0 ? 0 : 1), marks.length - 1), (byte) fieldValue); 
        }

        // second step: insert a field terminator order where a sequence of normal fields is followed by a gap
        byte lastState = emptyField;
        for (int i = 0; i < marks.length; i++) {
            // A terminator goes only where a run of normal fields meets a gap. Setting lastState
            // to modField makes the next gap cell fall into the else branch, so each gap gets only
            // one terminator.
            if (marks[i] == emptyField && lastState == normalField) {
                lastState = modField;
                buff.put(ORDER_SBA);
                // This maps a cell index back to 1-based row and column. For example, 84 becomes
                // row 2, column 5.
                CursorPosition cursor = CursorPosition.fromFMT(i / 80 + 1, i % 80 + 1);
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("insert field terminator at " + cursor.getRow() + " / " + cursor.getColumn());
                }
                cursor.to32DataStream(buff);
                buff.put(ORDER_SF);
                buff.put((byte) 0x30);
            } else {
                lastState = marks[i];
            }
        }
    }

    /**
     * handles an IAC stream that the terminal has just sent to us.
     * 
     * @throws IOException
     *             on failure
     * @throws TerminalSendException
     *             in case an error occurs on sending the data to the terminal
     */
    private void handleIAC()
    throws IOException, TerminalSendException {

        try {
            // The buffer is flipped so processIAC reads from the start to the last byte received.
            buffer.flip();
            switch (iacHandler.processIAC(this, buffer)) {
            case negotationFailed:
                close();
                LOG.log(Level.SEVERE, "terminal connection could not be negotiated - connection closed");
                break;
            case negotiationSuccessful:
                // The IMS handler exists only after negotiation succeeds. Until then, screen input
                // must not reach code that uses it.
                imsHandler = new IMSHandler(this);
                if (shutdownInProgress) {
                    imsHandler.showShutDownNotification();
                } else {
                    imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
                }
                break;
            default:
            	//
            	// no-op when we are still negotiating
            	//
                break;
            }

        } catch (IACException e) {
            LOG.log(Level.SEVERE, "Bad Buffer sent to IACHandler.", e);
            close();
        }

    }

    /**
     * handles data read from client; IAC streams go to the negotiation, complete data streams (ending with EOR)
     * are read as mask input, otherwise the next chunk is awaited.
     * 
     * @param readableChannel
     *            the channel from which the data originates
     * @throws IOException
     *             on I/O error
     * @throws TerminalSendException
     *             in case an error occurs on sending the data to the terminal
     */
    @Override
    public void receive(final ReadableByteChannel readableChannel)
    throws Exception {
        boolean continuesReceive = false;

        resetIdleTime();
        // The buffer survives between calls while a stream is incomplete, so the chunks accumulate
        // in it.
        allocateBuffer();

        try {
        	int n;
            try {
                n = readableChannel.read(buffer);
                // Logger.getLevel returns only a level set on this logger itself, not one
                // inherited from a parent, so these dumps appear only when it is set directly.
                if (LOG.getLevel() == Level.FINEST) {
                    StringBuilder msg = new StringBuilder("from terminal: ");
                    for (int i = 0; i < n; i++) { 
                        msg.append(bufferArr[i]).append(' ');
                    }
                    LOG.finest(msg.toString());
                } else if (LOG.getLevel() == Level.FINE) {
                    LOG.fine(String.format("% d bytes read from terminal", n));
                }
            } catch (IOException e1) {
                LOG.fine("terminal bas been disconnected");
                close();
                return;
            }

            // A negative count means the peer closed the stream.
            if (n < 0) {
                LOG.fine("terminal bas been disconnected");
                close();
            } else if (n > 0) {
                // Only the first byte decides whether this is negotiation or screen input.
                if (bufferArr[0] == IAC) {
                    handleIAC();
                } else {
                    if (shutdownInProgress) {
                        imsHandler.showShutDownNotification();
                    } else if (bufferArr[buffer.position() - 1] == EOR) {
                        buffer.flip();
                        readMask(buffer);
                        LOG.fine("waiting for terminal");
                    } else {
                        continuesReceive = true;
                        LOG.fine("waiting for next chunk");
                    }
                }
            }
        } finally {
            // The buffer is kept only while waiting for the rest of a stream. It is dropped after
            // every other outcome, including errors.
            if (!continuesReceive) {
                freeBuffer();
            }
        }
    }

    public void readMask(ByteBuffer buffer)
    throws IOException, TerminalSendException {
        byte data_stream_type = buffer.get();
        LOG.log(Level.FINE, "reading data stream of type " + data_stream_type);
        if (data_stream_type == TN3270E_DATA_TYPE_3270) {
            // This skips the four bytes after the data type. The next byte is the key.
            buffer.getInt();
            byte key = buffer.get();

            String currentFormatName = currentMask.getName();
            // For the key that the switch below labels DFH_CLEAR, the screen is only cleared. This
            // happens on non-BMS facilities and on the login and start screens, and no fields or
            // cursor are read.
            if (key == (byte) 0x6D && (!bmsFacility || "SPGTM_LOGIN".equals(currentFormatName) || "SPGTM_ETP_START".equals(currentFormatName))) {
                imsHandler.clearScreen();
                return; // don't send cursor addressing and mask check
            }
            currentMask.setKey(key);

            // Cursor and field data are parsed only for keys other than DFH_CLEAR.
            if (key != (byte) 0x6D) {
                try {
                    CursorPosition cursorPosition = CursorPosition.from3270DataStream(buffer);
                    currentMask.setCursor(cursorPosition);
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.WARNING,"readMask", e);
                }

                // check if we received any field data. 
                byte orderValue = buffer.remaining() > 0 ? buffer.get() : (byte)0;
                
                // used for the field data coming in from the terminal
                byte[] fieldValue = new byte[buffer.remaining()];
                
                // it looks like we are dealing with data streams that only contain field data
                // => loop over order position + field data
                int fieldCounter;
                while (orderValue == ORDER_SBA) {
                    // get the next cursor position from the order (SBA)
                    final CursorPosition cursorPosition = CursorPosition.from3270DataStream(buffer); 
                    if (cursorPosition == null) {
                        // something was wrong -> try to recover for the time an EOR hopefully indicates the end
                        // of a data stream.
                        break;
                    }
                    
                    // std.init
                    fieldCounter = 0;
                    
                    // collect the field data up to the next SBA order, IAC or EOR
                    while (buffer.remaining() > 0) {
                        // read the next byte - can be order byte or a field data byte
                        orderValue = buffer.get();
                        
                        //fill up the field buffer
                        fieldValue[fieldCounter++] = orderValue;
                        
                        // Data bytes keep accumulating until an SBA, IAC or EOR byte. A consumed
                        // SBA leaves orderValue set to ORDER_SBA, so the outer loop goes on to
                        // read the next field's address.
                        if (orderValue != ORDER_SBA && orderValue != IAC && orderValue != EOR) {
                            continue;
                        }

                        //get the current field for given cursor position
                        final DField field = currentMask.getFieldAt(cursorPosition.getRow(), cursorPosition.getColumn());

                        if (field == null) {
                            LOG.log(Level.WARNING,
                                    "Field at row:" + cursorPosition.getRow() + " col:"
                                        + cursorPosition.getColumn() + " not found");
                        } else {
                            // The byte that ended the field (SBA, IAC or EOR) was stored too, so
                            // it is cut off here. For example, SBA, address, 'A', 'B', SBA gives
                            // fieldCounter 3 and stores the two data bytes. If the buffer runs out
                            // before one of these bytes, the collected data is never stored.
                            field.setValue(fieldValue, fieldCounter-1);
                        }
                        
                        //read the next order
                        break;
                    }
                }
            }            

            LOG.log(Level.FINE, "preparing MPS-Message ");
            
            MSG msg = currentMask.getInputMsg();
            if (msg != null) {
                fillMessage(currentMask, msg);
                try {

                    String method = "POST";
                    // This is the trimmed text of the input message's first field.
                    String content = msg.getContentOfFirstField().trim();

                    if (bmsFacility) {
                        Map<Object, Object> data = new HashMap<Object, Object>();

                        if ("SPGTM_LOGIN".equals(currentMask.getName())) {
                            String startTrx = ConfigurationHandler.getInstance().getStartTrx();
                            if (startTrx != null && !startTrx.isEmpty()) {
                                data.put("transid", startTrx);
                                method = "GET";
                            } else {
                                imsHandler.processTerminalMessage(msg);
                                return;
                            }
                        } else if ("SPGTM_ETP_START".equals(currentMask.getName())) {
                        	// The first up to four characters become transid and the rest becomes
                        	// commarea. For example, "ABCDxyz" gives ABCD and xyz, while "AB"
                        	// gives only transid AB.
                        	data.put("transid", content.substring(0, Math.min(4, content.length())));
                        	if (content.length() > 4) {
                        		data.put("commarea", content.substring(4));
                        	}
                            method = "GET";
                        }
                        
                        // The first request of a session only creates the handler. It is sent
                        // without field values or a key entry, and only later requests carry them.
                        if (httpHandler == null) {
                            httpHandler = new HttpHandler();
                        } else {
                            if (msg != null) {
                                for (MField field : msg.getMFields()) {
                                    String key2 = field.getLabel();
                                    String value = field.getStringValue();
                                    
                                    final int fieldLen = field.getLength();

                                    // truncate the value to the field length minus two bytes
                                    final int maxDataLen = fieldLen - 2;
                                    
                                    if (value.length() > maxDataLen) {
                                        value = value.substring(0, maxDataLen);
                                    }
                                    data.put(key2, value);
                                }
                                
                            
                            
                                switch (key) {
                                case (byte) 0x7d: //DFH_ENTER
                                    data.put("DFH_ENTER", "ENTER");
                                    break;
                                case (byte) 0x6d: //DFH_CLEAR
                                    data.put("DFH_CLEAR", "CLEAR");
                                    break;
                                case (byte) 0xf1: //DFH_PF1
                                    data.put("DFH_PF1", "PF1");
                                    break;
                                case (byte) 0xf2: //DFH_PF2
                                    data.put("DFH_PF2", "PF2");
                                    break;
                                case (byte) 0xf3: //DFH_PF3
                                    data.put("DFH_PF3", "PF3");
                                    break;
                                case (byte) 0xf4: //DFH_PF4
                                    data.put("DFH_PF4", "PF4");
                                    break;
                                case (byte) 0xf5: //DFH_PF5
                                    data.put("DFH_PF5", "PF5");
                                    break;
                                case (byte) 0xf6: //DFH_PF6
                                    data.put("DFH_PF6", "PF6");
                                    break;
                                case (byte) 0xf7: //DFH_PF7
                                    data.put("DFH_PF7", "PF7");
                                    break;
                                case (byte) 0xf8: //DFH_PF8
                                    data.put("DFH_PF8", "PF8");
                                    break;
                                case (byte) 0xf9: //DFH_PF9
                                    data.put("DFH_PF9", "PF9");
                                    break;
                                case (byte) 0x7a: //DFH_PF10
                                    data.put("DFH_PF10", "PF10");
                                    break;
                                case (byte) 0x7b: //DFH_PF11
                                    data.put("DFH_PF11", "PF11");
                                    break;
                                case (byte) 0x7c: //DFH_PF12
                                    data.put("DFH_PF12", "PF12");
                                    break;
                                case (byte) 0xc1: //DFH_PF13
                                    data.put("DFH_PF13", "PF13");
                                    break;
                                case (byte) 0xc2: //DFH_PF14
                                    data.put("DFH_PF14", "PF14");
                                    break;
                                case (byte) 0xc3: //DFH_PF15
                                    data.put("DFH_PF15", "PF15");
                                    break;
                                case (byte) 0xc4: //DFH_PF16
                                    data.put("DFH_PF16", "PF16");
                                    break;
                                case (byte) 0xc5: //DFH_PF17
                                    data.put("DFH_PF17", "PF17");
                                    break;
                                case (byte) 0xc6: //DFH_PF18
                                    data.put("DFH_PF18", "PF18");
                                    break;
                                case (byte) 0xc7: //DFH_PF19
                                    data.put("DFH_PF19", "PF19");
                                    break;
                                case (byte) 0xc8: //DFH_PF20
                                    data.put("DFH_PF20", "PF20");
                                    break;
                                case (byte) 0xc9: //DFH_PF21
                                    data.put("DFH_PF21", "PF21");
                                    break;
                                case (byte) 0x4a: //DFH_PF22
                                    data.put("DFH_PF22", "PF22");
                                    break;
                                case (byte) 0x4b: //DFH_PF23
                                    data.put("DFH_PF23", "PF23");
                                    break;
                                case (byte) 0x4c: //DFH_PF24
                                    data.put("DFH_PF24", "PF24");
                                    break;
                                case (byte) 0x6c: //DFH_PA1
                                    data.put("DFH_PA1", "PA1");
                                    break;
                                case (byte) 0x6e: //DFH_PA2
                                    data.put("DFH_PA2", "PA2");
                                    break;
                                case (byte) 0x6b: //DFH_PA3
                                    data.put("DFH_PA3", "PA3");
                                    break;
                                // Unlisted keys are reported as ENTER.
                                default:
                                    data.put("DFH_ENTER", "ENTER");
                                    break;
                                }
                                
                            }                        
                        }

                        List<String> resplist = httpHandler.messageFromTerminal(data, etpEndpoint, method);
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "*********************** begin log http resplist ************************");
                            for (String logMsg : resplist) {
                                LOG.log(Level.FINE, logMsg);
                            }
                            LOG.log(Level.FINE, "*********************** end   log http resplist ************************");
                        }

                        
                        // Entry 0 of the response list is compared as the status code. Any other
                        // value is shown as a system message and the mask stays unchanged.
                        if ("200".equals(resplist.get(0))) {
                            ByteBuffer buff = ByteBuffer.allocate(BUFFER_SIZE);
                            buff.put(BMSUtil.getScreenBuffer(resplist));
                            buff.flip();

                            String om = resplist.get(3);
                            currentMask = BMSUtil.createBmsFormat(resplist, ConfigurationHandler.getInstance().getFormatStore());
                            // The output descriptor is resplist entry 3 with "O" appended. For
                            // example, "ABC" becomes "ABCO". processMpsAnswer then looks it up in
                            // the newly built mask.
                            currentOuputDescriptor = om + "O";
                            processMpsAnswer(content, currentOuputDescriptor, buff, 1);
                        } else {
                            LOG.log(Level.SEVERE, "exception during message processing");
                            sendSysMsg("Invalid ETP response. RespCode="+resplist.get(0));
                        }
                    } else {
                        // deliver the message to message processing via the IMSHandler
                        imsHandler.processTerminalMessage(msg);
                    }

                } catch (Exception e) {
                    LOG.log(Level.WARNING, "exception during message processing", e);
                    sendSysMsg(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            } else {
                LOG.log(Level.SEVERE, "MSG of type INPUT for FMT " + currentMask.getName() + " not found.");
                imsHandler.showHomeMask("MSG of type INPUT for FMT " + currentMask.getName() + " not found.", false);
            }

        } else {
            // Any data type other than 3270 data is rejected, and the rest of the stream is
            // logged.
            sendSysMsg("terminal has been sent invalid data");
            StringBuilder msg = new StringBuilder("terminal has been sent invalid data: ");
            msg.append(data_stream_type).append(' ');
            while (buffer.hasRemaining()) { 
                msg.append(buffer.get()).append(' ');
            }
            LOG.log(Level.SEVERE, msg.toString());
        }
    }

    /**
     * Mappes every DField to the MSG format.
     * 
     * @param format
     *            with DFields
     * @param msg
     *            with MFields
     */
    private void fillMessage(final Format format, final MSG msg) {
        Iterator<DField> iter = format.getDFields();
        while (iter.hasNext()) {
            DField dfield = iter.next();
            if (dfield.getName() != null) {
                MField mfield = msg.getMField(dfield.getName());
                if (mfield != null) {
                    mfield.setField(dfield);
                }
            }
        }
    }

    /**
     * @see com.welbenex.etp.transaction.tn3270.server.Session#close()
     */
    @Override
    public void close() {
        LOG.log(Level.FINE, "closing session");
        // The user is logged off before the LU and dispatcher are released, and this happens at
        // most once per login.
        if (user != null) {
            SecurityController.getInstance().logoff(user);
            user = null;
        }
        iacHandler.lunDisconnected();
        Dispatcher.getInstance().terminalDisconnected(this);
        super.close();
    }

    /**
     * Shows a system message using the mask and output message of the current format.
     * 
     * @param sysMsg system message
     * @throws TerminalSendException in case an error occurs on sending the data to the terminal
     */
    public void sendSysMsg(final String sysMsg)
    throws TerminalSendException {
        sendMsgToTerminal(currentMask.getOutputMsg(), sysMsg);
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(final String user)
    throws TerminalSendException {
        this.user = user;
        // Clearing the user returns the terminal to the login mask, which requires the IMS handler
        // to exist.
        if (user == null) {
            imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
        }
    }

    public String getLuName() {
        return iacHandler.getLuName();
    }

    public String getIpAddress() {
        return socketAddress.toString();
    }

    public Format getCurrentMask() {
        return currentMask;
    }

    public void setCurrentMask(final Format currentMask) {
        this.currentMask = currentMask;
    }

    
    public String getCurrentOuputDescriptor() {
        return currentOuputDescriptor;
    }

    @Override
    public String toString() {
        return "Terminal=" + socketAddress + ";LuName:" + getLuName() + ";User:" + getUser() + ";";
    }

    private void allocateBuffer() {
        // A buffer is created only if none is held, so data from an earlier partial chunk is kept.
        if (bufferArr == null) {
            bufferArr = new byte[BUFFER_SIZE];
            buffer = ByteBuffer.wrap(bufferArr);
        }
    }

    private void freeBuffer() {
        buffer = null;
        bufferArr = null;
    }

    @Override
    public String getName() {
        return getLuName();
    }

    @Override
    public void sendErrorMsg(String msg) throws SendException {
        sendSysMsg(msg);
    }

    @Override
    public String getCurrentFormatName() {
		// Before any mask is set, the format name is empty.
		return currentMask == null ? "" : currentMask.getName();
	}

    public HttpHandler getHttpHandler() {
        return httpHandler;
    }

}
