/*
 * A plain holder with public fields and no logic; the response handler fills it from the parsed
 * card block and posts it.
 */
package cn.com.ralvivan.model;

/** An ID card's fields as read from the card. */
public class IdentityCard {

	public String name;
	public String sex;
	public String ehtnic;
	public String birthday;
	public String address;
	public String number;
	public String signedBy;
	public String startDate;
	public String endDate;
	public String DN;
	public String SAMID;
	public String originalString;
	public String checkcode;
	public byte[] originalBytes;
}
