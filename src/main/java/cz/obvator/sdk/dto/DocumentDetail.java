/*
 * Carries a document waiting to be signed: its bytes, a list of signature details, an optional id
 * and a version number. Every setter stores the reference it is given, with no checks.
 */
package cz.obvator.sdk.dto;

import java.util.ArrayList;

public class DocumentDetail implements Cloneable{
	byte[] docToSign;
	ArrayList<SignatureDetail> signatureDetails;
	Integer docid;
	/**
	 * A new object starts at 0 because this is a primitive int, while the boxed docid stays null
	 * until set.
	 */
	int version=0;
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares its byte array and signature list
	 * with the source, and changes to either show in both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public byte[] getDocToSign() {
		return docToSign;
	}
	public void setDocToSign(byte[] docToSign) {
		this.docToSign = docToSign;
	}
	public ArrayList<SignatureDetail> getSignatureDetails() {
		return signatureDetails;
	}
	public void setSignatureDetails(ArrayList<SignatureDetail> signatureDetails) {
		this.signatureDetails = signatureDetails;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public Integer getDocid() {
		return docid;
	}
	public void setDocid(Integer docid) {
		this.docid = docid;
	}
}
