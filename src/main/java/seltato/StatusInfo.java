/*
 * Holds a status code with an optional message or level; the date constructor stores the date as a
 * message formatted in the default locale's date-time style.
 */
package seltato;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusInfo {
	// Constructor
	public StatusInfo(int code, String msg) {
		this.code = code ;
		message = msg ;
		return ;
	}
	
	public StatusInfo(int code) {
		this(code, (String)null) ;
	}

	public StatusInfo(int code, int auditId) {
		this.code = code ;
		this.level = auditId ;
		return ;
	}

	public StatusInfo(int code, Date expiredTime) {
		this.code = code ;
		message = SimpleDateFormat.getDateTimeInstance().format(expiredTime) ;
		return ;
	}
	
	// Fields
	private int code = -1;
	private int level ;
	private String message ;
}
