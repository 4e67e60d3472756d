/*
 * Builds outgoing MIME messages from tagged parameters, holds them until the transaction commits,
 * and browses mail folders for reading. sendMail only queues each message in messagesToSend.
 * commit transmits the queue and rollback throws it away. startBrowse connects a store, opens a
 * folder read-only and records both in the folders table under the folder name. receiveMail and
 * endBrowse find that entry again by the same name, so startBrowse must run first or they do
 * nothing. receiveMail moves a cursor kept in the MailFolder entry and writes header and body
 * values into the output parameters; end and abend close every folder still recorded.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Both state fields live across calls on the same instance, so a message queued by sendMail is
 * only sent if commit runs on that same object, and a folder opened by startBrowse is only
 * reachable from later calls on it.
 */
public class Mail
    extends DefaultTransactionService
    implements com.welbenex.etp.transaction.api.Mail
{
    /**
     * Used as the table key and the folder name whenever FOLDER is absent, in startBrowse,
     * endBrowse and receiveMail alike, so a browse started without FOLDER is matched by later
     * calls that also omit it.
     */
    public static final String DEFAULT_FOLDER = "INBOX";
                    
    // Stateful data held between calls on this resource by this activation.
    private Vector<MimeMessage> messagesToSend;
    /**
     * Keyed by the trimmed FOLDER value from startBrowse, or DEFAULT_FOLDER; a second startBrowse
     * with the same name replaces the stored entry through put.
     */
    private Hashtable<String,MailFolder> folders = new Hashtable<String,MailFolder>();
    
    //-----------------------------------------------------
    //
    // Private
    //
    //-----------------------------------------------------
    private void closeFolders()
    {
        // Each entry gets its own try, so one folder or store that fails to close does not stop
        // the rest from being closed.
        try
        {
            Enumeration<?> e = folders.elements();
            while (e.hasMoreElements())
            {
                try
                {
                    MailFolder mailFolder = (MailFolder)e.nextElement();
                    if (mailFolder != null)
                    {
                        Folder folder = mailFolder.folder;
                        if ((folder != null) && folder.isOpen())
                        {
                            // false means messages flagged as deleted are not expunged here,
                            // unlike endBrowse, which expunges by default.
                            folder.close(false);
                        }                    
                        if (mailFolder.store != null)
                        {
                            mailFolder.store.close();
                        }
                    }
                }
                catch (Throwable e1)
                {
                    // Ignored; closing is best effort.
                }
            }            
        }
        catch (Throwable e)
        {
            // Ignored; closing is best effort.
        }
        finally
        {
            // Done in finally so the table is empty afterwards even if the walk fails, and later
            // receiveMail or endBrowse calls find no folder.
            folders.clear();            
        }
    }

    //-----------------------------------------------------
    //
    // SEND-MAIL command
    //
    // [Mail=(name-of-session)]     default: mail
    // [Session=(name-of-session)]
    // [JNDI=(name-of-session)]
    // [To=(address)]
    // [CC=(address)]
    // [BCC=(address)]
    // [Date=(date)]        default: now
    // [Subject=(string)]
    // [ContentId=(string)]
    // [ContentMD5=(string)]
    // [Description=(string)]
    // [Disposition=(string)]
    // [FileName=(string)]
    // [From=(address)]
    // [ContentLanguage=(string-array)]   // comma delimited
    // [HeaderLine=(string-array)]  // comma delimited
    // [HeaderName=(string-array),HeaderValue=(string-array)]  // comma delimited
    // [Text=(text)] <duplicates BODY>
    // [Body=(text)]
    // [DocToken=(token)]
    //
    //-----------------------------------------------------
    @Override
    public void sendMail(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
    {
        // Any non-null value ends the MAIL, SESSION, JNDI search, including a value that trims to
        // an empty string, which is then looked up as it stands; a tag whose parameter is null
        // falls through to the next tag.
        String nameOfSession = null;
        
        // Get the name of the mail session (resource) to use. If none is provided, then search for a mail resource.
        // Try MAIL= and if that's not present try SESSION=. If that's not present either, try JNDI=.
        // If that's still not present, use the default name of "mail".
        int index = tags.indexOf("MAIL");
        if (index >= 0)
        {
            if (params[index] != null)
            {
                nameOfSession = ParameterParser.toString(params[index]).trim();
            }
            else 
            {
                nameOfSession = null;
            }
        }
        if (nameOfSession == null)
        {
            index = tags.indexOf("SESSION");
            if (index >= 0)
            {
                if (params[index] != null)
                {
                    nameOfSession = ParameterParser.toString(params[index]).trim();
                }
            }            
        }
        if (nameOfSession == null)
        {
            index = tags.indexOf("JNDI");
            if (index >= 0)
            {
                if (params[index] != null)
                {
                    nameOfSession = ParameterParser.toString(params[index]).trim();
                }
            }            
        }
        if (nameOfSession == null)
        {
            nameOfSession = "mail";
        }
        
        // The bound object is cast to a JavaMail Session, so the name must resolve to a mail
        // session in the environment's naming context.
        Context context = env.getNamingContext(null);
        Session session = null;
        try
        {
            session = (Session)context.lookup(nameOfSession);
        }
        catch (NamingException e)
        {
            // A lookup failure is reported as INVREQ with the same qualifier 1 that startBrowse
            // uses for its setup failures.
            throw new TransactionException(e, TransactionException.INVREQ, 1);
        }
        // Each header step below has its own catch, so a bad address or rejected header leaves
        // that field unset and the message is still queued.
        MimeMessage msg = new MimeMessage(session);
        
			  	index = tags.indexOf("FROM");
        try
        {
	        	if (index >= 0)
	        	{
            	String from = ParameterParser.toString(params[index]).trim();
            	// Non-strict parsing of a comma-separated list, so "a@x, b@y" adds two From
            	// addresses; without FROM, setFrom() takes the session's local address.
            	msg.addFrom(InternetAddress.parse(from, false));
            }
            else
            {
              msg.setFrom();
            }
        }
        catch (AddressException ae)
        {
        }
        catch (MessagingException eme)
        {
        }
        // addRecipients appends rather than replaces, and the same list form as FROM is accepted,
        // so one TO value can name several recipients.
        index = tags.indexOf("TO");
        if (index >= 0)
        {
            try
            {
                String rec = ParameterParser.toString(params[index]).trim();
                msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(rec, false));
            }
            catch (AddressException e) { }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("BCC");
        if (index >= 0)
        {
            try
            {
                String rec = ParameterParser.toString(params[index]).trim();
                msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(rec, false));
            }
            catch (AddressException e) { }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("CC");
        if (index >= 0)
        {
            try
            {
                String rec = ParameterParser.toString(params[index]).trim();
                msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(rec, false));
            }
            catch (AddressException e) { }
            catch (MessagingException eme) { }
        }
        // Without DATE the sent date is the time this call runs, not the time commit actually
        // transmits the message.
        index = tags.indexOf("DATE");
        if (index >= 0)
        {
            try
            {
                java.util.Date date = ParameterParser.toDate(params[index]);
                msg.setSentDate(date);
            }
            catch (MessagingException eme) { }
        }
        else
        {
            try
            {
                java.util.Date date = new java.util.Date();
                msg.setSentDate(date);
            }
            catch (MessagingException eme) { }
        }
        // Header-like values are trimmed here and below, while the body text at TEXT or BODY is
        // used untrimmed so its leading and trailing whitespace survives.
        index = tags.indexOf("SUBJECT");
        if (index >= 0)
        {
            try
            {
                String subject = ParameterParser.toString(params[index]).trim();
                msg.setSubject(subject);
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("CONTENTID");
        if (index >= 0)
        {
            try
            {
                msg.setContentID(ParameterParser.toString(params[index]).trim());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("CONTENTMD5");
        if (index >= 0)
        {
            try
            {
                msg.setContentMD5(ParameterParser.toString(params[index]).trim());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("DESCRIPTION");
        if (index >= 0)
        {
            try
            {
                msg.setDescription(ParameterParser.toString(params[index]).trim());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("DISPOSITION");
        if (index >= 0)
        {
            try
            {
                msg.setDisposition(ParameterParser.toString(params[index]).trim());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("FILENAME");
        if (index >= 0)
        {
            try
            {
                msg.setFileName(ParameterParser.toString(params[index]).trim());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("CONTENTLANGUAGE");
        if (index >= 0)
        {
            try
            {
                // Split on commas with each piece trimmed, so "en, fr" becomes the two tags "en"
                // and "fr".
                String[] languages = parseCommaDelimited(ParameterParser.toString(params[index]));
                msg.setContentLanguage(languages);
            }
            catch (MessagingException eme) { }
        }
        // Each comma-separated piece is added as a full header line, so a line that itself
        // contains a comma is split apart: "X-A: 1, 2" becomes "X-A: 1" and a separate "2"; blank
        // pieces are skipped and a failing line skips only itself.
        index = tags.indexOf("HEADERLINE");
        if (index >= 0)
        {
            String[] headerLines = parseCommaDelimited(ParameterParser.toString(params[index]));
            if (headerLines != null)
            {
                int length = headerLines.length;
                for (int i=0; i < length; i++)
                {
                    String header = headerLines[i];
                    if (header != null)
                    {
                        header = header.trim();
                        if (header.length() > 0)
                        {
                            try
                              {
                                msg.addHeaderLine(header);
                              }
                            catch (MessagingException eme) { }
                        }
                    }
                }
            }
        }
        // Names and values are paired by position; with names "A,B,C" and values "1,2", A and B
        // are added, then reading the third value throws, the catch below ends the loop, and C is
        // dropped while A and B stay. Extra values beyond the names are ignored.
        index = tags.indexOf("HEADERNAME");
        if (index >= 0)
        {
            String[] headerNames = parseCommaDelimited(ParameterParser.toString(params[index]));
            // index is reused for HEADERVALUE, so the HEADERNAME position is no longer available
            // after this line.
            index = tags.indexOf("HEADERVALUE");
            if ((index >= 0) && (headerNames != null))
            {
                String[] headerValues = parseCommaDelimited(ParameterParser.toString(params[index]));
                if (headerValues != null)
                {
                    try
                    {
                        int length = headerNames.length;
                        for (int i=0; i < length; i++)
                        {
                            String header = headerNames[i];
                            String value = headerValues[i];
                            if ((header != null) && (value != null))
                            {
                                header = header.trim();
                                value = value.trim();
                                if ((header.length() > 0) && (value.length() > 0))
                                {
                                    msg.addHeader(header, value);
                                }
                            }
                        }
                    }
                    catch (Throwable e) { }
                }
            }
        }
            
        // TEXT wins over BODY, and DOCTOKEN is only consulted when neither is present.
        index = tags.indexOf("TEXT");
        if (index < 0)
            index = tags.indexOf("BODY");
        if (index >= 0)
        {
            try
            {
                String text = ParameterParser.toString(params[index]);
                msg.setText(text);
            }
            catch (MessagingException eme) { }
        }
        else
        {
            index = tags.indexOf("DOCTOKEN");
            if (index >= 0)
            {
                final String docToken = ParameterParser.toString(params[index]);
                // The document's text is written into a StringWriter and becomes the plain-text
                // body; a failure in these two steps is not caught here, so it leaves this call
                // before the message is queued.
                final UserDocument document = getUserDocument(env, docToken);
                
                final StringWriter stringWriter = new StringWriter();
                document.retrieve(true, null, stringWriter);
 
                try
                {
                    msg.setText(stringWriter.toString());
                }
                catch (MessagingException eme) { }
               }
        }
        
        // Created on first use; nothing is transmitted in sendMail, and the queue keeps call
        // order, which is the order commit sends in.
        if (this.messagesToSend == null)
        {
            this.messagesToSend = new Vector<MimeMessage>();
        }
        this.messagesToSend.addElement(msg);
    }
    
    /**
     * Splits on every comma and trims each piece, keeping empty pieces: "en, fr,,de" gives "en",
     * "fr", "", "de", and a trailing comma adds a final "". Text with no comma comes back as one
     * untrimmed element, and null gives null.
     */
    private String[] parseCommaDelimited(String text)
    {
        if (text == null)
        {
            return null;
        }
        int index = -1;
        index = text.indexOf(',');
        if (index < 0)
        {
            return (new String[]{text});
        }
        else
        {
            Vector<String> elements = new Vector<String>();
            while (index >= 0)
            {
                String sub = text.substring(0, index);
                elements.addElement(sub.trim());
                try
                {
                    text = text.substring(index+1);
                    index = text.indexOf(',');
                }
                catch (Throwable t)
                {
                    break;
                }
            }
            // The part after the last comma.
            elements.addElement(text.trim());
            String[] result = new String[elements.size()];
            elements.copyInto(result);
            return result;
        }
    }

    /**
     * Protected so a subclass can supply documents another way; the service document obtained from
     * the environment is expected to be a Document.
     */
    protected UserDocument getUserDocument(final com.welbenex.etp.transaction.api.TransactionEnvironment env, final String docToken)
    {
        return ((Document)env.obtainServiceDocument(null)).getUserDocument(docToken);
    }

    //-----------------------------------------------------
    //
    // START-BROWSE command
    //
    // [Mail=(name-of-session)]     default: mail
    // [Session=(name-of-session)]
    // [JNDI=(name-of-session)]
    // [Host=(string)]
    // [Port=(int)]
    // [User=(string)|UserName=(string)]
    // [Password=(string)]
    // [Folder=(name)]
    // [Exists=(boolean-out)]
    // [IsSubscribed=(boolean-out)]
    // [HasNewMessages=(boolean-out)]
    // [Name=(string-out)]
    // [FullName=(string-out)]
    // [MessageCount=(int-out)]
    // [NewMessageCount=(int-out)]
    // [UnreadMessageCount=(int-out)]
    //
    //-----------------------------------------------------
    @Override
    public void startBrowse(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
    {
        // Resolves the session name exactly as sendMail does.
        String nameOfSession = null;
        
        // Get the name of the mail session (resource) to use. If none is provided, then search for a mail resource.
        // Try MAIL= and if that's not present try SESSION=. If that's not present either, try JNDI=.
        // If that's still not present, use the default name of "mail".
        int index = tags.indexOf("MAIL");
        if (index >= 0)
        {
            if (params[index] != null)
            {
                nameOfSession = ParameterParser.toString(params[index]).trim();
            }
            else 
            {
                nameOfSession = null;
            }
        }
        if (nameOfSession == null)
        {
            index = tags.indexOf("SESSION");
            if (index >= 0)
            {
                if (params[index] != null)
                {
                    nameOfSession = ParameterParser.toString(params[index]).trim();
                }
            }            
        }
        if (nameOfSession == null)
        {
            index = tags.indexOf("JNDI");
            if (index >= 0)
            {
                if (params[index] != null)
                {
                    nameOfSession = ParameterParser.toString(params[index]).trim();
                }
            }            
        }
        if (nameOfSession == null)
        {
            nameOfSession = "mail";
        }
        
        Context context = env.getNamingContext(null);
        Session session = null;
        try
        {
            session = (Session)context.lookup(nameOfSession);
        }
        catch (NamingException e)
        {
            throw new TransactionException(e, TransactionException.INVREQ, 1);
        }
        
        Store store;
        try
        {
            // The store protocol comes from the session's own configuration, since no protocol is
            // named here.
            store = session.getStore();
        }
        catch (NoSuchProviderException e)
        {
            throw new TransactionException(e, TransactionException.INVREQ, 1);
        }
        
        String mailhost = null;
        int port = -1;
        String username = null;
        String password = null;
        
        index = tags.indexOf("HOST");
        if (index >= 0)
            mailhost = ParameterParser.toString(params[index]).trim();
        index = tags.indexOf("PORT");
        if (index >= 0)
            port = ParameterParser.toInt(params[index]);
        index = tags.indexOf("USER");
        if (index < 0)
            index = tags.indexOf("USERNAME");
        if (index >= 0)
            username = ParameterParser.toString(params[index]).trim();
        index = tags.indexOf("PASSWORD");
        if (index >= 0)
            password = ParameterParser.toString(params[index]).trim();
        
        // With none of HOST, USER and PASSWORD given, the session's configured values are used;
        // otherwise any missing piece goes in as null, and PORT picks the four-argument form, so
        // HOST=h, PORT=993 connects with connect(h, 993, null, null).
        try
        {
            if (mailhost == null && username == null && password == null )
                store.connect();
            else if (port >= 0)
                store.connect(mailhost, port, username, password);
            else
                store.connect(mailhost, username, password);
        }
        catch (MessagingException eme)
        {
            throw new TransactionException(eme, TransactionException.INVREQ, 1);
        }
        
        Folder folder = null;
        String folderName = null;
        index = tags.indexOf("FOLDER");
        if (index >= 0)
        {
            if (params[index] != null)
                folderName = ParameterParser.toString(params[index]).trim();
        }
        // The named FOLDER, or DEFAULT_FOLDER when FOLDER is absent, is opened read-only.
        if (folder == null)
        {
            try
            {
                // A FOLDER tag whose parameter is null also falls back to DEFAULT_FOLDER here and
                // in the table key below.
                folder = store.getFolder((folderName != null) ? folderName : DEFAULT_FOLDER);
                // Read-only, so nothing receiveMail does changes message flags through this
                // folder.
                folder.open(Folder.READ_ONLY);
            }
            catch (MessagingException eme)
            {
                // When opening fails, the exception leaves before the table entry is written, so
                // later calls for this name find nothing.
                throw new TransactionException(eme, TransactionException.INVREQ, 1);
            }
        }
       
        // Save this folder for later use.
        this.folders.put((folderName != null) ? folderName : DEFAULT_FOLDER, new MailFolder(store, folder));
        
        // Each requested output parameter must be an IDatatype; a query that throws
        // MessagingException leaves its output unchanged and the remaining outputs are still
        // filled.
        index = tags.indexOf("EXISTS");
        if (index >= 0)
        {
            try
            {
                ((IDatatype)params[index]).fromBoolean(folder.exists());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("ISSUBSCRIBED");
        if (index >= 0)
        {
            ((IDatatype)params[index]).fromBoolean(folder.isSubscribed());
        }
        index = tags.indexOf("HASNEWMESSAGES");
        if (index >= 0)
        {
            try
            {
                ((IDatatype)params[index]).fromBoolean(folder.hasNewMessages());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("NAME");
        if (index >= 0)
        {
            ((IDatatype)params[index]).fromText(folder.getName());               
        }
        index = tags.indexOf("FULLNAME");
        if (index >= 0)
        {
            ((IDatatype)params[index]).fromText(folder.getFullName());
        }
        // Counts come from the open folder: new means messages marked recent, and unread means
        // messages without the seen flag.
        index = tags.indexOf("MESSAGECOUNT");
        if (index >= 0)
        {
            try
            {
                ((IDatatype)params[index]).fromInt(folder.getMessageCount());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("NEWMESSAGECOUNT");
        if (index >= 0)
        {
            try
            {
                ((IDatatype)params[index]).fromInt(folder.getNewMessageCount());
            }
            catch (MessagingException eme) { }
        }
        index = tags.indexOf("UNREADMESSAGECOUNT");
        if (index >= 0)
        {
            try
            {
                ((IDatatype)params[index]).fromInt(folder.getUnreadMessageCount());
            }
            catch (MessagingException eme) { }
        }
    }
    
    //-----------------------------------------------------
    //
    // END-BROWSE command
    //
    // [Folder=INBOX|Folder=(name)]
    // [Expunge=yes|Expunge=(boolean)]
    //
    //-----------------------------------------------------
    @Override
    public void endBrowse(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
    {
        // FOLDER is trimmed here as in startBrowse, so " INBOX " ends the browse recorded under
        // "INBOX".
        String folderName = DEFAULT_FOLDER;
        
        int index = tags.indexOf("FOLDER");
        if (index >= 0)
        {
            if (params[index] != null)
            {
                folderName = ParameterParser.toString(params[index]).trim();
            }
        }
        
        // An unknown name skips closing entirely and the remove below is then a no-op.
        MailFolder mailFolder = this.folders.get(folderName);
        if (mailFolder != null)
        {
            Store store = mailFolder.store;
            Folder folder = mailFolder.folder;
            
            // Expunging is the default, so messages flagged deleted are removed on close unless
            // EXPUNGE is false.
            boolean expunge = true;
            index = tags.indexOf("EXPUNGE");
            if (index >= 0)
            {
                expunge = ParameterParser.toBoolean(params[index]);
            }

            // The folder is closed before its store, each in its own try, so a folder that fails
            // to close still lets the store close.
            try
            {
                if (folder != null)
                {
                    folder.close(expunge);
                }
            }
            catch (MessagingException eme) { }
            
            try
            {
                if (store != null)
                {
                    store.close();
                }
            }
            catch (MessagingException eme) { }
        }
        // After removal, receiveMail for this name does nothing until startBrowse records the
        // folder again.
        this.folders.remove(folderName);
    }
    
   
    //-----------------------------------------------------
    //
    // RECEIVE-MAIL command
    //
    // [Folder=INBOX|Folder=(name)]
    // [NUMBER=(n)|START=(m),END=(n)|ALL]  // Use one
    // [FIRST|LAST|NEXT|PREVIOUS|SAME|ELEMENT=(n)]           // One or none.
    // [MessageNumber=(n)]
    // [ReceivedDate=(token)]
    // [SentDate=(token)]
    // [To=(token)]
    // [From=(token)]
    // [ReplyTo=(token)]
    // [CC=(token)]
    // [BCC=(token)]
    // [Subject=(token)]
    // [Text=(token)]
    // [Body=(token)]
    //
    //
    //-----------------------------------------------------
    @Override
    public void receiveMail(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
    {
        String folderName = DEFAULT_FOLDER;
        
        int index = tags.indexOf("FOLDER");
        if (index >= 0)
        {
            if (params[index] != null)
                folderName = ParameterParser.toString(params[index]).toString();
        }
        
        // A folder name with no recorded browse makes the call return without writing any output.
        MailFolder mailFolder = this.folders.get(folderName);
        if (mailFolder != null)
        {
            Folder folder = mailFolder.folder;
            Message current = null;
            
            // NUMBER takes precedence over START; START without END is handled like NUMBER and
            // fetches a single message.
            index = tags.indexOf("NUMBER");
            if (index < 0)
                index = tags.indexOf("START");
            int index2 = tags.indexOf("END");
            
            // ALL replaces the loaded array and resets the cursor; without NUMBER or START,
            // control still reaches the cursor branch, so ALL with NEXT selects the second
            // message, and ALL on an empty folder ends in INVREQ there.
            if (tags.contains("ALL"))
            {
                try
                {
                    mailFolder.messages = folder.getMessages();
                    if ((mailFolder.messages != null) && (mailFolder.messages.length > 0))
                    {
                        current = mailFolder.messages[0];
                    }
                    mailFolder.messageIndex = 0;
                }
                catch (MessagingException eme) { }
            }
            if ((index >= 0) && (index2 >= 0))
            {
                // START and END are inclusive 1-based message numbers; START=3, END=5 loads
                // messages 3, 4 and 5 with the cursor at 3, and a later NEXT gives 4.
                int number1 = ParameterParser.toInt(params[index]);
                int number2 = ParameterParser.toInt(params[index2]);
                
                try
                {
                    mailFolder.messages = folder.getMessages(number1, number2);
                    if ((mailFolder.messages != null) && (mailFolder.messages.length > 0))
                    {
                        current = mailFolder.messages[0];
                    }
                    mailFolder.messageIndex = 0;
                }
                catch (MessagingException eme) { }
            }
            else if (index >= 0)
            {
                // A single fetch by 1-based message number that leaves the loaded array and the
                // cursor untouched, so a later NEXT continues from the earlier position.
                int number = ParameterParser.toInt(params[index]);
                try
                {
                    current = folder.getMessage(number);
                }
                catch (MessagingException eme) { }
            }
            else
            {
                // The cursor is a zero-based index into the loaded array, unlike NUMBER; ELEMENT=0
                // is the first loaded message.
                if (tags.contains("NEXT"))
                {
                    // From a fresh entry at -1, NEXT gives 0, the first message; moving out of
                    // range still stores the new value, so after PREVIOUS at 0 fails, a following
                    // NEXT returns to 0.
                    mailFolder.messageIndex ++;
                }
                else if (tags.contains("PREVIOUS"))
                {
                    mailFolder.messageIndex --;
                }
                else if (tags.contains("FIRST"))
                {
                    mailFolder.messageIndex = 0;
                }
                else if (tags.contains("LAST"))
                {
                    // Without an array loaded by an earlier ALL or START/END call, the lazy load
                    // below moves to the last message.
                    mailFolder.messageIndex = (mailFolder.messages != null) ? mailFolder.messages.length - 1 : -1;
                }
                else if (tags.contains("SAME"))
                {
                    // Use the current message.
                }
                else 
                {
                    index = tags.indexOf("ELEMENT");
                    if (index >= 0)
                    {
                        mailFolder.messageIndex = ParameterParser.toInt(params[index]);
                    }
                }
                
                // If no messages are loaded yet, load them all.
                if (mailFolder.messages == null)
                {
                    try
                    {
                        // The whole folder is loaded only once, then reused; messages arriving
                        // later are not seen until ALL or START and END reload the array.
                        mailFolder.messages = folder.getMessages();
                        if (tags.contains("LAST"))
                            mailFolder.messageIndex = mailFolder.messages.length - 1;
                        else if (mailFolder.messageIndex < 0)
                            mailFolder.messageIndex = 0;
                    }
                    catch (MessagingException eme) { }
                }

                // Each failure here raises INVREQ with no cause, for example a cursor moved by
                // NEXT to 3 on a three-message array.
                if (mailFolder.messages == null)
                    throw new TransactionException(TransactionException.INVREQ);
                if (mailFolder.messageIndex < 0)
                    throw new TransactionException(TransactionException.INVREQ);
                if (mailFolder.messageIndex >= mailFolder.messages.length)
                    throw new TransactionException(TransactionException.INVREQ);
                current = mailFolder.messages[mailFolder.messageIndex];
            }
            
            // When the message is not a MimeMessage, currentMime stays null, header outputs are
            // still written, and the body output becomes a single space.
            MimeMessage currentMime = null;
            try
            {
                currentMime = (MimeMessage)current;
            }
            catch (ClassCastException cce) { }
            // current is null when a NUMBER fetch or START and END load failed or returned
            // nothing, and then no output is written.
            if (current != null)
            {
                Address[] to = null;
                Address[] cc = null;
                Address[] bcc = null;
                Address[] from = null;
                Address[] replyTo = null;
                int messageNumber = 0;
                Date receivedDate = null;
                Date sentDate = null;
                String subject = null;
                Object content = null;
    
                // One try covers all outputs in the order shown, so the first MessagingException
                // stops the remaining ones while those already written stay.
                try
                {
                    index = tags.indexOf("TO");
                    if (index >= 0)
                    {
                        to = current.getRecipients(Message.RecipientType.TO);
                        ((IDatatype)params[index]).fromText(toCommaString(to));
                    }
                    index = tags.indexOf("CC");
                    if (index >= 0)
                    {
                        cc = current.getRecipients(Message.RecipientType.CC);
                        ((IDatatype)params[index]).fromText(toCommaString(cc));
                    }
                    index = tags.indexOf("BCC");
                    if (index >= 0)
                    {
                        bcc = current.getRecipients(Message.RecipientType.BCC);
                        ((IDatatype)params[index]).fromText(toCommaString(bcc));
                    }
                    index = tags.indexOf("FROM");
                    if (index >= 0)
                    {
                        from = current.getFrom();
                        ((IDatatype)params[index]).fromText(toCommaString(from));
                    }
                    index = tags.indexOf("REPLYTO");
                    if (index >= 0)
                    {
                        replyTo = current.getReplyTo();
                        ((IDatatype)params[index]).fromText(toCommaString(replyTo));
                    }
                    
                    index = tags.indexOf("MESSAGENUMBER");
                    if (index >= 0)
                    {
                        messageNumber = current.getMessageNumber();
                        ((IDatatype)params[index]).fromInt(messageNumber);
                    }
                    
                    index = tags.indexOf("RECEIVEDDATE");
                    if (index >= 0)
                    {
                        // String.valueOf gives the Date's default text form, or the text "null"
                        // when the server has no date.
                        receivedDate = current.getReceivedDate();
                        ((IDatatype)params[index]).fromText(String.valueOf(receivedDate));
                    }
                    index = tags.indexOf("SENTDATE");
                    if (index >= 0)
                    {
                        sentDate = current.getSentDate();
                        ((IDatatype)params[index]).fromText(String.valueOf(sentDate));
                    }
                    index = tags.indexOf("SUBJECT");
                    if (index >= 0)
                    {
                        subject = current.getSubject();
                        ((IDatatype)params[index]).fromText(subject);
                    }

                    // Content is read whenever the message is MIME, even if neither TEXT nor BODY
                    // was requested.
                    content = null;
                    if (currentMime != null)
                        content = textOf(currentMime.getContent());

                    index = tags.indexOf("TEXT");
                    if (index < 0)
                        index = tags.indexOf("BODY");
                    if (index >= 0)
                    {
                        // Null content from a non-MIME message or a multipart without a text part
                        // becomes " "; content that is not a String is written through its
                        // toString.
                        if (content == null)
                            content = " ";
                        ((IDatatype)params[index]).fromText(String.valueOf(content));
                    }
                }
                catch (MessagingException eme) { }
                catch (IOException ioe) { }
            }
        }
    }

    /**
     * Returns the first text part of multipart content, or the content itself otherwise.
     */
    private Object textOf(Object content) throws MessagingException, IOException
    {
        // Searches depth-first through nested multiparts and returns the first part whose content
        // is a String, or null if there is none; for plain text followed by HTML, the plain text
        // is returned because it comes first.
        if (content instanceof Multipart)
        {
            Multipart multipart = (Multipart)content;
            for (int i=0; i < multipart.getCount(); i++)
            {
                Object part = textOf(multipart.getBodyPart(i).getContent());
                if (part instanceof String)
                    return part;
            }
            return null;
        }
        return content;
    }

    /**
     * Joins with a bare comma, so two addresses give "a@x,b@y"; null gives null and an empty array
     * gives "".
     */
    private String toCommaString(Object[] array)
    {
        if (array == null)
            return null;
        StringBuffer result = new StringBuffer();
        int length = array.length;
        for (int i=0; i < length; i++)
        {
            if (i != 0)
                result.append(',');
            result.append(String.valueOf(array[i]));
        }
        return result.toString();
    }
    
    
    //-----------------------------------------------------
    //
    // Transaction control
    //
    //-----------------------------------------------------
    @Override
    public void commit() throws TransactionException
    {
        // Messages go out one by one in queue order, each through its own session.
        if (this.messagesToSend != null)
        {
            int size = this.messagesToSend.size();
            for (int i=0; i < size; i++)
            {
                Message msg = this.messagesToSend.elementAt(i);
                try
                {
                    Transport.send(msg);
                }
                catch (MessagingException e)
                {
                    // On failure, discard all remaining messages.
                    this.messagesToSend = null;
                    // Messages sent before the failing one stay sent; the rest are dropped with
                    // the queue and the failure is reported as INVREQ with qualifier 2.
                    throw new TransactionException(e, TransactionException.INVREQ, 2);
                }
            }
        }
        // Cleared after success so a second commit sends nothing again; open browse folders are
        // left as they are.
        this.messagesToSend = null;
    }

    @Override
    public void rollback() throws TransactionException
    {
        // Only the unsent queue is dropped; since sendMail never transmits, nothing reaches a
        // server, and folders remain open.
        this.messagesToSend = null;
    }

    @Override
    public void end() throws TransactionException
    {
        super.end();
        // Runs after the base step; both end and abend release every folder still recorded.
        this.closeFolders();
    }

    @Override
    public void abend() throws TransactionException
    {
        super.abend();
        this.closeFolders();
    }
    
    //-----------------------------------------------------
    //
    // Internal classes
    //
    //-----------------------------------------------------
    class MailFolder
    {
        /**
         * Kept alongside the folder so endBrowse and closeFolders can close the connection that
         * startBrowse opened.
         */
        public Store store;
        public Folder folder;
        /**
         * Null until receiveMail first loads messages; ALL or START and END replace it.
         */
        public Message[] messages;
        /**
         * -1 means no message has been read yet, so the first NEXT lands on element 0.
         */
        public int messageIndex = -1;

        public MailFolder(Store store, Folder folder)
        {
            this.store = store;
            this.folder = folder;
        }
    }
}
