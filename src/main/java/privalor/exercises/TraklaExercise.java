/*
 * Submits a result to an exercise server as a multipart form and reads the server's XML reply.
 * setParameters stores the random seed and checksum that submit sends with the points, so it must
 * be called first for those fields to carry real values; otherwise they stay 0 and null. The
 * reply's param elements become a name-to-value map, and its status entry chooses the success or
 * error dialog.
 */
package privalor.exercises;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import privalor.ClientHttpRequest;
import privalor.Settings;
import privalor.Utils;
import privalor.gui.MainWindow;

public class TraklaExercise extends SubmittableExercise{
	// These parameters are needed by the submit method
	private long randomSeed;
	private String checksum;
	public TraklaExercise(String name, String code, String hiddenCode, String visibleCode, String description, Settings settings, Settings allowedSettings, String id, int maxPoints, int totalJumps, int initialJumps, double[] lineWeights, int yellowDecrement, int[] fullAutomationAfter, int[] fastForwardAfter) {
		super(name, code, hiddenCode, visibleCode, description, settings, allowedSettings, id, maxPoints, totalJumps, initialJumps, lineWeights, yellowDecrement, fullAutomationAfter, fastForwardAfter);
	}
	
	public void setParameters(long randomSeed, String checksum) {
		this.randomSeed = randomSeed;
		this.checksum = checksum;
	}

	@Override
	public void submit(int points, String userId, String feedback) {
		final String successMessage = Utils.getTranslatedString("trakla.submission_ok");
		final String errorMessage = Utils.getTranslatedString("trakla.submission_failed");
		final String errorTitle = Utils.getTranslatedString("info.error_title");
		final String title = Utils.getTranslatedString("info.title");
		try {
			addEvent("SUBMIT");
			URLConnection con = new URL(SubmittableExercise.server).openConnection();
			ClientHttpRequest req = new ClientHttpRequest(con);
			req.setParameter("user_id", userId);
			req.setParameter("points", points);
			req.setParameter("maximum_points", getMaximumPoints()+"");
			req.setParameter("random_seed", randomSeed);
			req.setParameter("submit_checksum", checksum);
			req.setParameter("exercise_id", getExerciseId());
			// Constant fields sent with every submission.
			req.setParameter("page", "Submit");
			req.setParameter("exercise_class", "");
			req.setParameter("service", "direct");
			req.setParameter("component", "form");
			// Servers whose address contains "trakla" get neither feedback nor time here;
			// showSubmitDialog sends their feedback through Utils.submitExerciseFeedback instead.
			if(!SubmittableExercise.server.contains("trakla")) {
				req.setParameter("feedback", feedback);
				req.setParameter("time", getTotalTime());
			}
			// Names the form fields, including the file part added below.
			req.setParameter("formids", "user_id,exercise_id,points,maximum_points,random_seed,submit_checksum,exercise_class,file");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file holds the event log, a line such as "Points: 7/10" and the system
			// information, encoded as ISO-8859-1.
			out.write((getEvents() + "\nPoints: " + points + "/" + getMaximumPoints() + "\n" + Utils.getSystemInformation()).getBytes("ISO-8859-1"));
			req.setParameter("file", "file.obj", new ByteArrayInputStream(out.toByteArray()));
			InputStream is = req.post();
			// The response comes from the network, so external entities are not resolved
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
	        Document response = db.parse(is);
	        NodeList params = response.getElementsByTagName("param");
	        HashMap<String, String> responseMap = new HashMap<String, String>();
	        // Each param element adds its name and value; a repeated name keeps the last value.
	        for(int i = 0; i < params.getLength(); i++) {
	        	Element param = (Element)params.item(i);
	        	responseMap.put(param.getAttribute("name"), param.getAttribute("value"));
	        }
	        // Only the first message element and the first feedback element are kept, under the
	        // keys response_message and response_feedback.
	        NodeList message = response.getElementsByTagName("message");
	        if(message.getLength() > 0) {
	        	responseMap.put("response_message", message.item(0).getTextContent());
	        }
	        NodeList feedbackNodes = response.getElementsByTagName("feedback");
	        if(feedbackNodes.getLength() > 0) {
	        	responseMap.put("response_feedback", feedbackNodes.item(0).getTextContent());
	        }
	        // A status other than ERROR or OK shows nothing. A reply without a status param makes
	        // get return null, and the resulting exception ends in the generic error dialog below.
	        if(responseMap.get("status").equals("ERROR")) {
	        	JOptionPane.showMessageDialog(MainWindow.mainFrame, errorMessage + "\n\n" + responseMap.get("response_message"), errorTitle, JOptionPane.ERROR_MESSAGE, null);
	        }
	        else if(responseMap.get("status").equals("OK")){
	        	JOptionPane.showMessageDialog(MainWindow.mainFrame, successMessage, title, JOptionPane.INFORMATION_MESSAGE, null);
	        }
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MainWindow.mainFrame, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE, null);
			e.printStackTrace();
		} 
	}

}
