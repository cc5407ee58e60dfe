/*
 * A plain holder with public fields and no logic: a display form of a card, kept apart from
 * IdentityCard, with the portrait as raw bytes.
 */
package cn.com.ralvivan.model;

/** An ID card as the app shows it: formatted dates and the decoded portrait. */
public class IdentityCardZ {

	public String address;
	public String birth;
	public String cardNo;
	public String dn;
	public String ethnicity;
	public String name;
	public String period;
	public String SAMID;
	public String sex;
	public String authority;
	public String originalString;
	public String checkcode;
	public byte[] avatar;
	public byte[] originalBytes;
}
