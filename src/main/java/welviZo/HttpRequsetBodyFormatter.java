package welviZo;

import com.AMF0.AMFDeserializer;
import com.AMF3.AMF3Deserializer;
import com.cavisson.netstorm.gui.java.client.common.ScriptLog;
import com.cavisson.nsobject.NSJavaObjectUtility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamConstants;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Turns a recorded HTTP request body into script text built from BODY_BEGIN/BODY_END,
 * MULTIPART_BODY_BEGIN/MULTIPART_BODY_END and ITEMDATA blocks. Large or binary bodies are written
 * under scriptPath/http_request_body and referenced by a $CAVINCLUDE$ or $CAVINCLUDE_NOPARAM$
 * string.
 */
public class HttpRequsetBodyFormatter {

  private static final String className = "HttpRequestBodyFormatter";

  private int indent = 4;
  private ScriptLog scriptLog;
  private String scriptPath;
  private String scriptType;
  private String flow;  //flow name
  /**
   * Character-count threshold. Bodies at or above it are written to a file instead of inline.
   */
  private double boundaryForBody;
  /**
   * Used as a regular expression by split.
   */
  private String strToSplitItemData = "&"; //By default it will be set to "&"
  private boolean nameValuePairFlag = false;
  /**
   * A body starting with any of these characters is emitted as-is instead of as name/value pairs.
   */
  private String nameValueEscapeChars = "`~@#$%^&*()[]{}-+=|;:'\"./?\\";

  //bodyType Value is
  private int DATA_ASCII = 0; //For ASCII Data
  private int DATA_SJO = 1; //For Serialized Java Object 
  private int DATA_BINARY = 2; //For binary Data
  
  /**
   * Matched as a lowercase prefix of the line, with no colon required.
   */
  private String[] HTTP_HEADER_STR = {
      "accept", "accept-charset", "accept-encoding", "accept-language","authorization","cache-control","connection","cookie",
      "content-length", "content-type","date", "expect", "from",
      "host","if-match", "if-modified-since", "if-none-match", "if-range",     
      "if-unmodified-since","max-forwards", "pragma", "proxy-authorization", "range",
      "referer","te", "upgrade", "user-agent", "via",
      "x-requested-with", "x-forwarded-for", "x-forwarded-host", "x-forwarded-server", "x-wap-profile" ,
      "x-wap-profile-diff", "num_embed", "ua-cpu", "warning",
      "content-disposition",
      "content-transfer-encoding"
  };
  
  //headers that are not added inside a multipart part
  private String[] HTTP_HEADER_IGNORE = {
      "Host", "User-Agent", "Accept-Encoding", "Keep-Alive", "Referer", "Accept","Connection"
  };

  /**
   * Each row is {escaped, raw}. escapeStr replaces raw with escaped, row by row in this order.
   */
  private String [][] toEscapeUnescapeStr = {
	//Order will be escaped character then unescaped character. 
    {"\\\\", "\\"},
    {"\\\"", "\""}
  };

  //Semicolon is not escaped.
  private String[][] toEscapeQuotes= {{"\\\"", "\""}} ;
  

 //string to store the cavInclude name for binary file
 private String mutipartBodyFileCavString = "";   
 
 


  /**
   * A scriptType of c, compared case-insensitively, selects the shallower indentation. Any other
   * value uses one extra level.
   */
  public HttpRequsetBodyFormatter(ScriptLog scriptLog, String scriptPath, String flow, String scriptType, double boundaryForBody) {
    this.scriptLog = scriptLog;
    this.scriptPath = scriptPath;
    this.scriptType = scriptType;
    this.boundaryForBody = boundaryForBody;
    this.flow = flow;
  }

  public StringBuffer formatReqBody(String header, byte[] body, String pageName, int pageNum, int inLineUrlIndex, boolean isMainUrl) {
    scriptLog.debugLog(className, "formatReqBody", "", "", "Method called.");
    try {
      //dump the body into the file for the debug purpose only.
      dumpRequestBody(pageName, inLineUrlIndex, body, isMainUrl);

      String contentType = getContentType(header); //To get the content type of the header
      // The top-level body starts at depth 1, and each nested multipart adds one level.
      StringBuffer reqBody = processRequestBody( contentType, body, pageName, pageNum, inLineUrlIndex, 1 ); //Passing depth level as 1. first level.
      scriptLog.debugLog(className, "formatReqBody", "", "", "buffer" + reqBody.toString());

      return reqBody;
    }
    catch(Exception e) {
      scriptLog.stackTraceLog(className, "formatReqBody", "", "", "", e);
      // Any failure yields an empty buffer rather than an exception.
      return new StringBuffer();
    }
  }

  /**
   * Writes the raw body under dump/<flow>/http_request_body, overwriting the earlier file for the
   * same page and URL. mkdir creates only the last folder, so a missing parent makes the
   * FileOutputStream throw and the method returns false.
   */
  private boolean dumpRequestBody(String pageName, int inLineUrlIndex, byte[] body, boolean isMainUrl) {
    try {
      scriptLog.debugLog(className, "dumpRequestBody", "", "", "Method called. curPageName = " + pageName);

      String bodyUrlFolder = scriptPath + "/dump/" + flow +"/http_request_body"; //create folder as per flow path then flow name, and http_request_body at last
      File httpRequestBodyDir = new File(bodyUrlFolder);

      if( !httpRequestBodyDir.mkdir() ) {  //making the http_request_body directory
        scriptLog.debugLog(className, "dumpRequestBody", "", "", "Method called. pageNum = " + pageName);
      }

      String urlFileName = "";
      if( isMainUrl ) {
        urlFileName = pageName + "_main_url.body";
      } else {
        urlFileName = pageName + "_inline_url_" + inLineUrlIndex + ".body";
      }

      String curFile = bodyUrlFolder + "/" + urlFileName;
      FileOutputStream output = new FileOutputStream(curFile, false); //creating the FileOutputStream obj from the specific File
      output.write(body);
      output.close();
      return true;
    } catch(IOException ie) {
      scriptLog.errorLog(className, "dumpRequestBody", "", "", "Error in creating File or Directory");
      scriptLog.stackTraceLog(className, "dumpRequestBody", "", "", "Exception in creating Directory For http_request_body.", ie);
      return false;
    }
  }

  private String getContentType(String sHeader) {

    scriptLog.debugLog(className, "getContentType", "", "", "Method called.");
    try {

    String sContentType = "";
    String[] reqHeadArray = sHeader.split("\n");
    for(int count = 0; count < reqHeadArray.length; count++) {
      if(reqHeadArray[count].toLowerCase().contains("content-type:")) {
        // Only the text between the first and second colon is kept. The first line containing
        // content-type: wins, and no match gives "".
        sContentType = reqHeadArray[count].split(":")[1].trim();
        break;
      }
    }

    return sContentType;

    } catch (Exception e) {
      scriptLog.stackTraceLog(className, "getContentType", "", "", "", e);
      return "";
    }
  }

  private StringBuffer processRequestBody(String contentType, byte[] body, String pageName, int pageNum, int inLineUrl, int level) {
    scriptLog.debugLog(className, "processRequestBody", "", "", "Method called.");
    try {
      StringBuffer strbuffer = new StringBuffer();
      // One char a byte, so a part body goes back to its own bytes whatever the platform charset.
      String strBody = new String(body, StandardCharsets.ISO_8859_1);
      if( contentType.toLowerCase().startsWith("multipart") ) { //can check for multipart/form-data
        scriptLog.debugLog(className, "processRequestBody", "", "", "Multipart body found");
        // A body that is empty or only whitespace produces no MULTIPART markers at all.
        if(strBody.trim().equals("")) {
          return new StringBuffer();
        }

        strbuffer.append( appendIndent(level * indent) + "MULTIPART_BODY_BEGIN,");

        // Lines split after either CRLF or LF, each keeping its own line break for the part body.
        String[] lineArray = strBody.split("(?<=\\n)");
        String headerStr = ""; String bodyStr = "";
        boolean isPartBody = false; //set by the blank line that ends the part headers

        int bodyLevel = level + 1; //For Multipart Boundary
        int headerLevel = level + 2; //For Multipart Header Values

        // Removes every backslash-quote pair left around the boundary value by the content-type
        // text.
        String boundaryValue = getBoundary(contentType).replace("\\\"", "");

        for( int count = 0; count < lineArray.length; count++ ) {
          String line = lineArray[count].replaceFirst("\\r?\\n\\z", "");

          // A line starting with --boundary is a part separator unless it ends with boundary--,
          // which marks the closing line (for example --abc--). The part gathered so far is
          // emitted before the separator is written.
          if(line.startsWith("--"+boundaryValue) && !line.endsWith(boundaryValue + "--")) {
	              	
            if(!headerStr.equals("") || !bodyStr.equals("")) {
              //call the Header and body buffer here
              strbuffer.append( getHeaderAndBodyBuffer( headerStr, bodyStr, pageName, pageNum, inLineUrl, level ) );
              headerStr = ""; bodyStr = "";
            }

            strbuffer.append( "\n" + appendIndent(bodyLevel * indent) + "MULTIPART_BOUNDARY," );
            strbuffer.append( "\n" +  appendIndent(bodyLevel * indent) + "//" + line + "\n"); //Dump boundry in comments     
            isPartBody = false;

          } else if(line.endsWith(boundaryValue + "--")) {
            strbuffer.append(getHeaderAndBodyBuffer( headerStr, bodyStr, pageName, pageNum, inLineUrl, level ));
            headerStr = ""; bodyStr = "";
          } else if( !isPartBody && line.equals("") ) {
            isPartBody = true;
          } else if( !isPartBody && isHeader(line) ) {
            line = new String(line.getBytes(StandardCharsets.ISO_8859_1)); //header text in the platform charset
            // Cookie lines are kept before the ignore check runs.
            if(line.startsWith("Cookie")) {
              scriptLog.debugLog(className, "processRequestBody", "", "", "Cookie found inside Multipart." + line + "\",\n");
              headerStr = headerStr + appendIndent(headerLevel * indent) + "\"Cookie="  + line.substring(line.indexOf(":") + 1).trim() + "\",\n";
            } else if(!isIgnoredHeader(line)){
            // Escaping must happen before checkUploadFileExist, which searches for the escaped
            // form filename=\".
            line = escapeStr(line,  toEscapeUnescapeStr);
	headerStr = headerStr + appendIndent(headerLevel * indent) + "\"HEADER="  + line + "\",\n";	
	
	//remember the uploaded file already present in http_request_body
	String fileName = checkUploadFileExist(line);
	if(!(fileName).equals("")) {
		// The include string is stored on the instance and read by createBody when this part's
		// body is empty.
		setMultiPartBodyFileCavString("$CAVINCLUDE_NOPARAM$=http_request_body/" + fileName);
	}
            }
          }
          else {
            // Every line after the blank line, and any other line that does not look like a header
            // or boundary, is part body, kept with its line break.
            bodyStr = bodyStr + lineArray[count];
          }
        } //end of for loop
        // Scripts of type c close one indent level shallower than the others.
        strbuffer.append( "\n" + (scriptType.equalsIgnoreCase("c") ? appendIndent(level * indent) : appendIndent(indent * (level + 1))) + "MULTIPART_BODY_END");

        return strbuffer;
      } else {

        return createBody( contentType, body, pageName, pageNum, inLineUrl, level, false );
      }
    }
    catch(Exception e) {
      scriptLog.stackTraceLog(className, "processRequestBody", "", "", "", e);
      return new StringBuffer();
    }
  }

  private String getBoundary( String contentType ) {
    try {
      scriptLog.debugLog(className, "getBoundary", "", "", "Method Called.");
      String boundaryValue = "";
      
      // When the content type ends with a quote and comma, the boundary stops before that pair.
      // Otherwise it runs to the end of the string. 9 is the length of boundary=.
      if(contentType.endsWith("\",")) {
       boundaryValue = contentType.substring(contentType.indexOf("boundary=") + 9, contentType.lastIndexOf("\",")); 
      } else {
       boundaryValue = contentType.substring(contentType.indexOf("boundary=") + 9 , contentType.length());
       
      }
      
      scriptLog.debugLog(className, "getBoundary", "", "", "BOUNDARY VALUE:" + boundaryValue);

      return boundaryValue;

    } catch (Exception e) {
      scriptLog.stackTraceLog(className, "getBoundary", "", "", "Exception occurred", e);
      return "";
    }

  }

  /**
   * The first listed prefix that matches makes the line a header.
   */
  private boolean isHeader(String str) {
    try {
      boolean flag = false;
      str = str.toLowerCase();
      for (int i = 0; i < HTTP_HEADER_STR.length; i++) {
        if (str.startsWith(HTTP_HEADER_STR[i])) {
          flag = true;
          break;
        }
      }      
      return flag;
    } catch (Exception e) {
      scriptLog.stackTraceLog(className, "isHeader", "", "", "", e);
      return false;
    }
  }
  
//checks whether the line starts with one of the ignored headers
private boolean isIgnoredHeader(String str) {
	boolean toignore = false;
	try {
      for (int i = 0; i < HTTP_HEADER_IGNORE.length; i++) {
        if (str.startsWith(HTTP_HEADER_IGNORE[i])) {
        	toignore = true;
        }
      }      
      return toignore;
    } catch (Exception e) {
      scriptLog.stackTraceLog(className, "isIgnoredHeader", "", "", "", e);
      return false;
    }
  }

  private StringBuffer createBody(String contentType, byte[] body, String pageName, int pageNum, int inLineUrl, int level, boolean isMultipartPart ) {
    scriptLog.debugLog(className, "createBody", "", "", "Method called.");
    try {
      StringBuffer strbuffer = new StringBuffer();
      String strBody = new String(body);
      double bodyLength = strBody.length();
      
      // The order of these tests matters. AMF and multipart are recognised by content type before
      // the ASCII test, and non-ASCII bodies are sent to a binary file before any name/value
      // splitting or size check can see them.
      if( contentType.toLowerCase().startsWith("application/x-amf") ) {
        strbuffer = writeAMFContent( pageNum, inLineUrl, body, level );

      } else if( contentType.toLowerCase().startsWith("multipart") ) {
        // A nested multipart part is formatted one level deeper by the recursive call.
        ++level;    // Incrementing depthLevel for MULTIPART
        strbuffer = processRequestBody( contentType, body, pageName, pageNum, inLineUrl, level ); //For multipart startwith check
                
      } else if (!(isPureAscii(strBody))) {
            strbuffer.append( createBinaryBodyFile(pageName, scriptPath, inLineUrl, body, true, level));   

      }else if( nameValuePairFlag ) {
        strbuffer.append( getBodyInNameValuePair( strBody, contentType, level, pageName, inLineUrl, bodyLength ) );        

      } else if( bodyLength < boundaryForBody ) { //Body size is less than Threshold value.
        if(!isMultipartPart) {
          strbuffer.append( appendIndent(indent) + "BODY_BEGIN,\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + strBody.trim() + "\",\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END" );
        } else { //IF MULTIPART BODY IS TRUE
          
          if(!strBody.equals("")) {
           strbuffer.append( appendIndent(indent) + "BODY_BEGIN,\n" + appendIndent(indent*(level+3)) + "\"" +
                          strBody.trim() + "\",\n" + appendIndent(indent*(level+2)) + "BODY_END" );
          } else { 
            // An empty part body is replaced by the include string of the uploaded file found in
            // its headers.
            strbuffer.append( appendIndent(indent) + "BODY_BEGIN,\n" + appendIndent(indent*(level+3)) + "\"" +
                          getMultiPartBodyFileCavString() + "\",\n" + appendIndent(indent*(level+2)) + "BODY_END" );
            setMultiPartBodyFileCavString(""); //Reinitializing the filename here                                      
          }
        }
      } else { //body size is big, then dump in external file	        
        if(!isMultipartPart) {	
            strbuffer.append( appendIndent(indent) + "BODY_BEGIN,\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + 
              getBodyInCavInclude(strBody, pageName, inLineUrl, level) + "\",\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END" );
        } else { //IF MULTIPART BODY IS TRUE            
            strbuffer.append( appendIndent(indent) + "BODY_BEGIN,\n" + appendIndent(indent*(level+3)) + "\"" +
                      getBodyInCavInclude(strBody, pageName, inLineUrl, level) + "\",\n" +
                      appendIndent(indent*(level+2)) + "BODY_END" );
        }
      }

      return strbuffer;
    } catch(Exception e) {
      scriptLog.stackTraceLog(className, "createBody", "", "", "", e);
      return new StringBuffer();
    }
  }
  
  //Reads the AMF version and converts AMF3 or AMF0 data to XML.
  private StringBuffer writeAMFContent(int pageNum, int inLineUrl, byte[] body, int level) {

    scriptLog.debugLog(className, "writeAMFContent", "", "", "Method called.");
    try {
    
    addAMFBodyToFile(pageNum, inLineUrl, body, level);

    StringBuffer strbuffer = new StringBuffer();

    String tempReqData = new String(body);
    boolean bDeserializerState = false;
    InputStream amfInputSteam = new ByteArrayInputStream(body);

    // readVersion consumes the first two bytes of amfInputSteam. Both deserializers below
    // therefore start reading just past the version field.
    int iVersion = readVersion(amfInputSteam);

    // Only version 3 takes the AMF3 path. Every other value, including -1 when the version could
    // not be read, goes to the AMF0 deserializer.
    if (iVersion == 3) 
    {
      AMF3Deserializer deserializer = null;
      try{ //for exception occurrence
        deserializer = new AMF3Deserializer(amfInputSteam,1,amfInputSteam.available(), scriptLog);
        bDeserializerState = deserializer.init(); //This method parse the AMF file
      }
      catch(Exception amfe) {
        scriptLog.errorLog(className, "writeAMFContent", "", "", "Exception found in Deserializing AMF 3 data packet.");
        scriptLog.stackTraceLog(className, "writeAMFContent", "", "", "Exception in Deserializing AMF 3 data packet.", amfe);
      }

      // If deserializing fails, tempReqData keeps the raw body text, and that raw text is what
      // ends up between BODY_BEGIN and BODY_END.
      if (bDeserializerState)  //if there is no exception in parsing then the state will be true
      {
        StringBuffer buffer1 = deserializer.getXmlData(); //Get The XML data from AMF file.
        addXMLBodyToFile(pageNum, inLineUrl, buffer1, level); //dumping data in file for debuging
        tempReqData  = addXMLBodyToFileForCavInclude(pageNum, inLineUrl, buffer1, level); //dumping in file for cavInclude
      }
    } else {
        AMFDeserializer amfDeserializer = null;
        try {
          amfDeserializer = new AMFDeserializer(new DataInputStream(amfInputSteam));
          StringBuffer buffer1 = amfDeserializer.getXMLData();
          addXMLBodyToFile(pageNum, inLineUrl, buffer1, level);
          tempReqData  = addXMLBodyToFileForCavInclude(pageNum, inLineUrl, buffer1, level); //dumping in file for cavInclude                   
        } catch(Exception acef) {
          scriptLog.errorLog(className, "writeAMFContent", "", "", "Exception found in Deserializing AMF 0 data packet.");
          scriptLog.stackTraceLog(className, "writeAMFContent", "", "", "Exception in Deserializing AMF 0 data packet.", acef);
        }
      }

    strbuffer.append( appendIndent(level * indent) + "BODY_BEGIN,\n" +
        (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + tempReqData + "\",\n" +
        (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END" );

    return  strbuffer; 

    } catch (Exception e) {
      scriptLog.stackTraceLog(className, "writeAMFContent", "", "", "", e);
      return new StringBuffer();
    }
  }

  private int readVersion( InputStream amfInputSteam )
  {
    scriptLog.debugLog(className, "readVersion", "", "", "Method called.");
	try {
    DataInputStream dis = new DataInputStream(amfInputSteam);
    int iVersion = -1;

    try {
      // DataInputStream does not buffer, so exactly two bytes are taken from the shared stream,
      // read as an unsigned big-endian value.
      iVersion = dis.readUnsignedShort();
    }catch(IOException acef) {
      scriptLog.errorLog(className, "readVersion", "", "", "Exception found in Reading the version of AMF");
      scriptLog.stackTraceLog(className, "readVersion", "", "", "Exception in Getting The Version.", acef);
    }
    
    return iVersion;

    }catch (Exception e) {
      scriptLog.stackTraceLog(className, "readVersion", "", "", "", e);
      return -1;
    }
  }

  private void addAMFBodyToFile(int pageNum, int inLineUrl, byte[] body, int level) {
    try{
      scriptLog.debugLog(className, "addAMFBodyToFile", "", "", "Method called. pageNum = " + pageNum);
      String path = scriptPath + "/dump/" + flow +"/http_request_body/";

      File htmlReqBodyDir = new File(path);

      if(! htmlReqBodyDir.mkdir())
        scriptLog.debugLog(className, "addAMFBodyToFile", "", "", "Method called. pageNum = " + pageNum);

      scriptLog.debugLog(className, "addAMFBodyToFile", "", "", "Method called. pageNum = " + pageNum);
      FileOutputStream htmlBodyOutput = null;
      // The millisecond timestamp separates repeated dumps of the same page, URL and level.
      String tempFile = "url_req_body_" + pageNum + "_" + inLineUrl + "_" + level + "_" + (new Date().getTime()) + ".amf";
      String phtmlfile = path + "/" + tempFile;

      htmlBodyOutput = new FileOutputStream(phtmlfile);
      htmlBodyOutput.write(body);

      htmlBodyOutput.close();
    }
    catch (Exception e) {
      scriptLog.stackTraceLog(className, "addAMFBodyToFile", "", "", "Exception in creating the FileOutputStream obj or PrintStream for the page_" + pageNum + ".txt file", e);
      scriptLog.errorLog(className, "addAMFBodyToFile", "", "", "Exception found in Creating the directory.");
    }

  } //end of the addAMFBodyToFile

  private void addXMLBodyToFile(int pageNum, int inLineUrl, StringBuffer body, int level) {
    try {
      scriptLog.debugLog(className, "addXMLBodyToFile", "", "", "Method called. pageNum = " + pageNum);
      String path = scriptPath + "/dump/" + flow +"/http_request_body/";
              
      File htmlReqBodyDir = new File(path);

      if(! htmlReqBodyDir.mkdir())
        scriptLog.debugLog(className, "addXMLBodyToFile", "", "", "Method called. pageNum = " + pageNum);

      scriptLog.debugLog(className, "addXMLBodyToFile", "", "", "Method called. pageNum = " + pageNum);

      FileOutputStream htmlBodyOutput = null;
      PrintStream htmlBodyStream = null;

      String tempFile = "url_req_body_" + pageNum + "_" + inLineUrl + "_" + level + "_" + (new Date().getTime()) + ".xml";
      String phtmlfile = path + tempFile;

      htmlBodyOutput = new FileOutputStream(phtmlfile);
      htmlBodyStream = new PrintStream(htmlBodyOutput);

      htmlBodyStream.print(body);

      htmlBodyStream.close();
      htmlBodyOutput.close();
    }
    catch (Exception e) {
      scriptLog.errorLog(className, "addXMLBodyToFile", "", "", "Exception found in Creating the Directory.");
      scriptLog.stackTraceLog(className, "addXMLBodyToFile", "", "", "Exception in creating the FileOutputStream obj or PrintStream for the page_" + pageNum + ".txt file", e);
    } //end of the catch block

  }//end of the addXMLBodyToFile

  private String addXMLBodyToFileForCavInclude(int pageNum, int inLineUrl, StringBuffer body, int level) {

    scriptLog.debugLog(className, "addXMLBodyToFileFoCavInclude", "", "", "Method called. pageNum = " + pageNum);

    String bodyStr = body.toString();

    // Strictly greater than the threshold, so a body whose length equals boundaryForBody stays
    // inline here. The file goes under scriptPath/http_request_body, the folder the $CAVINCLUDE$
    // path points to.
    if (bodyStr.length() > boundaryForBody) //if the body length is more than boundary then only it will dump in file.
     {
      String path = scriptPath + "/http_request_body/";

      File htmlReqBodyDir = new File(path);

      if(! htmlReqBodyDir.mkdir())
        scriptLog.debugLog(className, "addXMLBodyToFileFoCavInclude", "", "", "Method called. pageNum = " + pageNum);

      scriptLog.debugLog(className, "addXMLBodyToFileFoCavInclude", "", "", "Method called. pageNum = " + pageNum);
      FileOutputStream htmlBodyOutput = null;
      PrintStream htmlBodyStream = null;

      String tempFile = "url_req_body_" + pageNum + "_" + inLineUrl + "_" + level + "_" +  (new Date().getTime()) + ".xml";
      String phtmlfile = path + tempFile;

      try {
        htmlBodyOutput = new FileOutputStream(phtmlfile);
        htmlBodyStream = new PrintStream(htmlBodyOutput);

        htmlBodyStream.print(body);
        htmlBodyStream.close();
        htmlBodyOutput.close();
      }
      catch (Exception e) {
        scriptLog.errorLog(className, "addXMLBodyToFileFoCavInclude", "", "", "Exception found in Creating the Directory.");
        scriptLog.stackTraceLog(className, "addXMLBodyToFileFoCavInclude", "", "", "Exception in creating the FileOutputStream obj or PrintStream for the page_" + pageNum + ".txt file", e);
      } //end of the catch block

      //If the size of body is grater then boundaryForBody this will dump the value of cavString including name of dump file

      bodyStr = "$CAVINCLUDE$=" + "http_request_body/" + tempFile;

      return bodyStr;

    } else { //If the length is less then the boundary for body then normal body will be shown
      return bodyStr;
    }

  } //end of the addXMLBodyToFileForCavInclude

  /**
   * Classifies the body as ASCII, serialized Java object or binary data.
   * @param bodyData
   * @return
   * @throws IOException
   */

  private int getDataType(String bodyData)
      throws IOException
  {
      scriptLog.debugLog( className, "getDataType", "", "", "Method Started");
      int dataType = DATA_ASCII ;
      int asciiCount=0;
      int binaryCount=0;
      byte bytesOfMessage[] = bodyData.getBytes(StandardCharsets.ISO_8859_1);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesOfMessage);
      
      DataInputStream dataInputStream= new DataInputStream(inputStream);
      // A body shorter than two bytes cannot hold the two-byte marker.
      int streamMagic = bytesOfMessage.length < 2 ? 0 : dataInputStream.readShort();
      
      
      // The first two bytes of a Java serialization stream send the body to the serialized-object
      // path.
      if (streamMagic == ObjectStreamConstants.STREAM_MAGIC){
          scriptLog.debugLog( className, "getDataType", "", "", "Data Type is java serializedObject");
          return DATA_SJO;
        }

      dataInputStream.close();
      inputStream.close();

      // Java bytes are signed, so every byte from 0x80 to 0xFF is negative and meets the b < 9
      // test. One such byte makes the whole body DATA_BINARY; otherwise the result stays
      // DATA_ASCII.
      for (int i=0; i< bytesOfMessage.length; i++){
          byte b=bytesOfMessage[i];
      //if the character is binary or special character.
          if (b<9){
              dataType= DATA_BINARY;
              return dataType;
            }

          if (b == 9 || b==10 || b == 12 || b ==13 ){ //if character is special character.
              asciiCount=asciiCount+1;
              continue;
            }
          //if the character is ASCII character.

          if (b>=32 && b <=126){
              asciiCount=asciiCount+1;
            }
          else{
              binaryCount = binaryCount+1;
            }
        }
      return dataType;
    }



  private static boolean isPureAscii(String v) {
      byte bytearray []  = v.getBytes();
      CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
      try {
          //if the return value is proper then it will be ASCII 
          CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
          r.toString();
        }
      catch(CharacterCodingException e) {
          return false;
        }
      return true;
    }

  //This method will dump byte[] in binary format what it receive in argument and
  // return the CavInclude value for it.
  private String createBinaryBodyFile(String curPageName, String scriptPath, int inLineUrlIndex, byte[] body, boolean mainUrl, int level) {

    try {
        scriptLog.debugLog(className, "createBinaryBodyFile", "", "", "Method called. curPageName = " + curPageName);

        // The body is classified from its trimmed text form, one char a byte.
        int bodyType = getDataType(new String(body, StandardCharsets.ISO_8859_1).trim());
        
        StringBuffer buffer = new StringBuffer();
        
        //Java serialized objects are written as indented XML instead of a binary file

	if (bodyType == DATA_SJO ) {
        
	byte[] serilizedJavaObject = new NSJavaObjectUtility(NSJavaObjectUtility.SERIALIZED_OBJECT_TO_XML).getObjectBasedType(NSJavaObjectUtility.SERIALIZED_OBJECT_TO_XML, body, buffer);	
	
	// When no object comes back, the body falls through and is written as a binary file.
	if(serilizedJavaObject != null) 
	{
	    String strSJO =  getXmlIndentData(new String(serilizedJavaObject), (level * indent) + indent);
	    return (appendIndent(level * indent) + "BODY_BEGIN,\n" + strSJO + ",\n" + (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END");            	    
	}	
	}
        
        scriptLog.debugLog(className, "createBinaryBodyFile", "", "", "The bodyType value =  " + bodyType);
           
        String bodyUrlFolder = scriptPath + "/http_request_body"; //create folder under the script path

        FileChannel hReqFC = null;

        String urlFileName = "";
        ByteBuffer byteBuff = ByteBuffer.allocate(body.length);
        for(int i= 0; i < body.length; i++) {
          byteBuff.put(body[i]);
        }

        File httpRequestBodyDir = new File(bodyUrlFolder);

        if( !httpRequestBodyDir.mkdir() ) {  //making the http_request_body directory
          scriptLog.debugLog(className, "dumpRequestBody", "", "", "Method called. pageNum = " + curPageName);
        }

        if( mainUrl ) {
          // After the millisecond timestamp createTempFile adds a number no file in the folder has,
          // so parts written in the same millisecond never share a file name.
          urlFileName = File.createTempFile(curPageName + "_main_url_" + level + "_" + new Date().getTime() + "_", ".body", httpRequestBodyDir).getName();
        } else {
          urlFileName = File.createTempFile(curPageName + "_inline_url_" + inLineUrlIndex + "_" + new Date().getTime() + "_", ".body", httpRequestBodyDir).getName();
		}

        String reqBodyUrlFile = bodyUrlFolder + "/" + urlFileName;
        FileOutputStream hReqOS = new FileOutputStream(reqBodyUrlFile, false); //creating the FileOutputStream obj from the specific File
        hReqFC = hReqOS.getChannel();
        // flip resets the position to 0 after the puts. Without it the channel would start at the
        // limit and write nothing.
        byteBuff.flip();
        hReqFC.write(byteBuff);
        hReqFC.close();

    return (appendIndent(level * indent) + "BODY_BEGIN,\n" +
        (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + "$CAVINCLUDE_NOPARAM$=http_request_body/" + urlFileName + "\",\n" +
        (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END");

    }
    catch(IOException iex) {
      scriptLog.stackTraceLog(className, "createBinaryBodyFile", "", "", "Exception in creating the FileOutputStream obj", iex);
      scriptLog.errorLog(className, "createBinaryBodyFile", "", "", "Exception found in Creating the File.");
      return "";
    }
  }
  
  //method to get xml file data
  private String getXmlIndentData(String dataXML, int indentLevel){
       scriptLog.debugLog(className, "getXmlIndentData", "", "", "Method called");
       
       String strXML = "";       
       
       String xmlArray[] = dataXML.split("\n");
       for (int i = 0; i<xmlArray.length ; i++) {
           if(i == 0) {
               // The first line gets the opening quote and the last line gets the closing quote,
               // so the whole XML forms one quoted block.
               strXML = strXML + appendIndent(indentLevel) + "\"" + xmlArray[i] + (xmlArray.length == 1 ? "\"" : "\n");
           } else if(!(i == (xmlArray.length - 1))) {
               strXML = strXML + appendIndent(indentLevel) + xmlArray[i] + "\n";
           } else if(i== (xmlArray.length - 1)) {
               strXML = strXML + appendIndent(indentLevel) +  xmlArray[i] + "\""; 
           }
       }
       return strXML;
  }

  private String getBodyInCavInclude(String bodyValue, String pageName, int inLineUrl, int level) {
    try{
      scriptLog.debugLog(className, "getBodyInCavInclude", "", "", "Method called. curPageName = " + pageName);
      String path = scriptPath + "/http_request_body";
      File htmlReqBodyDir = new File(path);

      if( !htmlReqBodyDir.mkdir() )
        scriptLog.debugLog(className, "getBodyInCavInclude", "", "", "Method called. pageName = " + pageName);

      FileOutputStream htmlBodyOutput = null;
      PrintWriter htmlBodyStream = null;
      String tempFile = File.createTempFile(pageName + "_url_" + inLineUrl + "_" + level + "_" +  (new Date().getTime()) + "_", ".body", htmlReqBodyDir).getName();  //Name of file to write into, unique in the folder.

      String phtmlfile = path+"/"+tempFile;
      htmlBodyOutput = new FileOutputStream(phtmlfile, false);
      htmlBodyStream = new PrintWriter(htmlBodyOutput);

      htmlBodyStream.print(bodyValue);
      htmlBodyStream.flush();

      htmlBodyStream.close();
      htmlBodyOutput.close();
      return "$CAVINCLUDE$=" + "http_request_body/" + tempFile;
    }

    catch(IOException iex) {
      scriptLog.errorLog(className, "getBodyInCavInclude", "", "", "Error in creating File or Directory");
      scriptLog.stackTraceLog(className, "getBodyInCavInclude", "", "", "Exception in creating Directory For http_request_body.", iex);
      // On failure the body is emitted with empty quotes.
      return "";
    }
  }

  
  //builds the header lines and body of one multipart part
  private StringBuffer getHeaderAndBodyBuffer( String headerStr, String bodyStr, String pageName, 
                                               int pageNum, int inLineUrl, int level ) {
    try {
      StringBuffer strbuffer = new StringBuffer(headerStr);
      // The line break before the boundary belongs to the boundary.
      StringBuffer buf = createBody(
    		  getContentType(headerStr), bodyStr.replaceFirst("\\r?\\n\\z", "").getBytes(StandardCharsets.ISO_8859_1), pageName, pageNum, inLineUrl, level, true);                                     
      setMultiPartBodyFileCavString(""); //the include string belongs to this part only
      strbuffer.append( appendIndent(level * indent) + buf + "," );
    
      return strbuffer;
    } catch(Exception e) {
      scriptLog.stackTraceLog(className, "getHeaderAndBodyBuffer", "", "", "", e);
      return new StringBuffer();
    }
  }
    

  //Splits the string and then return it
  private String getBodyInNameValuePair(String body, String contentType, int level, String pageName, int inLineUrl, double bodyLength) {

    scriptLog.debugLog(className, "getBodyInNameValuePair", "", "", "Method called. the body = " + body);

    //Only check if body is in name value pair or not.
    if( (!isEmptyOrStartsWithEscapeChar(body)) && (!body.startsWith("<")) && (!body.startsWith(">")) ) {

      // split takes a regular expression, so strToSplitItemData must be a valid regex. Trailing
      // empty items are dropped.
      String bodyStr[] = body.split(strToSplitItemData);
      // Only the first item is tested for '='.
      if(bodyStr[0].contains("=")) {
        return splitBodyInNameValuePair(bodyStr, contentType, level).toString();
      } else { //If bodyStr do not contains '=' sign
        if( bodyLength < boundaryForBody ) { //Body size is less than Threshold value.
          return (appendIndent(indent) + "BODY_BEGIN,\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + body + "\",\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END" );
        } else { //body size is big, then dump in external file
          return appendIndent(indent) + "BODY_BEGIN,\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" +
              getBodyInCavInclude(body, pageName, inLineUrl, level) + "\",\n" +
              (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "BODY_END";
        }
      }
    } else { //check when string starts with < or > OR start with char which is escape char

      if( bodyLength < boundaryForBody ) { //Body size is less than Threshold value.
        return (appendIndent(indent) + "BODY_BEGIN,\n" +
            (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" + body + "\",\n" +
            (scriptType.equalsIgnoreCase("c") ? appendIndent(indent) : appendIndent(indent*2)) + "BODY_END" );
      } else { //If the body length is big, then dump into external file
        return (appendIndent(indent) + "BODY_BEGIN,\n" +
            (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "\"" +
            getBodyInCavInclude(body, pageName, inLineUrl, level) + "\",\n" +
            (scriptType.equalsIgnoreCase("c") ? appendIndent(indent*2) : appendIndent(indent*3)) + "BODY_END");
      }
    }
  }

  private StringBuffer splitBodyInNameValuePair(String[] bodyArray, String contentType, int level) {

    StringBuffer strBuffer = new StringBuffer();

    strBuffer.append(appendIndent(indent * level) + "ITEMDATA");
    for(int count = 0 ; count < bodyArray.length; count++) {
      // The name is the text before the first '=' and the value is everything after it. An item
      // without '=' is a name with an empty value.
      int pos = bodyArray[count].indexOf("=");

      String name = pos < 0 ? bodyArray[count] : bodyArray[count].substring(0, pos);
      String value = pos < 0 ? "" : bodyArray[count].substring(pos + 1);

      // Decoding happens only for form-urlencoded bodies, with the platform default charset, so
      // '+' becomes a space.
      if( contentType.contains("application/x-www-form-urlencoded") ) {
        name = URLDecoder.decode(name);
        value = URLDecoder.decode(value);
      }   
      
      // Quotes are escaped after decoding, so quotes that come from %22 are escaped too.
      name = escapeStr(name, toEscapeQuotes);
      value = escapeStr(value, toEscapeQuotes);
      
      // Type c scripts place the pairs one indent level shallower.
      if( scriptType.toLowerCase().equals("c") ) {
        strBuffer.append( ",\n" + appendIndent(indent * (level + 1)) + "\"Name=" + name + "\", \"Value=" + value + "\"" );
      } else {
        strBuffer.append( ",\n" + appendIndent(indent * (level + 2)) + "\"Name=" + name + "\", \"Value=" + value + "\"" );
      }
    }

    strBuffer.append( ",\n" + (scriptType.toLowerCase().equals("c") ? appendIndent(indent * level) : appendIndent(indent * (level + 1))) + "ITEMDATA_END" );

    return strBuffer;
  }



  /**
   * Returns true if the body is empty or starts with one of the escape characters.
   * @param body
   * @return
   */
  private boolean isEmptyOrStartsWithEscapeChar(String body) {

    // An empty body counts as a match, so it is never split into pairs.
    if (body.equals("")) { //if size of body is zero.
      return true;
    }

    for(int i = 0; i < nameValueEscapeChars.length(); i++) {
      if(body.charAt(0) == nameValueEscapeChars.charAt(i))
      {
        scriptLog.debugLog(className, "isEmptyOrStartsWithEscapeChar", "", "", "The start character of body is matched with esc character =  " + nameValueEscapeChars.charAt(i));
        return true;  //very first match will return to parent function.
      }
    }
    return false;
  }

//This method will escape the string as provided in url mapping.
  private String escapeStr(String strSrc, String[][] mapping) {//strSrc is source str and mapping is esc chars
    scriptLog.debugLog(className, "escapeStr", "", "", "Method called.");

    // Each mapping row is {escaped, raw} and is applied in array order. Backslashes must be
    // doubled before quotes get a backslash, or the added backslashes would be doubled as well.
    // For example, a"b\c becomes a"b\\c and then a\"b\\c.
    for(int Mcnt = 0; Mcnt < mapping.length; Mcnt++) { //will telscope through entire preset esc array
      strSrc = replace(strSrc, mapping[Mcnt][1], mapping[Mcnt][0]);
    }
    scriptLog.debugLog(className, "escapeStr", "", "", "strSrc = " + strSrc);
    return strSrc;
  }

  private String replace(String source, String toReplace, String replacement) {

    scriptLog.debugLog(className, "replace", "", "", "Method called. source = " + source + ", toReplace = " + toReplace +
        ", replaceWith = " + replacement);
    // A null source returns "".
    if( source != null ) {
      int len = toReplace.length();
      StringBuffer strBuffer = new StringBuffer();
      int p = -1; int rt_idx = 0;

      // The search resumes just past the previous match, so replacement text is never scanned
      // again. For example, replacing " with \" in a"b gives a\"b.
      while((rt_idx = source.indexOf(toReplace, p + 1)) !=  -1) {
        strBuffer.append(source.substring(p + 1, rt_idx));
        strBuffer.append(replacement);
        p = rt_idx + (len - 1);
      }

      strBuffer.append(source.substring(p + 1));
      return strBuffer.toString();
    }
    return "";
  }

  /**
   * Returns the base indent of 4 spaces.
   */
  private String appendIndent() {
    return appendIndent(0);
  }

  private String appendIndent(int additionalIndent) {
    try {
    String strIndent = "";

    // The result is always the base indent plus the argument. appendIndent(level * indent) at
    // level 1 gives 4 + 4 = 8 spaces, and appendIndent(indent * 3) gives 16.
    for(int cnt = 0; cnt < (indent + additionalIndent); cnt++) {
      strIndent += " ";
    }

    return strIndent;
    }catch (Exception e) {
      scriptLog.stackTraceLog(className, "appendIndent", "", "", "", e);
      return "";
    }
  }


  public void setEnableDisableNameValuePair(boolean nameValuePairFlag) {
	    this.nameValuePairFlag = nameValuePairFlag;
  }

  public void setnameValueEscapeChars(String escapeChars) {
    // An empty string keeps the current escape characters.
    if(!escapeChars.equals(""))
      this.nameValueEscapeChars = escapeChars;
  }
  
  //Returns the uploaded file name if it exists in the http_request_body folder of the script path, else empty
  private String checkUploadFileExist(String line) {
      try{
        String fileName = "";
        String[] multiHeader = line.split(";");
        int len = multiHeader.length;
        if(multiHeader[len-1].trim().contains("filename=\\\"")){
      	  // 11 is the length of filename=\" and the final 2 drops the closing \". For example, '
      	  // filename=\"a.txt\"' yields a.txt. Only the last ';'-separated segment of the header
      	  // line is examined.
      	  fileName = multiHeader[len-1].substring(multiHeader[len - 1].indexOf("filename=\\\"") + 11,multiHeader[len-1].length() - 2);	  
      	  String path = scriptPath + File.separator + "http_request_body";
      	  File httpRequestBodyDir = new File(path);
      	  // A missing folder makes listFiles return null. The loop then throws, and the handler
      	  // below returns an empty name.
      	  File[] fileList = httpRequestBodyDir.listFiles();
      	  for (File file : fileList) {
      	  	if (file.getName().equals(fileName)) {
	  				scriptLog.debugLog(className, "checkUploadFileExist", "", "", "File Uploaded filename and dumped in http_request_body");
	  				return fileName;
	  			}
		    }return "";
        } else {
	      	return "";
        }
      }catch (Exception e) {
          scriptLog.stackTraceLog(className, "checkUploadFileExist", "", "", "", e);
          return "";
    }
  }
  
	private String getMultiPartBodyFileCavString() 
	{
		return mutipartBodyFileCavString;
	}
	
	/**
	 * Holds a $CAVINCLUDE_NOPARAM$ path that createBody uses when the current multipart part body
	 * is empty.
	 */
	private void setMultiPartBodyFileCavString(String mutipartBodyFileCavString) 
	{
		this.mutipartBodyFileCavString = mutipartBodyFileCavString;
	}

}
