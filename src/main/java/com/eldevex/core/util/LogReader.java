package com.eldevex.core.util;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.rt.android.system.Device;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class uses logcat pipeline to search for incoming numbers
 */
public class LogReader {
	/**
	 * Defaults, used when the model matches none of the cases in setLogMatchingStrings. The fields
	 * are static and overwritten in place, so a model match holds for the life of the process.
	 */
	private static String LOG_STATEMENT_PRIORITY = "D";
	private static String LOG_STATEMENT_TAG = "CallCard";
	/**
	 * In logcat's default brief format, lines begin with "priority/tag", such as "D/CallCard(
	 * 123): ...". This prefix must match that start.
	 */
	private static String LOG_STATEMENT_PREFIX = LOG_STATEMENT_PRIORITY + "/" + LOG_STATEMENT_TAG;
	private static String LOG_STATEMENT_STATEMENT = "displayMainCallStatus: updatedNumber = ";
	
	/**
	 * This method sets log matching strings based off specific models.
	 * 
	 * @param aContext The application context
	 */
	private static void setLogMatchingStrings(Context aContext) {
		// Models are compared exactly, so any other model string leaves the current values in
		// place.
		String deviceModel = Device.instance().getDeviceName();

		// First set of devices
		if(!Text.isNull(deviceModel) && (
				Text.equals(deviceModel,"HUAWEI-M860") ||
				Text.equals(deviceModel,"M865") ||
				Text.equals(deviceModel,"SCH-R720")
			)) {
			LOG_STATEMENT_PRIORITY = "D";
			LOG_STATEMENT_TAG = "CallerInfo";
			LOG_STATEMENT_STATEMENT = "compNum: ";
			LogUtil.d("LogReader#setLogMatchingStrings", "Modeled as ---> HUAWEI family", aContext);
		}
		// ZTE-X500
		else if(!Text.isNull(deviceModel) && 
				Text.equals(deviceModel,"ZTE-X500")){
			LOG_STATEMENT_PRIORITY = "E";
			LOG_STATEMENT_TAG = "PhoneApp";
			LOG_STATEMENT_STATEMENT = "isBlackNumber(): number = ";
			LogUtil.d("LogReader#setLogMatchingStrings", "Modeled as ---> ZTE-X500", aContext);
		}
		else if(!Text.isNull(deviceModel) && 
				Text.equals(deviceModel,"LG-MS695")){
			LOG_STATEMENT_PRIORITY = "D";
			LOG_STATEMENT_TAG = "PhoneUtils";
			LOG_STATEMENT_STATEMENT = "checkCnapSpecialCases";
			LogUtil.d("LogReader#setLogMatchingStrings", "Modeled as ---> LG-MS695", aContext);
		}
		else {
			LogUtil.w("LogReader#setLogMatchingStrings", "No model match found, default paramaters being used", aContext);
		}
		// Keep the line prefix in step with the selected priority and tag
		LOG_STATEMENT_PREFIX = LOG_STATEMENT_PRIORITY + "/" + LOG_STATEMENT_TAG;
	}
	
	/**
	 * This method searches the log caches returning the incoming calling number
	 * when available.
	 * 
	 * @param aContext The application context object
	 * @return The incoming number as found by looping through log files
	 */
	public static String getIncomingNumberFromLog(Context aContext) {
		String foundNumber = "";
		String matchLine = "";
		
		InputStream is = null;
		Process process = null;
		
		// Set Log matching based on model #
		setLogMatchingStrings(aContext);
		
		try {
			// -d dumps the current buffer and exits, so the read loop ends. "*:S" silences every
			// other tag, so only the chosen tag at the chosen priority or above comes back.
			process = Runtime.getRuntime().exec("logcat -d " + LOG_STATEMENT_TAG +":"+LOG_STATEMENT_PRIORITY +" *:S");
			is = process.getInputStream();
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			while ((matchLine = bufferedReader.readLine()) != null) {
				// A line needs both the prefix and the statement text. The dump runs oldest first,
				// so the scan goes on to the end and the newest number found is kept.
				if(matchLine.startsWith(LOG_STATEMENT_PREFIX) && matchLine.contains(LOG_STATEMENT_STATEMENT)) {
					String aNumber = regexNumberCheck(matchLine, aContext);
						
					//Could be this line or a latter line that contains the right number in some devices
					if(!Text.isNull(aNumber)) {
						foundNumber = aNumber;
						LogUtil.i("LogReader#getIncomingNumberFromLog", "Found incoming number in log :" + foundNumber, aContext);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including exec being refused, leaves the empty-string result.
			LogUtil.i("LogReader#getIncomingNumberFromLog", "Error while parsing log", aContext);	
		}
		finally{
			IOUtility.safeClose(is);
			if (process != null) {
				process.destroy();
			}
		}
		LogUtil.i("LogReader#getIncomingNumberFromLog", "Returning incoming number of ---> " + foundNumber, aContext);
		// Returns an empty string, never null, when no number was found.
		return foundNumber;
	}
	
	/**
	 * Regex to retrieve numerical 10 digit value from log line.
	 * 
	 * @param logString The log line to match numbers on
	 * @param aContext The application context
	 * @return The 10 digit phone number found or an empty string
	 */
	public static String regexNumberCheck(String logString, Context aContext) {
		//Pull out just the number, in any of the various formats
		String numberRegex = "\\(?[0-9]{3}\\)?[- ]?[\\d]{3}[\\- ]?[\\d]{4}";
		try {
			// Accepts forms like "(555) 123-4567", "555 123 4567" or "5551234567". Only the first
			// match is used, and stripping non-digits gives "5551234567".
			Pattern numberPattern = Pattern.compile(numberRegex);
			Matcher numberMatcher = numberPattern.matcher(logString);
			if(numberMatcher.find()) {
				return Text.stripNonNumericCharacters(numberMatcher.group());
			}
		}
		catch(RuntimeException e) {
			LogUtil.e("LogReader#regexNumberCheck", "Error checking for regex ---> ", aContext);
		}
		// Returns an empty string when nothing matches or the pattern fails.
		return "";
	}
}
