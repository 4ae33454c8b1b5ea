/*
 * Loads one exercise XML document into a static field and builds Exercise objects from it with
 * XPath queries. The document is found as a local file or over HTTP, with a resource bundled next
 * to this class as the fallback. loadXML must run first: it fills XMLDoc and sets the submission
 * type and server on SubmittableExercise, which generateExercise later reads to choose the
 * exercise subclass. loadExercise gathers code lines, hidden code, layered settings, the
 * description and point attributes, spreads the step points over the lines and finishes the object
 * with setters. The static address and builtInExercisesInUse are shared by all methods, and
 * resetExercises clears the document so that the next loadXML parses again.
 */
package privalor.exercises;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import privalor.MainApplet;
import privalor.Settings;
import privalor.Utils;
import privalor.gui.MainWindow;
import privalor.languages.ProgrammingLanguage;

/**
 * The class functions as a model for the exercises loaded from the XML file.
 */
public class Exercises {
	/**
	 * Starts from the exercise_url setting. loadXML changes it to forward slashes and adds a
	 * trailing slash unless it names an .xml file. checkFile or checkURL may also replace a lone
	 * "/" with the current directory or the applet URL. Later calls see the rewritten value until
	 * resetExercises or setAddress replaces it.
	 */
	private static String address = Utils.getSettingString("exercise_url", "");
	/**
	 * Cleared at the start of every parse attempt and set to true only when neither candidate name
	 * is found and the bundled resource is used instead.
	 */
	public static boolean builtInExercisesInUse=false;
	// The actual document containing all exercises
	private static Document XMLDoc;
	
	/**
	 * Finds the exercise file from the local file system, falling back to the built-in exercises.
	 */
	private static URL checkFile(String postfix1, String postfix2) throws IOException, MalformedURLException {
		URL u=null;
		// getCanonicalPath returns the directory without a trailing separator, so "/" is appended
		// before the file name is added.
		if (address.equals("/")) { // "/" means the current directory
			File currentDir = new File(".");
			address=currentDir.getCanonicalPath()+"/";
		}
		// Backslashes become slashes only in the built path and URL; the stored address keeps
		// whatever form it had.
		File file=new File(address.replace("\\", "/")+postfix1);
		if (file.exists())
			u=new URL("file://"+address.replace("\\", "/")+postfix1);
		else {// try default name as a fall back solution
			file=new File(address.replace("\\", "/")+postfix2);
			if (file.exists())
				u=new URL("file://"+address.replace("\\", "/")+postfix2);
			else { // Use the built-in exercises when no exercise file is found
				// getResource returns null when no bundled file exists for the language. loadXML
				// then throws at u.toString(), and its catch leaves XMLDoc null.
				u=Exercises.class.getResource("/privalor/exercises/exercises_"+ProgrammingLanguage.getLanguageName()+".xml");
				builtInExercisesInUse=true;
			}
		}
		return u;
	}
	
	/**
	 * Finds the exercise file over HTTP, falling back to the built-in exercises.
	 */
	 private static URL checkURL(String postfix1, String postfix2) throws MalformedURLException, IOException, ProtocolException {
		// Uses the same three-stage fallback as checkFile, but checks the response code of a GET
		// request. Any code other than 200, redirects included, counts as missing. Connection
		// failures throw straight out to loadXML.
		URL u=null;
	    // In applet mode a lone "/" means the applet's own URL, so the exercise file is looked for
	    // beside it.
	    if (address.equals("/") && MainApplet.isInAppletMode())
			address=MainApplet.getAppletURL().toString();
		u=new URL(address + postfix1);
		HttpURLConnection huc=(HttpURLConnection)u.openConnection();
		huc.setRequestMethod("GET");
		// getResponseCode is what actually sends the request and waits for the status line.
		if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) {
			huc.disconnect();
			u=new URL(address+postfix2);
			huc = (HttpURLConnection)u.openConnection();
			huc.setRequestMethod("GET");
			
			if (huc.getResponseCode() != HttpURLConnection.HTTP_OK){
				u=Exercises.class.getResource("/privalor/exercises/exercises_"+
			        ProgrammingLanguage.getLanguageName()+".xml");
    			builtInExercisesInUse=true;
			}
		}	
		// Closes whichever connection was opened last. Only the URL is returned, and the parser in
		// loadXML fetches it again.
		huc.disconnect();
		return u;
	}
	  
	  // Help function that generates exercise of right kind
	private static Exercise generateExercise(String exerciseName, String exerciseId, boolean noSubmit,
			 StringBuilder realCode, StringBuilder visibleCode, int[] fullAutomation, int[] fastForward,
			 double[] stepPoints, StringBuilder hiddenCode, Settings settings, Settings allowed,
		     int maxPoints, int totalJumps, int initialJumps, int yellowError, String description) {
		// The static SubmittableExercise.exerciseType, set during loadXML, chooses TraklaExercise,
		// SubmitPostExercise or a plain Exercise. Every branch receives the same values, with the
		// builders turned into strings.
		Exercise exercise;
		if (SubmittableExercise.exerciseType == SubmittableExercise.ExerciseTypes.TRAKLA)
			exercise=new TraklaExercise(exerciseName, realCode.toString(), 
			        hiddenCode.toString(), visibleCode.toString(),
			        description, settings, allowed, exerciseId, maxPoints, totalJumps, initialJumps,
			        stepPoints, yellowError, fullAutomation, fastForward);
		else if (SubmittableExercise.exerciseType == SubmittableExercise.ExerciseTypes.POST) 
			exercise=new SubmitPostExercise(exerciseName, realCode.toString(), 
			        hiddenCode.toString(), visibleCode.toString(),
			        description, settings, allowed, exerciseId, maxPoints, totalJumps, initialJumps,
			        stepPoints, yellowError, fullAutomation, fastForward);
		else
			exercise=new Exercise(exerciseName, realCode.toString(), hiddenCode.toString(), 
			        visibleCode.toString(), description, settings, allowed, exerciseId, 
			        maxPoints, totalJumps, initialJumps, stepPoints, yellowError, fullAutomation, fastForward);
		
		// The round-level noSubmit flag can only be applied to submittable kinds; a plain Exercise
		// ignores it.
		if (exercise instanceof SubmittableExercise && noSubmit)
			((SubmittableExercise)exercise).setNoSubmit();
		return exercise;
	}
	  
	/**
	* Returns the adress of the XML file
	*/
	public static String getAddress() {
		return address;
	}

	/**
	 * Returns the document in which all the exercises are stored.
	 */
	public static Document getXMLDocument() {
		return XMLDoc;
	}
	
	/** 
	 * compare exercise file version information to supported versions
	 */
	public static boolean isVersionCompatible(String version){
    	// Matching is an exact string comparison against each listed version, so "1.0" does not
    	// match "1.0.0".
    	for (String str: Utils.compatibleXMLVersions){
    		if (version.equals(str)){
    			return true;
    		}
    	}
    	return false;
	}
	
	
	/**
	 * Loads exercise based on previously acquired exercise ID.
	 */
	public static Exercise loadExercise(String exerciseID) {
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			
			// Searches the whole document for the first Exercise element with this id. The
			// exercise, round and course names are then read from that element, its parent and its
			// grandparent, and passed to the four-argument overload.
			XPathExpression expr=xpath.compile("//Exercise[@id='"+exerciseID+"']");
	    	
			Node result=(Node)expr.evaluate(getXMLDocument(),
					XPathConstants.NODE);
			
			// No element has that id. Any other failure, such as a missing name attribute or no
			// loaded document, also ends in null through the catch.
			if (result==null)
				return null;
			return loadExercise(result.getAttributes().getNamedItem("name").getNodeValue(),
			        result.getParentNode().getAttributes().getNamedItem("name").getNodeValue(),
			        result.getParentNode().getParentNode().getAttributes().getNamedItem("name").getNodeValue(),
			        exerciseID);
		
		} catch (Exception e) {
			return null;
		}
    }

    /** 
     * Loads the given exercise
     * @param exerciseName The name of the exercise
     * @param roundName The name of the round (row) in which the exercise belongs to
     * @param courseName The name of the course in which the exercise belongs to
     */
	public static Exercise loadExercise(String exerciseName, String roundName, String courseName, String exerciseId) {
		// Every query is addressed by course, round and exercise name and runs against the
		// document that loadXML stored. Any exception along the way returns null instead of a
		// partly built exercise. Examples are a missing required attribute, a non-numeric value or
		// a missing Code element.
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			
			boolean noSubmit=false; // Has submit button been prohibited
			
			XPathExpression expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']");
			
			NodeList result=(NodeList)expr.evaluate(getXMLDocument(),
			        XPathConstants.NODESET);
			// Only the first matching round is checked. Boolean.valueOf gives true only for
			// "true", ignoring case, so any other value leaves submitting allowed.
			if (result!=null && result.getLength()>0)
				if (result.item(0).getAttributes().getNamedItem("noSubmit")!=null)
					noSubmit=Boolean.valueOf(result.item(0).getAttributes().getNamedItem("noSubmit").getNodeValue());
			
			expr=xpath.compile("//Course[@name='"+courseName+
                      "']/Round[@name='"+roundName+ "']/Exercise[@name='"+
          			exerciseName+"']/Code/Line");
             	
			result=(NodeList)expr.evaluate(getXMLDocument(),
		        			XPathConstants.NODESET);
		        			
			// Each per-line array below has one slot per Code/Line element, indexed by the line's
			// zero-based position.
			StringBuilder realCodeBuilder=new StringBuilder();
			StringBuilder visibleCodeBuilder=new StringBuilder();
			double[] lineWeights=new double[result.getLength()];
			double[] occurrences=new double[result.getLength()];
			double lineWeightsSum=0.0;
			String []lineDescriptions=new String[result.getLength()];
			String []lineDescriptionCaptions=new String[result.getLength()];
			HashSet<Integer> breakpoints=new HashSet<Integer>();
			HashSet<Integer> noStepping=new HashSet<Integer>();
			int [] fullAutomation=new int[result.getLength()]; // tells after which line full automation is required
			int [] fastForward=new int[result.getLength()]; // tells after which line fast forward is required

			double [] stepPoints=new double[result.getLength()];

			// Fills both code builders and every per-line array, and returns the total of all line
			// weights.
			lineWeightsSum = processLineAttributes(result, realCodeBuilder, visibleCodeBuilder,
					lineWeights, occurrences, lineWeightsSum, lineDescriptions, lineDescriptionCaptions,
					fullAutomation, fastForward, breakpoints, noStepping);
			
			// Add extra hidden code lines, which are added without weight
			expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+
        			exerciseName+"']/HiddenCode/Line");
			
            result=(NodeList)expr.evaluate(getXMLDocument(),
    			  XPathConstants.NODESET);
            
		    StringBuilder hiddenCodeBuilder=new StringBuilder();
		    // Hidden code always starts with a newline and each hidden line ends with one, so with
		    // no hidden lines it is just "\n".
		    hiddenCodeBuilder.append("\n");
		    if (result!=null)
		    for (int i=0; i<result.getLength(); i++) 
		    		hiddenCodeBuilder.append(result.item(i).getAttributes().getNamedItem("text").getNodeValue()+"\n");
		    
		    // Load exercise settings from the course, round and exercise levels
			Settings settings=new Settings();
			// allowed starts with every flag off, tutorial mode included, so only settings marked
			// enabled at some level turn a feature on.
			Settings allowed=new Settings(); allowed.allTrue(false);
			allowed.tutorialMode=false;
		    expr=xpath.compile("//Course[@name='"+courseName+
	                "']/Settings/Setting");
			// Settings are read at course level, then round level, then exercise level, so a value
			// given at a deeper level is applied last.
			NodeList settingsResult=(NodeList)expr.evaluate(getXMLDocument(), XPathConstants.NODESET);
			settings.readFromXML(settingsResult, "value");
			allowed.readFromXML(settingsResult, "enabled");
			
				expr=xpath.compile("//Course[@name='"+courseName+
                "']/Round[@name='"+roundName+"']/Settings/Setting");
			settingsResult=(NodeList)expr.evaluate(getXMLDocument(), XPathConstants.NODESET);
			settings.readFromXML(settingsResult, "value");
			allowed.readFromXML(settingsResult, "enabled");
			
			expr=xpath.compile("//Course[@name='"+courseName+
                "']/Round[@name='"+roundName+"']/Exercise[@name='"+exerciseName+"']/Settings/Setting");
			settingsResult=(NodeList)expr.evaluate(getXMLDocument(), XPathConstants.NODESET);
			settings.readFromXML(settingsResult, "value");
			allowed.readFromXML(settingsResult, "enabled");
			
			HashSet<String> classesToShow=null;
			int startLine=-1;
			String args=null;
			expr=xpath.compile("//Course[@name='"+courseName+
					                "']/Round[@name='"+roundName+"']/Exercise[@name='"+
					                exerciseName+"']/Code");
			result=(NodeList)expr.evaluate(getXMLDocument(),
	              XPathConstants.NODESET);
			// A Code element is required; without one, item(0) is null and the method returns null
			// through the catch.
			if (result.item(0).getAttributes().getNamedItem("showClasses")!=null) { // Are classes shown
				classesToShow=new HashSet<String>();
				// Spaces are removed before splitting, so "A, B" gives {"A", "B"}; an empty
				// attribute gives a set holding one empty string.
				String classesText=result.item(0).getAttributes().getNamedItem("showClasses").
					getNodeValue().trim().replace(" ", "");
				String[] splitNames=classesText.split(",");
				for (String name: splitNames) {
					classesToShow.add(name);
				}
		    }
			// startLine stays -1 when the attribute is absent.
			if (result.item(0).getAttributes().getNamedItem("startLine")!=null) // where does the debugging start
				startLine=Integer.valueOf(result.item(0).getAttributes().getNamedItem("startLine").getNodeValue());
			if (result.item(0).getAttributes().getNamedItem("args")!=null) // start arguments (if none, null) 
				args=result.item(0).getAttributes().getNamedItem("args").getNodeValue();
			
			int maxPoints=0, totalJumps=0, initialJumps=0, yellowError=0, questionMax=0, tutorialMax=-1;
			int tipsAvailable=0, freeTips=0, tipDecrement=0, totalPoints=0;
			/* First load the description */
			expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+exerciseName+"']/Description");
			result=(NodeList)expr.evaluate(getXMLDocument(),
					XPathConstants.NODESET);
			String description="";
			// The Description element is serialized, its own tags are stripped and the rest is
			// wrapped in a minimal HTML page. Without a Description element the text stays empty.
			if (result.getLength()>0) {
				// XML parser changes the "<BR>" to "<BR/>" while parsing.
				description +="<HTML><HEAD><TITLE></TITLE></HEAD><BODY>";
			    description +=Utils.nodeToString(result.item(0)).replace("<BR/>", "<BR>").replace("<Description>", "").
			            replace("</Description>", "").trim();
			    description +="</BODY></HTML>";
			}

			// Total points come from the maxPoints attribute of the exercise element
			expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+exerciseName+"']");
			result=(NodeList)expr.evaluate(getXMLDocument(),
			  XPathConstants.NODESET);
			// This maxPoints, on the Exercise element, becomes the total maximum. The Points
			// element's own maxPoints drives the step-point split.
			if (result.getLength()>0) {
				Node pointNode=result.item(0);
				if (pointNode.getAttributes().getNamedItem("maxPoints")!=null) {
				   totalPoints=Integer.valueOf(pointNode.getAttributes().getNamedItem("maxPoints").getNodeValue());
				}
			}

			expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+exerciseName+"']/Points");
            result=(NodeList)expr.evaluate(getXMLDocument(),
			  XPathConstants.NODESET);
            // When a Points element exists, its maxPoints and totalJumps attributes are required.
            // The other attributes are optional and default to 0, except tutorialMaxPoints.
            if (result.getLength()>0) {
            	Node pointNode=result.item(0);
            	maxPoints=Integer.valueOf(pointNode.getAttributes().getNamedItem("maxPoints").getNodeValue());
            	totalJumps=Integer.valueOf(pointNode.getAttributes().getNamedItem("totalJumps").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("initialJumps")!=null)
           			initialJumps=Integer.valueOf(pointNode.getAttributes().getNamedItem("initialJumps").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("yellowDecrement")!=null)
           		    yellowError=Integer.valueOf(pointNode.getAttributes().getNamedItem("yellowDecrement").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("tutorialMaxPoints")!=null)
           		    tutorialMax=Integer.valueOf(pointNode.getAttributes().getNamedItem("tutorialMaxPoints").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("hintDecrement")!=null)
           			tipDecrement=Integer.valueOf(pointNode.getAttributes().getNamedItem("hintDecrement").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("hintsAvailable")!=null)
           			tipsAvailable=Integer.valueOf(pointNode.getAttributes().getNamedItem("hintsAvailable").getNodeValue());
           		if (pointNode.getAttributes().getNamedItem("freeHints")!=null)
           			freeTips=Integer.valueOf(pointNode.getAttributes().getNamedItem("freeHints").getNodeValue());
            }
            // tutorialMax defaults to -1, so without tutorialMaxPoints (or with a negative one) it
            // is maxPoints.
            if (tutorialMax<0)
            	tutorialMax=maxPoints;

            // Sum of the points given by the questions on the code lines
            expr=xpath.compile("sum(//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+
                    exerciseName+"']/Code/Line/Question/@points)");
            // XPath sum yields a number, read here as its string form. With no questions it is
            // "0". A fractional total such as "2.5" fails Integer.valueOf, and the method then
            // returns null.
            questionMax=Integer.valueOf((String)expr.evaluate(getXMLDocument(), XPathConstants.STRING));

    		// The normalizing factor: each line's share of jumps times its share of weight, added
    		// over all lines.
    		double sum=0;
    		
    		/* Occurrences tell how many times a line is expected to be stepped.
    		 * The points not given by questions are divided between the lines by weight. */
    		
    		for (int i=0; i<lineWeights.length; i++) 
    			sum+=occurrences[i]/totalJumps*(lineWeights[i]/lineWeightsSum);
    		
    		// Each expected step of a line earns its share of maxPoints minus the question points,
    		// so occurrences times stepPoints adds up to that amount over all lines. Example:
    		// weights 1 and 1, occurrences 1 and 2, totalJumps 3 and lineWeightsSum 2 give sum
    		// 0.5. With maxPoints 10 and questionMax 1, each step earns 3, so the lines give 3 and
    		// 6, which is 9 in total. Lines with negative occurrences keep the default 0.
    		for (int i=0; i<lineWeights.length; i++) {
    			if (occurrences[i]==0)
    				stepPoints[i]=0;
    			else if (occurrences[i]>0)
    			    stepPoints[i]=occurrences[i]/totalJumps*
    			        (lineWeights[i]/lineWeightsSum)/sum/occurrences[i]*(maxPoints-questionMax);
    		}
    		
    		Exercise exercise= generateExercise(exerciseName, exerciseId, noSubmit, realCodeBuilder, visibleCodeBuilder,
    				fullAutomation, fastForward, stepPoints, hiddenCodeBuilder, settings, allowed,
    				maxPoints, totalJumps, initialJumps, yellowError, description);
    		// Applied after construction, as are the per-line extras below, because the
    		// constructor does not take them.
    		exercise.setTutorialMaximum(tutorialMax);
    		exercise.setTipSettings(freeTips, tipsAvailable, tipDecrement);
    			
    		exercise.setLineDescriptions(lineDescriptions);
    		exercise.setLineDescriptionCaptions(lineDescriptionCaptions);
    		exercise.setClassesToShow(classesToShow);
    		exercise.setStartLine(startLine); 
    		exercise.setTotalMaxPoints(totalPoints);
    		
    		// The line indices are zero-based positions in the Code element, collected by
    		// processLineAttributes.
    		for (Integer i: breakpoints)
    			exercise.addBreakpoint(i);
    		
    		for (Integer i: noStepping)
    			exercise.addNoStepping(i);
    		
    		if (args!=null)
    			exercise.setStartupParameter(args);
    		
    		// The same Line list is queried again, so index i lines up with the arrays built
    		// earlier.
    		expr=xpath.compile("//Course[@name='"+courseName+
                    "']/Round[@name='"+roundName+"']/Exercise[@name='"+
                    exerciseName+"']/Code/Line");
    		result=(NodeList)expr.evaluate(getXMLDocument(),
      			  XPathConstants.NODESET);
    		
    		/* Add info texts and questions to the lines (if such exist) */
    		for (int i=0; i<result.getLength(); i++) {
    			// The info text and questions are attached by line index; a line may have several
    			// Question children.
    			if (result.item(i).getAttributes().getNamedItem("info")!=null)
    			    exercise.setInfo(result.item(i).getAttributes().getNamedItem("info").getNodeValue(), i);
    			processQuestions(result, exercise, i);
    		}
            
			return exercise;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the exercise XML file.
	 * Also determines the exercise type according to the root node attributes.
	 */
	public static void loadXML(String courseID) {
		  // Parses at most once. After a successful load, later calls return immediately until
		  // resetExercises clears XMLDoc.
		  if (XMLDoc!=null)
			  return;
		  
		  // Outside applet mode the course id is ignored, so only the generic file names are
		  // tried.
		  if (!MainApplet.isInAppletMode())
			  courseID="";
		  
		  try {
			builtInExercisesInUse=false;
			address=address.replace("\\", "/");
			// An address that ends in neither "/" nor ".xml" is treated as a directory.
			if (!address.endsWith("/") && !address.endsWith(".xml"))
				address+="/";
			URL u=null;
			if (courseID.length()>0) 
		           courseID="_"+courseID;
			// Example: course "c1" and locale language "fi" give "exercises_c1_fi.xml" and then
			// "exercises_c1.xml". Outside applet mode they are "exercises_fi.xml" and
			// "exercises.xml".
			String postfix1="exercises"+courseID+"_"+Locale.getDefault().getLanguage()+".xml";
			String postfix2="exercises"+courseID+".xml";
			if (address.endsWith(".xml")) {
				postfix1="";
				postfix2="";
			}
			// Any address starting with "http", in any letter case and https included, is checked
			// over HTTP; everything else is treated as a local path.
			if (address.toLowerCase().startsWith("http")                || 
				(address.equals("/") && MainApplet.isInAppletMode()))
				u=checkURL(postfix1, postfix2);
			else
				u=checkFile(postfix1, postfix2);
			
			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			XMLDoc = builder.parse(u.toString().replace("file://", ""));
		
	        // Test if the root element is a known one. If not, show error popup
	        Element root = XMLDoc.getDocumentElement();
	        // The root must have one of three accepted element names. Otherwise an error dialog is
	        // shown, the document is dropped and an Error is thrown. Being an Error and not an
	        // Exception, it escapes the catch below and reaches the caller.
	        if (root!=null && !root.getNodeName().equals("Vislaamo") && 
	        					!root.getNodeName().equals("PrivaLor") &&
	        					!root.getNodeName().equals("Vissleriet")){	        	
	        	JOptionPane.showMessageDialog(
	    				MainWindow.mainFrame,
	    				Utils.getTranslatedString("info.incorrect_XML"),
	    				Utils.getTranslatedString("info.error_title"),
	    				JOptionPane.ERROR_MESSAGE, null);
	        	XMLDoc = null;
	        	// Abort loading; the document cannot be used.
	        	throw new UnsupportedClassVersionError();
	        }
	        
	        // Test if XML version is compatible with the one that the software supports
	        
	        if (root!=null && root.getAttributes() == null
	        		|| root.getAttributes().getNamedItem("version")==null
	        		|| !isVersionCompatible(
	        		root.getAttributes().getNamedItem("version").getNodeValue())){	        	
	        	JOptionPane.showMessageDialog(
	    				MainWindow.mainFrame,
	    				Utils.getTranslatedString("info.incorrect_XML"),
	    				Utils.getTranslatedString("info.error_title"),
	    				JOptionPane.ERROR_MESSAGE, null);
	        	XMLDoc = null;
	        	// Abort loading; the document cannot be used.
	        	throw new UnsupportedClassVersionError();
	        } 
	        	
	        
	        // Other add-ons according to app mode
	        if (root!=null && root.getAttributes()!=null && !MainApplet.isInAppletMode()) {
	        	// Set exercise type and server
		        SubmittableExercise.exerciseType=SubmittableExercise.ExerciseTypes.NONE;
		        if (root.getAttributes().getNamedItem("submitType")!=null) {
		        	String submitType=root.getAttributes().getNamedItem("submitType").getNodeValue();
		        	SubmittableExercise.exerciseType=SubmittableExercise.stringToType(submitType);
		        }
		        
		        SubmittableExercise.server="";
		        if (root.getAttributes().getNamedItem("submitURL")!=null)
		        	SubmittableExercise.server=root.getAttributes().getNamedItem("submitURL").getNodeValue();
	        }
	        
		} catch(Exception e) {
			// Any Exception while locating or parsing the file leaves no document and shows
			// nothing, so loadExercise later returns null.
			XMLDoc = null;
		}
		

	}
	
	/**
	 * Appends each line's text to realCode and its visible attribute (or text, if absent) to
	 * visibleCode. Lines are joined by "\n" with none after the last. The per-index arrays are
	 * filled, and lineWeightsSum is returned with every line weight added. Defaults are weight 1,
	 * occurrences 1 and -1 for both automation arrays.
	 */
	private static double processLineAttributes(NodeList result, StringBuilder realCode, StringBuilder visibleCode, double []lineWeights, double []occurrences, double lineWeightsSum, String[] lineDescriptions, String[]lineDescriptionCaptions, int[] fullAutomation, int[] fastForward,
			HashSet<Integer> breakpoints, HashSet<Integer> noStepping) {
		for (int i=0; i<result.getLength(); i++) {
			occurrences[i]=1; //to be overwritten below if attributes
			fullAutomation[i]=-1;
			fastForward[i]=-1;
			Node node=result.item(i);
			realCode.append(node.getAttributes().getNamedItem("text").getNodeValue());
			if (node.getAttributes().getNamedItem("visible")!=null) 
				visibleCode.append(node.getAttributes().getNamedItem("visible").getNodeValue());
			else
				visibleCode.append(node.getAttributes().getNamedItem("text").getNodeValue());
			
			/* Attribute is point weight that determines the amount of points awarded from the line */
			if (node.getAttributes().getNamedItem("pointWeight")!=null) {
				lineWeights[i]=Double.valueOf(node.getAttributes().getNamedItem("pointWeight").getNodeValue());
				// Weight 0 clears occurrences. An explicit occurrences attribute, read later,
				// still overrides this.
				if (lineWeights[i]==0)
					occurrences[i]=0;
			}
			else
				lineWeights[i]=1;
			
			/* Line description from the description attribute; a <Description> child element
			 * overrides it. */
			if (node.getAttributes().getNamedItem("description")!=null)
				lineDescriptions[i]=node.getAttributes().getNamedItem("description").getNodeValue();
			
			// A Description child replaces the description attribute; if there are several, the
			// last one wins.
			if (node.getChildNodes().getLength()>0) 
				for (int j=0; j<node.getChildNodes().getLength(); j++) {
					if (node.getChildNodes().item(j).getNodeName().equals("Description"))
						lineDescriptions[i]=Utils.nodeToString(node.getChildNodes().item(j)).replace("<Description>", "").replace("</Description>", "");
				}
			
			if (node.getAttributes().getNamedItem("linkCaption")!=null)
				lineDescriptionCaptions[i]=node.getAttributes().getNamedItem("linkCaption").getNodeValue();

			// Boolean.valueOf counts only "true", ignoring case, so any other value leaves the
			// line out of the set.
			if (node.getAttributes().getNamedItem("breakpoint")!=null && Boolean.valueOf(node.getAttributes().getNamedItem("breakpoint").getNodeValue()))
				breakpoints.add(i);	
			
			if (node.getAttributes().getNamedItem("noStepping")!=null && Boolean.valueOf(node.getAttributes().getNamedItem("noStepping").getNodeValue()))
				noStepping.add(i);	
			
			/* Attribute gives the number of occurrences of the line */
			if (node.getAttributes().getNamedItem("occurrences")!=null) 
				occurrences[i]=Integer.valueOf(node.getAttributes().getNamedItem("occurrences").getNodeValue());
			
			if (node.getAttributes().getNamedItem("fullAutomationAfter")!=null) 
				fullAutomation[i]=Integer.valueOf(node.getAttributes().getNamedItem("fullAutomationAfter").getNodeValue());
			
			if (node.getAttributes().getNamedItem("fastForwardAfter")!=null) 
				fastForward[i]=Integer.valueOf(node.getAttributes().getNamedItem("fastForwardAfter").getNodeValue());
		
		    /* Empty lines are not counted in the points or in occurrences */
			if (node.getAttributes().getNamedItem("text").getNodeValue().trim().equals("")) {
				lineWeights[i]=0;
				occurrences[i]=0;
			}
			
			// No newline after the last line, so both code strings have exactly one line per Line
			// element.
			if (i<result.getLength()-1) {
				realCode.append("\n");
		        visibleCode.append("\n");
			}
			
			/* Counts all weights to make the sum */
			lineWeightsSum+=lineWeights[i];
		}
		return lineWeightsSum;
	}

	/**
	 * Keeps only Option children, which also skips whitespace text nodes. Each option text is
	 * added in document order, and the text of every option marked correct goes to answer as well.
	 */
	private static void processMultichoice(Node questionNode, ArrayList<String> options, ArrayList<String> answer) {
		for (int k=0; k<questionNode.getChildNodes().getLength(); k++) {
			Node optionNode=questionNode.getChildNodes().item(k);
			if (!optionNode.getNodeName().equals("Option"))
				continue;
			
			options.add(optionNode.getAttributes().getNamedItem("text").getNodeValue());
			
			if (optionNode.getAttributes().getNamedItem("correct")!=null &&
					Boolean.valueOf(optionNode.getAttributes().getNamedItem("correct").getNodeValue()))
				answer.add(optionNode.getAttributes().getNamedItem("text").getNodeValue());
			
		}
	}

	/**
	 * Builds one Question for each Question child of the line. The "input" type takes its single
	 * answer from the answer attribute; every other type is read as multiple choice, and
	 * "checkbox" also sets checkboxes. Each question is passed to setQuestion with the same line
	 * index.
	 */
	private static void processQuestions(NodeList lines, Exercise exercise, int line) {
		for (int j=0; j<lines.item(line).getChildNodes().getLength(); j++) {
			  Node questionNode=lines.item(line).getChildNodes().item(j);

			  if (!questionNode.getNodeName().equals("Question"))
				  continue;
			  
			  ArrayList<String> options=new ArrayList<String>();
			  ArrayList<String> answer=new ArrayList<String>();
			  boolean checkboxes=false;
			  
			  // The type attribute is required on every Question; without it, the exception
			  // reaches loadExercise, which returns null.
			  if (questionNode.getAttributes().getNamedItem("type").getNodeValue().equals("input"))
				  answer.add(questionNode.getAttributes().getNamedItem("answer").getNodeValue());
			  else  //Multichoice
				  processMultichoice(questionNode, options, answer);
		      int points=0;
		      int width=0;
		      String noResult=null;
		      boolean atEnd=false;
		      //Check type
		      if (questionNode.getAttributes().getNamedItem("type").getNodeValue().equals("checkbox"))
			     checkboxes=true;
		      if (questionNode.getAttributes().getNamedItem("points")!=null)
		    	 points=Integer.valueOf(questionNode.getAttributes().getNamedItem("points").getNodeValue());
		      // Without a title attribute, the translated default caption is used.
		      String title=Utils.getTranslatedString("info.question");
		      if (questionNode.getAttributes().getNamedItem("title")!=null)
		    	  title=questionNode.getAttributes().getNamedItem("title").getNodeValue();
		      if (questionNode.getAttributes().getNamedItem("noResult")!=null)
		    	  noResult=questionNode.getAttributes().getNamedItem("noResult").getNodeValue();
		      if (questionNode.getAttributes().getNamedItem("atEnd")!=null)
		    	  atEnd=Boolean.valueOf(questionNode.getAttributes().getNamedItem("atEnd").getNodeValue());
		      if (questionNode.getAttributes().getNamedItem("width")!=null)
			      width=Integer.valueOf(questionNode.getAttributes().getNamedItem("width").getNodeValue());
		      Question question= new Question(questionNode.getAttributes().getNamedItem("text").getNodeValue(),
		    		  title, noResult, answer, options, checkboxes, atEnd, points, width, exercise);
		      exercise.setQuestion(question, line);
			}
	}

	/**
	* Resets the exercises to their initial data and
	* forces a reload.
	*/
	public static void resetExercises() {
		// Clearing the document makes the next loadXML parse again. The address goes back to the
		// setting, which undoes normalization and any setAddress call.
		XMLDoc=null;
		address=Utils.getSettingString("exercise_url", "");
	}
	
	/** Sets the address of the exercise file used by the program. */
	public static void setAddress(String addressURL) {
		// Only takes effect on the next parse, which happens only while XMLDoc is null, for
		// example after resetExercises.
		address=addressURL;
	}
}
