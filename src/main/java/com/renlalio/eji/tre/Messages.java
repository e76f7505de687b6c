/*
 * Resolves numeric message IDs to formatted text, loading message definitions lazily from XML
 * files whose names give an inclusive ID range. A single shared instance reads its defaults from
 * properties. getMessageText looks an ID up in an in-memory map. On a miss, loadMessageGroup picks
 * an XML file from a classpath index or a directory listing and parses it with XMLCallback, which
 * fills both the message map and the per-group range map. createMessage then replaces
 * angle-bracketed placeholders with the caller's parameters, and purgeMessageGroup drops a group's
 * whole range so it reloads on next use.
 */
package com.renlalio.eji.tre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Messages
{
   /**
    * Key handed to EjiProperties to locate the properties that seed the constructor's settings.
    */
   private final String    EJIENVFILE = "EJIENVFILE";
   /**
    * Optional tracer; every trace call is guarded, so leaving it null silences tracing.
    */
   protected TreTrace      treTrace = null;
   private String          msgDir = null;
   private static Messages instance = null;
   private boolean         useOldXerces = false;
   /**
    * When non-null, message files are found through this classpath index instead of msgDir.
    */
   private String          msgIndexFile = null;
   /**
    * Maps a group's ModuleName to its ID range, filled when an EndMessageId element is parsed.
    */
   private Map             msgGroupDetails  = Collections.synchronizedMap(new TreeMap());
   /**
    * Maps Integer message IDs to their parsed MessageRecord.
    */
   private Map             messages         = Collections.synchronizedMap(new TreeMap());
   /**
    * Classpath paths read from the index file, kept after the first successful read.
    */
   private ArrayList       msgFiles         = new ArrayList();

   /**
    * Lazily creates the shared instance; the class lock keeps concurrent first calls from building
    * two.
    */
   public static synchronized Messages getInstance()
   {
      if( instance == null )
      {
	 instance = new Messages();
      }
      return instance;
   }

   public synchronized void	purgeMessageGroup( String group )
   {
      if( treTrace != null )
	 treTrace.printOperation( "purgeMessageGroup" );
      MessageGroupDetails gd = (MessageGroupDetails)msgGroupDetails.get( group );
      if( gd == null )
	 return;

      if( treTrace != null )
	 treTrace.printName( "Purging messages from " + new Integer( gd.startId ) +
	    " ID to " + new Integer( gd.endId ) + ".");
      // The range is inclusive at both ends, e.g. startId 100 and endId 102 removes IDs 100, 101
      // and 102, so the next lookup of any of them parses the file again.
      for( int i=gd.startId ; i<= gd.endId ; i++ )
	 messages.remove( new Integer( i ) );
      msgGroupDetails.remove( group );
      if( treTrace != null )
	 treTrace.printOperationEnd();
   }

   public synchronized String getMessageText(int messageId, Object[] parameters )
   {
      if( treTrace != null )
	 treTrace.printOperation("getMessageText");

      MessageRecord record = (MessageRecord)messages.get( new Integer( messageId ) );
      if( record == null )
      {
	 // Loading fails quietly, so the second lookup below decides whether the ID exists.
	 this.loadMessageGroup( messageId );
      }
      record = (MessageRecord)messages.get( new Integer( messageId ) );
      if( record == null )
      {
	 return( "<E00000> The message for Message ID " +
	    new Integer( messageId ).toString()  + " does not exist." );
      }

      // A null result means the counts of placeholders and parameters differ.
      String lcMsg = this.createMessage( record.message, parameters );
      if( lcMsg == null )
	 return( "<E00000> Invalid number of parameters passed for message id " +
	    new Integer( messageId ).toString() );

      if( treTrace != null )
	 treTrace.printOperationEnd();

      return( record.messageCode + " " + lcMsg );
   }

   public synchronized void setTreTrace( TreTrace treTrace )
   {
      this.treTrace = treTrace;
   }

   public synchronized void setMessageDirectory( String msgDir )
   {
      this.msgDir = msgDir ;
   }

   public synchronized void	useOldXerces()
   {
      useOldXerces = true;
   }

   public synchronized void	setMessageIndexFile( String fileName )
   {
      msgIndexFile = fileName;
   }

   private void	 debugPrintMessageHash()
   {
      for( Iterator it = messages.values().iterator() ;
	   it.hasNext(); )
      {
	 MessageRecord msg = (MessageRecord)it.next();
	 treTrace.printName( "MessageCode -> " + msg.messageCode + "  Message -> " +
			     msg.message );
      }
   }

   /**
    * Private so instances come only from getInstance; settings read here can still be overridden
    * through the setters.
    */
   private Messages()
   {
      try
      {
	 Properties ep;
	 ep = EjiProperties.getEjiProperties( EJIENVFILE );
	 if( ep != null )
	 {
	    String xerces;
	    xerces = ep.getProperty( EjiProperties.PROPERTY_OLD_XERCES );
	    msgDir = ep.getProperty( EjiProperties.PROPERTY_MESSAGE_FILES );
	    msgIndexFile = ep.getProperty( EjiProperties.PROPERTY_MSG_INDEX_FILE );
	    // Only the exact lowercase string true enables the older parser.
	    if( xerces != null && xerces.equals( "true" ) )
	       useOldXerces = true;
	 }
      }
        catch ( TreChainedException e )
	{
	   if( treTrace != null )
	      treTrace.printName( "Exception loading properties file: " + e );
	}
   }

   /**
    * Treats the name as start-end followed by an extension and tests whether messageId lies in
    * that inclusive range, e.g. 1000-1999.xml matches 1500 but not 2000. Names without a dash or
    * dot, or with non-numeric parts, throw inside the try and are rejected.
    */
   private boolean	isXmlFile( String fileName, int messageId )
   {
      int i = fileName.indexOf( '-' );
      int j = fileName.indexOf( '.' );
      int x, y;
      try
      {
	 x = Integer.parseInt( fileName.substring( 0, i ) );
	 y = Integer.parseInt( fileName.substring( i+1, j ) );
      }
	 catch( Exception e ) 
	 {
	    if( treTrace != null )
	       treTrace.printName( "Exception when examining XML file " + fileName + ": " + e );
	    return false;
	 }

	 if( x <= messageId && messageId <= y )
	    return true;
	 return false;
   }

   private InputSource	fileSystemInputSource( int messageId )
   {
      if( treTrace != null )
	 treTrace.printOperation( "fileSystemInputSource" );
      if (msgDir == null)
	 return null;
      if( treTrace != null )
	 treTrace.printName( "XML message files directory -> " + msgDir );
      File nls_dir = new File(msgDir);
      if (!nls_dir.exists() || !nls_dir.canRead() )
	 return null;
      // File.list gives no ordering guarantee, so if ranges overlap, which file wins is not fixed.
      String files[] = nls_dir.list( new XmlFiles() );
      if ((files == null) || (files.length == 0))
      {
	 if( treTrace != null )
   	    treTrace.printName( "No XML files found in directory" );
	 return null;
      }

      int i;
      boolean found;
      i = 0;
      found = false;
      String fileName = null;
      while( !found && i < files.length )
      {
	 fileName = files[i];
	 if( isXmlFile( fileName, messageId ) )
	    found = true;
	 else
	    i++;
      }
      if( !found )
      {
	 return null;
      }

      if( treTrace != null )
   	    treTrace.printName( "Loading XML file -> " + fileName );
      fileName = msgDir + File.separator + fileName;
      // Paths without a drive letter are turned into file URLs
      if( ! ((Character.isLetter( msgDir.charAt(0) )) && ( msgDir.charAt(1) == ':' )) )
	 fileName = new File( fileName ).toURI().toString();

      if( treTrace != null )
	 treTrace.printOperationEnd();
      return( new InputSource( fileName ) );

   }

   private InputSource	resourceInputSource( int messageId )
   {
      String fileName = null;
      InputStream inputStream;
      BufferedReader fileListReader = null;

      if( treTrace != null )
	 treTrace.printOperation( "resourceInputSource" );
      // The index is read only while the cache is empty, so an index with no lines is read again
      // on each call.
      if( msgFiles.isEmpty() )
      {
	 try
	 {
	    inputStream = Messages.class.getClassLoader().getResourceAsStream( msgIndexFile );
	    if( inputStream == null )
	    {
	       if( treTrace != null )
		  treTrace.printName( "Unable to load msgIndexFile " + msgIndexFile );
	       return null;
	    }
	    fileListReader = new BufferedReader( new InputStreamReader( inputStream ) );
	    fileName = null;
	    // Each line is taken as a classpath resource path to one message file.
	    while ((fileName = fileListReader.readLine()) != null )
	    {
	       msgFiles.add( fileName );
	       fileName = null;
	    }
	 }
	 catch( Throwable t )
	 {
	    if( treTrace != null )
	       treTrace.printName( "Execption loading msgIndexFile: " + t );
	    return null;
	 }
	 finally
	 {
	    if( fileListReader != null )
	       try { fileListReader.close(); } catch( IOException e ) {}
	 }
      }

      boolean found = false;
      ListIterator li = msgFiles.listIterator();
      while( !found && li.hasNext() )
      {
	 fileName = (String)li.next();
	 // Only the base name is matched, so index entries may sit in subdirectories.
	 if( isXmlFile( new File( fileName ).getName(), messageId ) )
	    found = true;
      }
      
      if( !found )
      {
	 if( treTrace != null )
	    treTrace.printName( "XML file not found in class path." );
	 return null;
      }

      inputStream = Messages.class.getClassLoader().getResourceAsStream( fileName );
      if( inputStream == null )
      {
	 if( treTrace != null )
	    treTrace.printName( "xmlFile is null. Unable to load XML file " + fileName );
	 return null;
      }
      if( treTrace != null )
	 treTrace.printOperationEnd();
      return( new InputSource( inputStream ) );
   }

   private void loadMessageGroup(int messageId)
   {
      XMLReader xmlParser = null;

      if( treTrace != null )
      {
	 treTrace.printOperation( "loadMessageGroup" );
      }

      InputSource inputSource;
      // A configured index file takes precedence over the directory.
      if( msgIndexFile != null )
	inputSource = resourceInputSource( messageId );
      else
	inputSource = fileSystemInputSource( messageId );
      
      try
      {
	 // The older parser is loaded by class name, so it is only needed on the classpath when this
	 // flag is set.
	 if( useOldXerces )
	 {
	    xmlParser =
	       (XMLReader)Class.forName( "org.apache.xerces.parsers.SAXParser" ).newInstance();

	    xmlParser.setFeature( "http://xml.org/sax/features/validation", false );
	 }
	 else
	 {
	    SAXParserFactory saxpf = SAXParserFactory.newInstance();
	    saxpf.setValidating( false );
	    SAXParser sp;
	    sp = saxpf.newSAXParser();
	    xmlParser = sp.getXMLReader();
	 }
	 // Do not resolve external entities
	 xmlParser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
	 xmlParser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	 // The handler writes straight into this instance's maps while parsing.
	 xmlParser.setContentHandler( new XMLCallback( this ) );
	 // As a DefaultHandler, this ignores warnings and recoverable errors and rethrows fatal ones,
	 // ending the parse.
	 xmlParser.setErrorHandler
	    ( new XMLCallback( this ) );

	 xmlParser.parse( inputSource );
      }
      catch( Throwable t )
      {
	 // Any failure is traced and swallowed, keeping whatever entries were added before it, so the
	 // caller falls back to its missing-ID text.
	 if( treTrace != null )
	    treTrace.printName( "Exeception parsing XML File: " + t );
	 return;
      }
      if( treTrace != null )
	 treTrace.printOperationEnd();
   }

   /**
    * Each '<' marks a placeholder start and the next '>' closes it; placeholders are filled in
    * order, e.g. Copy <src> to <dst> with {a, b} gives Copy a to b.
    */
   private String  createMessage( StringBuffer message, Object[] parameters )
   {
      StringBuffer lcMsg = new StringBuffer( message.toString() );
      int startPos = -1;

      if( treTrace != null )
	 treTrace.printOperation("createMessage");

      ArrayList positions = new ArrayList();
      for( int i=0 ; i<lcMsg.length() ; i++ )
      {
	 char ch = lcMsg.charAt( i );
	 if( ch == '<' )
	 {
	    startPos = i;
	 }
	 else if( ch == '>' )
	 {
	    TagPosition tp = new TagPosition();
	    // A '>' before any '<' is treated as malformed.
	    if( startPos == -1)
	       return null;
	    tp.startPos = startPos;
	    tp.endPos = i;
	    positions.add( tp );
	 }
      }
      // A null array counts as zero parameters, so a message without placeholders still formats.
      if( parameters == null )
	 parameters = new Object[0];
      if( positions.size() != parameters.length )
	 return( null );
      // Replacing from the last placeholder backwards keeps the recorded offsets of earlier ones
      // valid, since each replacement may change the length.
      for( int i=positions.size()-1 ; i>= 0 ; i-- )
      {
         TagPosition tp = (TagPosition)positions.get( i );
         lcMsg.replace( tp.startPos, tp.endPos+1, parameters[i].toString() );
      }

      if( treTrace != null )
         treTrace.printOperationEnd();
      return lcMsg.toString();
   }
   /**
    * SAX handler that remembers the last started element and acts on it at the next end tag,
    * building one MessageGroupDetails per document and one MessageRecord per MessageRecord
    * element.
    */
   static class XMLCallback extends DefaultHandler
   {

      XMLCallback( Messages messages )
      {
	 owner = messages;
	 currentElement = "";
	 elementData = null;
	 messageId = null;
	 msgrec = null;
	 mgd = null;
      }

      public void startDocument() throws SAXException
      {
	 mgd = new MessageGroupDetails();
      }

      public void startElement( String namespaceURI, String sName, // simple name
				       String qName, // qualified name
				       Attributes attrs) throws SAXException
      {
	 // Parsers that are not namespace-aware may leave the local name empty, so the qualified name
	 // is used instead.
	 if( sName == null || "".equals( sName ) )
	    currentElement	 = qName; 
	 else 
	    currentElement	 = sName; 
	 elementData = null;
	 if( currentElement.equals( "MessageRecord" ) )
	 {
	    msgrec = new MessageRecord();
	 }
      }

      public void characters(char buf[], int offset, int len) throws SAXException
      {
	 // Text may arrive in several chunks, which are joined until the element ends.
	 if( elementData == null )
	    elementData = new StringBuffer(new String( buf, offset, len ) );
		else
	    elementData.append( buf, offset, len );
      }

      public void endElement( String uri, String localName, String qName)
	 throws SAXException
      {
	 // Dispatch uses currentElement, the most recently started element, rather than the tag being
	 // closed.
	 if( currentElement.equals( "ModuleName" ) )
	 {
	    mgd.groupName = elementData.toString();
	 }
	 else if( currentElement.equals( "StartMessageId" ) )
	 {
	    mgd.startId = Integer.parseInt( elementData.toString() );
	 }
	 else if( currentElement.equals( "EndMessageId" ) )
	 {
	    // The group is stored when its end ID is read, so ModuleName and StartMessageId must
	    // appear before EndMessageId.
	    mgd.endId = Integer.parseInt( elementData.toString() );
	    owner.msgGroupDetails.put( mgd.groupName, mgd );
	    // Clearing currentElement stops the enclosing end tag from running this branch again.
	    currentElement = "";
	 }
	 else if( currentElement.equals( "MessageId" )  )
	 {
	    messageId = new Integer( elementData.toString() );
	    elementData = null;
	 }
	 else if( currentElement.equals( "MessageCode" ) )
	 {
	    msgrec.messageCode = new String( elementData.toString() );
	    elementData = null;
	 }
	 else if( currentElement.equals( "Message" ) )
	 {
	    msgrec.message = new StringBuffer(elementData.toString());
	    // Reset so the following MessageRecord end tag reaches the branch below.
	    currentElement	 = "";
	    elementData = null;
	 }
	 else if( ( qName.equals( "MessageRecord" ) ||
		    localName.equals( "MessageRecord" ) ) )
	 {
	    // The record is keyed by the MessageId read earlier, so MessageId must come before the
	    // record's end.
	    owner.messages.put( messageId, msgrec );
	    messageId = null;
	    msgrec = null;
	 }
	 elementData = null;
      }

      public void endDocument() throws SAXException
      {
	 currentElement = null;
	 elementData = null;
	 messageId = null;
	 msgrec = null;
	 mgd = null;
      }

      private String currentElement;
      private StringBuffer elementData;
      private Integer messageId;
      private MessageRecord msgrec;
      private MessageGroupDetails mgd;
      private final Messages owner;
   }

   /**
    * Selects the XML message files of a MessageFiles directory.
    */
   static class XmlFiles implements FilenameFilter
   {
      public boolean accept( File dir, String name )
      {
	 // The match is case-sensitive, so names ending in .XML are skipped.
	 return name.endsWith( ".xml" );
      }
   }
}
