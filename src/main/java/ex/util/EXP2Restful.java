/*
 * Translates switch-card operations into HTTP requests against a card's REST service, and runs
 * them. EXP_2_Rest maps an operation's opcode and arguments to a RestREQ holding a method, a path
 * and a body. send_rest_req sends any RestREQ to the client's address and port and returns the
 * reply text. Each switch helper builds one fixed path under /card/slot<chassis>_<slot>/. When
 * Card_Use_RestAPI rejects the client, the helper sends nothing and returns false, 0, an empty
 * string or an empty array. Otherwise it turns the reply into its result with Integer.parseInt or
 * String2IntAry. The image getters skip send_rest_req and decode the reply stream with ImageIO.
 */
package ex.util;

import ex.Client;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;

public class EXP2Restful {
//**************************************************//
// Returns false when the client uses port 7117	//
//**************************************************//

static public boolean Card_Use_RestAPI(Client client) {
	// The port is the only thing checked; the client's address plays no part in the decision.
	if (client.getPort() == 7117) {
		return false;
	}
	return true;
}

/**
 * Plain holder for one request: the HTTP method name, the path appended after host and port, and
 * the body text. send_rest_req writes the body only for PUT.
 */
public static class RestREQ {
	  /**
	   * Method name passed straight to HttpURLConnection.setRequestMethod, so it must be one that
	   * class accepts.
	   */
	  private String httpReq;
      private String httpURLPath;
      /**
       * Body text; it is ignored for GET requests.
       */
      private String httpData;

      public RestREQ() {
    	// Starting every field at the empty string means the getters return non-null values until
    	// a setter is handed null.
    	httpReq = "";
    	httpURLPath = "";
    	httpData = "";
      }

      public RestREQ(String req, String path, String data) {
    	// Delegates to the setters so both constructors fill the same three fields.
    	setReq(req);
    	setPath(path);
    	setData(data);
      }
      
      public void setReq(String req) {
    	  httpReq = req;
      }

      public void setPath(String path) {
    	  httpURLPath = path;
      }
            
      public void setData(String data) {
    	  httpData = data;
      }
      
      public String getReq() { 
    	  return httpReq;
      }

      public String getPath() {
    	  return httpURLPath;
      }
            
      public String getData() {
    	  return httpData;
      }
}

public static RestREQ EXP_2_Rest(Client.Operation Op, int slot, int chassis) {
	// If the opcode matches no case, these empty defaults survive, so the caller gets a RestREQ
	// with an empty method and path.
	String rest_url = "";
	String req = "";
	// Default body for operations that set none; only PUT requests send it, so PUT cases without
	// their own data, such as wait_for_debounce or reset, send the text 0.
	String data = "0";
	String board = "";
	// Positional arguments of the operation; each case reads only the indexes it needs and casts
	// them to the type it expects.
	Object[] objs = Op.getArgs();
    String slotnum = Integer.toString(slot);
	String chassisnum = Integer.toString(chassis); 
	RestREQ retReq = new RestREQ();
	
	// Example: slot 3 in chassis 1 gives /card/slot1_3/switch_0_0/, the prefix for every case
	// except the three common ones at the end.
	String base_url = "/card/slot" + chassisnum + "_" + slotnum + "/switch_0_0/";

	switch (Op.getOpcode()) {
	case 65536:
		rest_url = base_url;
		req = "GET";
		break;
	case 65539:
		rest_url = base_url + "is_debounced";
		req = "GET";
		break;
	case 65540:
		rest_url = base_url + "wait_for_debounce";
		req = "PUT";
		break;
	case 65559:
		// This opcode and 65582 both produce a GET on odometers/, so they reach the same endpoint.
		rest_url = base_url + "odometers/";
		req = "GET";
		break;
	case 65560:
		rest_url = base_url + "odometers/";
		req = "PUT";
		// Body is a JSON array of two arrays built from objs[0] and objs[1]; e.g. {1,2} and {3}
		// become [[1,2],[3]].
		data = new JSONArray().put(IntArray2JSON((int[])objs[0])).put(IntArray2JSON((int[])objs[1])).toString();
		break;
	case 65561:
		// String.valueOf turns the board argument into a path segment whatever its type, e.g.
		// Integer 2 gives parallel_io/2/input.
		board = String.valueOf(objs[0]);
		rest_url = base_url + "parallel_io/" + board + "/input";
		req = "GET";
		break;
	case 65562:
		board = String.valueOf(objs[0]); 
		// The value to write is sent as its plain string form, not wrapped in JSON.
		data = String.valueOf(objs[1]);
		rest_url = base_url + "parallel_io/" + board + "/output";
		req = "PUT";
		break;
    case 65563:
    	board = String.valueOf(objs[0]);
		rest_url = base_url + "parallel_io/" + board + "/output_mask";
		req = "GET";
		break;
	case 65564:
		board = String.valueOf(objs[0]); 
		data = String.valueOf(objs[1]);
		rest_url = base_url + "parallel_io/" + board + "/output_mask";
		req = "PUT";
		break;
	case 65567:
		board = String.valueOf(objs[0]);
		rest_url = base_url + "states/" + board + "/load";
		req = "PUT";
		break;
	case 65569:
		board = String.valueOf(objs[0]);
		rest_url = base_url + "states/" + board + "/state";
		req = "GET";
		break;
	case 65570:
		board = String.valueOf(objs[0]);
		rest_url = base_url + "states/" + board + "/erase";
		req = "PUT";
		break;
	case 65571:
		board = String.valueOf(objs[0]); 
		rest_url = base_url + "parallel_io/" + board + "/output";
		req = "GET";
		break;
	case 65575:
		board = String.valueOf(objs[0]);
		rest_url = base_url + "relay_ids";
		req = "GET";
		break;
	case 65578:
		rest_url = base_url + "coil_states";
		req = "PUT";
		// Only objs[2] is read here; the coil states go out as a flat JSON array of ints.
		data = IntArray2JSON((int[])objs[2]).toString();	
		break;
	case 65579:
		rest_url = base_url + "coil_states";
		req = "GET";
		break;
	case 65580:
		board = String.valueOf(objs[0]);
		rest_url = base_url + "states/" + board + "/state";
		req = "PUT";
		// objs[0] picks the board in the path and objs[1] holds the int array sent as the new
		// state.
		data = IntArray2JSON((int[])objs[1]).toString();
		break;
	case 65582:
		rest_url = base_url + "odometers/";
		req = "GET";
		break;
	case 65583:
		rest_url = base_url + "odometers/";
		req = "PUT";
		// Here the body is taken as-is and must already be a String, or the cast throws
		// ClassCastException.
		data = (String)objs[0];
		break;
	case 2147418116:
		req = "GET";
		// These last three opcodes address the card's common/ branch instead of the switch_0_0
		// prefix.
		rest_url = "/card/slot" + chassisnum + "_" + slotnum + "/common/version";
		break;
	case 2147418117:
		req = "GET";
		rest_url = "/card/slot" + chassisnum + "_" + slotnum + "/common/model";
		break;
	case 2147418127:
		req = "PUT";
		rest_url = "/card/slot" + chassisnum + "_" + slotnum + "/common/reset";	
		break;
	}
	// Data is always set, even for GET, where send_rest_req never sends it.
	retReq.setReq(req);
	retReq.setPath(rest_url);
	retReq.setData(data);
	
    return retReq;
}

public static String send_rest_req(Client client, RestREQ restReq, Client.Operation Op) throws IOException {	
	String data = "";
	int port = client.getPort();
	InetAddress addr = client.getInetAddress();
	String urlpath = "http://" + addr.getHostAddress() + ":" + Integer.toString(port) + restReq.getPath();
	URL url = new URL(urlpath);
    HttpURLConnection connec = (HttpURLConnection) url.openConnection();

	// Output is enabled for every request, even though only the PUT branch below writes a body.
	connec.setDoOutput(true); 
    // A method name HttpURLConnection does not accept, such as the empty string left by an
    // unmatched opcode, makes this throw ProtocolException, which is an IOException.
    connec.setRequestMethod(restReq.getReq());
    connec.setRequestProperty("Content-Type", "application/json");
    
	if (restReq.getReq() == "PUT") {
		// The body is written and the stream closed before getResponseCode, because the response
		// can only be read after the whole request has been sent.
		data = restReq.getData();
		OutputStreamWriter out = new OutputStreamWriter(connec.getOutputStream());
		out.write(data);
		out.close();
	}
	
	// Any status other than 200 yields null. Callers that pass the result to Integer.parseInt then
	// get a NumberFormatException, and String2IntAry turns it into null.
	if (connec.getResponseCode() != 200) {
		connec.disconnect();
        return null;
	}
		
	// Only GET replies are read. A successful PUT returns the body it sent, because data still
	// holds that text.
	if (restReq.getReq() == "GET") {
		BufferedReader rd = new BufferedReader(new InputStreamReader(
		connec.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line;
        	while ((line = rd.readLine()) != null) {
            	// Lines are joined with no separator, so a reply spread over several lines comes
            	// back as one line.
            	sb.append(line);
        }
        rd.close();
        data = sb.toString();
	}

	connec.disconnect();
	return data;
}

static public String GetCardDcf(Client client, int slot, int chassis) throws IOException {
	String slotnum = Integer.toString(slot);
	String chassisnum = Integer.toString(chassis); 
	// Unlike the switch helpers, this call does not check Card_Use_RestAPI and always sends the
	// GET.
	String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/dcf";
	RestREQ restReq = new RestREQ();
	restReq.setReq("GET");
	restReq.setPath(urlpath);
	return send_rest_req(client, restReq, null);
}

// Known image names are fetched from display_images, anything else falls back to the generic display image.
static public Image GetCardImage(Client client, int slot, int chassis, String name) throws IOException {
	int port = client.getPort();
	InetAddress addr = client.getInetAddress();	
    String slotnum = Integer.toString(slot);
	String chassisnum = Integer.toString(chassis); 
	String urlpath = "http://" + addr.getHostAddress() + ":" + Integer.toString(port) + "/card/slot" + chassisnum + "_" + slotnum + "/switch/";

	// Hyphens become underscores before matching, so sp4t-1 matches sp4t_1.
	name = name.replaceAll("-", "_");
	// Names not in this list fall through to the generic display path.
	if (name.equals("dual_spdt_2") || name.equals("sp4t_1") || name.equals("sp6t_1") || name.equals("transfer_2") || name.equals("spdt_1")  || name.equals("dual_spdt_1")  || name.equals("pio_corner")  || name.equals("pio_edge")  || name.equals("pio_center")  || name.equals("pio_button")) {
		urlpath = urlpath + "display_images/" + name;		
	}
	else {
		urlpath = urlpath + "display"; 
	}
				
	URL url = new URL(urlpath);
	// ImageIO.read returns null when no installed reader recognises the reply, so callers may
	// receive a null Image.
	return ImageIO.read(url.openStream());
}

static public Image GetMainBoardImage(Client client, int slot, int chassis) throws IOException {
	int port = client.getPort();
	InetAddress addr = client.getInetAddress();
    String slotnum = Integer.toString(slot);
	String chassisnum = Integer.toString(chassis); 
	// The mainboard image comes straight from the card, with no port check or name handling.
	String urlpath = "http://" + addr.getHostAddress() + ":" + Integer.toString(port) + "/card/slot" + chassisnum + "_" + slotnum + "/switch/mainboard";
	URL url = new URL(urlpath);
	return ImageIO.read(url.openStream());
}

static public Image GetDaughterBoardImage(Client client, int slot, int chassis) throws IOException {
	int port = client.getPort();
	InetAddress addr = client.getInetAddress();
    String slotnum = Integer.toString(slot);
	String chassisnum = Integer.toString(chassis); 
	// Same as the mainboard fetch, but it reads the daughterboard path.
	String urlpath = "http://" + addr.getHostAddress() + ":" + Integer.toString(port) + "/card/slot" + chassisnum + "_" + slotnum + "/switch/daughterboard";
	URL url = new URL(urlpath);
	return ImageIO.read(url.openStream());
}

static public Boolean switchGetSelfTestSupported(Client client, int slot, int chassis) throws IOException {
	String resp;
	boolean supported = false;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/supported";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Only the exact text True counts; a null reply from a non-200 status, or any other text,
		// leaves the result false.
		if ("True".equals(resp)) {
			supported = true;
		}
	}
	return supported;
}

static public void switchSelfTestInitiate(Client client, int slot, int chassis) throws IOException {
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/initiate";
		// A calibrate query is made first, and its answer decides which endpoint starts the test.
		String urlpathProd = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/production_setup/calibrate";
		RestREQ restReqProd = new RestREQ();
		restReqProd.setReq("GET");
		restReqProd.setPath(urlpathProd);
		
		String resp = send_rest_req(client, restReqProd, null);
		// When the card answers True, the production run_test path replaces the normal initiate
		// path.
		if ("True".equals(resp)) {
			urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/production_setup/run_test";
		}
		
		RestREQ restReq = new RestREQ();
		restReq.setReq("PUT");
		restReq.setPath(urlpath);
		// The test is started by PUTting the text 1. The reply is ignored, so a non-200 status
		// passes silently.
		restReq.setData("1");
		
		send_rest_req(client, restReq, null);
	}
}

static public Boolean switchWaitforSelfTestInProgress(Client client, int slot, int chassis) throws IOException {
	String resp;
	boolean waitforSelfTestComplete = false;
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/in_progress";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// True means a test is still running, so callers can poll this until it returns false.
		if ("True".equals(resp)) {
			waitforSelfTestComplete = true;
		}
	}
	return waitforSelfTestComplete;
}

static public int switchGetSelfTestStatus(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/status";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Reply must be a bare decimal integer; a null or non-numeric reply throws
		// NumberFormatException.
		return Integer.parseInt(resp);
	}
	// The same 0 comes back when REST is not used, so a caller cannot tell that case apart from a
	// status of 0 by the value alone.
	return 0;
}

static public int[] switchGetSelfTestRelayStatus(Client client, int slot, int chassis) throws IOException {
	String resp;
	// An empty array is returned when REST is not used, and null when the reply is missing or is
	// not a JSON int array.
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/sft_result";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Example: a reply of [0,1,1] gives {0,1,1}.
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestRelayPathResStatus(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// Follows the same pattern as the relay status fetch, but reads sat_result.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/sat_result";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestRelayOdometer(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// Relay odometer results come back as a JSON int array, parsed the same way.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/odo_result";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestLowPathResVariation(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// Low-side path resistance variation results, parsed by String2IntAry like the other
		// result arrays.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/sat_low_result";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestHighPathResVariation(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// High-side counterpart of sat_low_result.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/sat_high_result";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestHighPathRes(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// High-line resistance results, with the same empty-array and null rules as the other
		// result arrays.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/scr_high_line";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public int[] switchGetSelfTestLowPathRes(Client client, int slot, int chassis) throws IOException {
	String resp;
	int[] respArry = new int[0];
	
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// Low-line resistance results, handled the same way as scr_high_line.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/scr_low_line";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		respArry = String2IntAry(resp);
	}
	return respArry;
}

static public void switchPutSelfTestThreshold(Client client, int slot, int chassis, int threshold) throws IOException {
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/cr_threshold";
		RestREQ restReq = new RestREQ();
		restReq.setReq("PUT");
		restReq.setPath(urlpath);
		// The threshold is sent as decimal text, e.g. 25 becomes the body 25.
		restReq.setData(Integer.toString(threshold));
		send_rest_req(client, restReq, null);
	}
}

static public int switchGetSelfTestThreshold(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/cr_threshold";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// The GET on the same cr_threshold path reads back the value the PUT wrote.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public String switchGetSerialNumber(Client client, int slot, int chassis) throws IOException {
	String resp;
	String serialNumber = "";
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/common/serial";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// The serial is passed through as the raw reply text; it is null on a non-200 status.
		serialNumber = resp;
	}	
	return serialNumber;
}

static public String switchGetFPGAVersion(Client client, int slot, int chassis) throws IOException {
	String resp;
	String fpgaVersion = "";
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/common/fpga_version";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// The FPGA version comes back as raw reply text, or null on a non-200 status.
		fpgaVersion = resp;
	}	
	return fpgaVersion;
}

static public String switchGetCPLDVersion(Client client, int slot, int chassis) throws IOException {
	String resp;
	String cpldVersion = "";
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/common/cpld_version";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// The CPLD version comes back as raw reply text, or null on a non-200 status.
		cpldVersion = resp;
	}	
	return cpldVersion;
}

static public int switchGetTotal_Switches(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		// Each test_statistics getter below reads one counter from this branch and parses it as an
		// int.
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_switches";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_Tested(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_tested";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Count of switches tested, as opposed to the total switch count above.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_Passed(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_passed";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// A non-200 reply makes parseInt throw rather than return a count.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_Failed(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_failed";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Failed count, with the same 0 fallback when REST is not used.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_Shorted(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics//total_shorted";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_Opened(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_opened";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Opened count, parsed from the total_opened reply.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_HighVal(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_highval";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// High-value count, parsed from the total_highval reply.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public int switchGetTotal_NotDetermined(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_nodet";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Count of results reported as total_nodet.
		return Integer.parseInt(resp);
	}
	return 0;
}
	
static public int switchGetTotal_Unknown(Client client, int slot, int chassis) throws IOException {
	String resp;
		
	if (Card_Use_RestAPI(client)) {
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis); 
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum + "/switch/self_test/results/test_statistics/total_unknown";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		resp = send_rest_req(client, restReq, null);
		// Unknown count, the last counter in the test_statistics group.
		return Integer.parseInt(resp);
	}
	return 0;
}

static public void lock() throws IOException {
	//empty method
}

//***********************************************//
// This method will convert the string to int[]	//
//***********************************************//

static public int[] String2IntAry (String text) {
	int[] intAry;
	
	try {
		// Any parse failure is caught below and yields null, including a null reply (it throws
		// NullPointerException) and an element that is not a number.
		JSONArray jAry = new JSONArray(text);
		intAry = new int[jAry.length()];
		for (int i = 0; i < jAry.length(); i++) {
			// getInt also takes numbers written as strings, e.g. ["4"] gives {4}, because org.json
			// converts them.
			intAry[i] = jAry.getInt(i);
		}
		return intAry;
	}
	catch(Exception e){
		// Null, rather than an empty array, marks bad input; callers pass it on unchanged.
		return null;
	}
}

static public JSONArray IntArray2JSON (int[] intArray) {
	JSONArray list;

	list = new JSONArray();
	// Example: {4,5} becomes [4,5]. A null array throws NullPointerException here.
	for (int i=0;i< intArray.length;i++){ 
		list.put(intArray[i]); 
	}
	return list;
}

}
