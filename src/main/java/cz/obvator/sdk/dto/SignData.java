package cz.obvator.sdk.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * Where and for whom a signature is made. Position and size are percents of the page, the page
 * is 1-based; pageWidth, pageHeight and signer are set by the SDK while signing.
 */
public class SignData {
	private int page;
	private float locX;
	private float locY;
	private float width;
	private float height;
	private float pageWidth;
	private float pageHeight;
	/**
	 * The rendering zoom of the signature image is kept between minScale and maxScale.
	 */
	private float minScale = 1;
	private float maxScale = 1;
	/**
	 * Base64 signature image, used when no image is passed to the signing call.
	 */
	private String sigImage;
	private boolean inPerson;
	private String signerName;
	private String firstName;
	private String secondName;
	private String initials;
	private String signer;
	private String bgColor;
	private String location;
	private String reason;
	/**
	 * Signature field to sign, created when the document has none of that name.
	 */
	private String sigName;
	private String ipAddress;
	private boolean validateLTV;
	/**
	 * Fewest drawn pixels of a signature image; null means 10.
	 */
	private Integer treshold;

	public String getFullName() {
		return StringUtils.normalizeSpace(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(secondName));
	}

	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public float getLocX() {
		return locX;
	}
	public void setLocX(float locX) {
		this.locX = locX;
	}
	public float getLocY() {
		return locY;
	}
	public void setLocY(float locY) {
		this.locY = locY;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getPageWidth() {
		return pageWidth;
	}
	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}
	public float getPageHeight() {
		return pageHeight;
	}
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}
	public float getMinScale() {
		return minScale;
	}
	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}
	public float getMaxScale() {
		return maxScale;
	}
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
	public String getSigImage() {
		return sigImage;
	}
	public void setSigImage(String sigImage) {
		this.sigImage = sigImage;
	}
	public boolean getInPerson() {
		return inPerson;
	}
	public void setInPerson(boolean inPerson) {
		this.inPerson = inPerson;
	}
	public String getSignerName() {
		return signerName;
	}
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getSecondName() {
		return secondName;
	}
	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}
	public String getInitials() {
		return initials;
	}
	public void setInitials(String initials) {
		this.initials = initials;
	}
	public String getSigner() {
		return signer;
	}
	public void setSigner(String signer) {
		this.signer = signer;
	}
	public String getBgColor() {
		return bgColor;
	}
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getSigName() {
		return sigName;
	}
	public void setSigName(String sigName) {
		this.sigName = sigName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public boolean getValidateLTV() {
		return validateLTV;
	}
	public void setValidateLTV(boolean validateLTV) {
		this.validateLTV = validateLTV;
	}
	public Integer getTreshold() {
		return treshold;
	}
	public void setTreshold(Integer treshold) {
		this.treshold = treshold;
	}
}
