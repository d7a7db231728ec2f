/*
 * Plain holder of one call history entry, all kept as text. Each field starts as empty text rather
 * than null, so a field no setter has touched reads "".
 */
package org.dralario.bean;

/** One call of the call history. */
public class CallBean {
	/**
	 * Values are shown as given: CallAdapter puts them in the row unformatted.
	 */
	private String date = "";
	private String duration = "";
	private String destinationName = "";
	private String number = "";
	private String cost = "";

	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }
	public String getDestinationName() { return destinationName; }
	public void setDestinationName(String destinationName) { this.destinationName = destinationName; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getCost() { return cost; }
	public void setCost(String cost) { this.cost = cost; }
}
