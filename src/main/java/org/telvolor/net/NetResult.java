/*
 * Holds a network outcome that cannot change: a success flag, a status code and a reason. toString
 * prints "success", or "failed" followed by the code and reason.
 */
package org.telvolor.net;

/** 
 * Net action result, used when a plain {@code int} is not enough
 */ 
public class NetResult {
	
	public final boolean success;
	public final int statusCode;
	public final String errorReason;
	
	public NetResult(boolean success, int statusCode, String errorReason) {
		super();
		this.success = success;
		this.statusCode = statusCode;
		this.errorReason = errorReason;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.success? "success" : "failed").append('\n');
		if (!this.success) {
			sb.append("error=").append(this.statusCode)
			.append(" ").append(this.errorReason);
		}
		return sb.toString();
	}
	
}
