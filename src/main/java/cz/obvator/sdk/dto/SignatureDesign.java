/*
 * Holds the settings for how a signature is drawn, as a flat set of boxed fields, so any setting
 * left unassigned stays null instead of taking a default. Several settings come as an Integer
 * beside a String with the same stem: time, IP, name, text and second text. The getters and
 * setters read or write each field on its own, with no check that tied fields agree. Objects start
 * empty, are filled through the setters, and can be copied with clone.
 */
package cz.obvator.sdk.dto;

/**
 * Class for containing of signature design attributes. 
 *
 */
public class SignatureDesign implements Cloneable{
	
	/**
	 * The id and version of this design. Both are boxed and stay null until they are set.
	 */
	private Integer sdId;
	private Integer sdVersion;
	private String sdType;
	private Integer sdTime;
	private String sdTimeFormat;
	private Integer sdIp;
	private String sdIpValue;
	private Integer sdName;
	private String sdNameValue;
	private Integer sdText;
	private String sdTextFormat;
	private Integer sdText2;
	private String sdText2Format;
	private Integer sdTextSize;
	private String sdTextColor;
	private String sdTextFont;
	private String sdSignColor;
	private String sdSignFont;
	/**
	 * A Boolean rather than a boolean, so it has three states: true, false, and null when unset.
	 * Unboxing a null returned by getSdBorder into a boolean throws NullPointerException.
	 */
	private Boolean sdBorder;
	/**
	 * Kept only as a string. Nothing in this class opens the path or checks that it exists.
	 */
	private String sdImgPath;
	private Integer sdEntityId;
	private String sdEntityType;
	
	/**
	 * A field-by-field copy is enough here. Every field holds an immutable Integer, String or
	 * Boolean, so setting a value on the clone never changes the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public Integer getSdId() {
		return sdId;
	}
	public void setSdId(Integer sdId) {
		this.sdId = sdId;
	}
	public Integer getSdVersion() {
		return sdVersion;
	}
	public void setSdVersion(Integer sdVersion) {
		this.sdVersion = sdVersion;
	}
	public Integer getSdTime() {
		return sdTime;
	}
	public void setSdTime(Integer sdTime) {
		this.sdTime = sdTime;
	}
	public Integer getSdIp() {
		return sdIp;
	}
	public void setSdIp(Integer sdIp) {
		this.sdIp = sdIp;
	}
	public Integer getSdName() {
		return sdName;
	}
	public void setSdName(Integer sdName) {
		this.sdName = sdName;
	}
	public Integer getSdText() {
		return sdText;
	}
	public void setSdText(Integer sdText) {
		this.sdText = sdText;
	}
	public String getSdTextFormat() {
		return sdTextFormat;
	}
	public void setSdTextFormat(String sdTextFormat) {
		this.sdTextFormat = sdTextFormat;
	}
	public Integer getSdTextSize() {
		return sdTextSize;
	}
	public void setSdTextSize(Integer sdTextSize) {
		this.sdTextSize = sdTextSize;
	}
	public String getSdType() {
		return sdType;
	}
	public void setSdType(String sdType) {
		this.sdType = sdType;
	}
	public String getSdTimeFormat() {
		return sdTimeFormat;
	}
	public void setSdTimeFormat(String sdTimeFormat) {
		this.sdTimeFormat = sdTimeFormat;
	}
	public String getSdTextColor() {
		return sdTextColor;
	}
	public void setSdTextColor(String sdTextColor) {
		this.sdTextColor = sdTextColor;
	}
	public String getSdTextFont() {
		return sdTextFont;
	}
	public void setSdTextFont(String sdTextFont) {
		this.sdTextFont = sdTextFont;
	}
	public String getSdSignColor() {
		return sdSignColor;
	}
	public void setSdSignColor(String sdSignColor) {
		this.sdSignColor = sdSignColor;
	}
	public String getSdSignFont() {
		return sdSignFont;
	}
	public void setSdSignFont(String sdSignFont) {
		this.sdSignFont = sdSignFont;
	}
	public String getSdImgPath() {
		return sdImgPath;
	}
	public void setSdImgPath(String sdImgPath) {
		this.sdImgPath = sdImgPath;
	}
	public Boolean getSdBorder() {
		return sdBorder;
	}
	public void setSdBorder(Boolean sdBorder) {
		this.sdBorder = sdBorder;
	}
	public Integer getSdEntityId() {
		return sdEntityId;
	}
	public void setSdEntityId(Integer sdEntityId) {
		this.sdEntityId = sdEntityId;
	}
	public String getSdEntityType() {
		return sdEntityType;
	}
	public void setSdEntityType(String sdEntityType) {
		this.sdEntityType = sdEntityType;
	}
	public Integer getSdText2() {
		return sdText2;
	}
	public void setSdText2(Integer sdText2) {
		this.sdText2 = sdText2;
	}
	public String getSdText2Format() {
		return sdText2Format;
	}
	public void setSdText2Format(String sdText2Format) {
		this.sdText2Format = sdText2Format;
	}
	public String getSdIpValue() {
		return sdIpValue;
	}
	public void setSdIpValue(String sdIpValue) {
		this.sdIpValue = sdIpValue;
	}
	public String getSdNameValue() {
		return sdNameValue;
	}
	public void setSdNameValue(String sdNameValue) {
		this.sdNameValue = sdNameValue;
	}

}
