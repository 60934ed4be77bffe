/*
 * Bundles the result of a signing step: a signature image string, the signature field name, a
 * document version, the signed document bytes, and optional document and signature ids. Values
 * come in through a constructor or the setters and are stored by reference, with no checks.
 */
package cz.obvator.sdk.dto;

public class SignOutput {
	
	private String signatureImageBase64;
	private String signatureFieldName;
	/**
	 * This is a boxed Integer, so it stays null when the object is built with the no-argument
	 * constructor and never set.
	 */
	private Integer documentVersion;
	private byte[] signedDocument;
	private Integer docid;
	private Integer sigid;

	public SignOutput() {
		super();
	}

	/**
	 * Leaves docid and sigid null. Use the six-argument form, or the setters, when those ids are
	 * known.
	 */
	public SignOutput(String image, String fieldName, Integer version, byte[] doc) {
		super();
		this.documentVersion=version;
		this.signatureImageBase64 = image;
		this.signatureFieldName = fieldName;
		this.signedDocument = doc;
	}

	/**
	 * Sets the same four values as the shorter constructor and also stores the document and
	 * signature ids.
	 */
	public SignOutput(String image, String fieldName, Integer version, byte[] doc, Integer docid, Integer sigid) {
		super();
		this.documentVersion=version;
		this.signatureImageBase64 = image;
		this.signatureFieldName = fieldName;
		this.signedDocument = doc;
		this.docid = docid;
		this.sigid = sigid;
	}

	public String getSignatureImageBase64() {
		return signatureImageBase64;
	}

	public void setSignatureImageBase64(String signatureImageBase64) {
		this.signatureImageBase64 = signatureImageBase64;
	}

	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}

	public Integer getDocumentVersion() {
		return documentVersion;
	}

	public void setDocumentVersion(Integer documentVersion) {
		this.documentVersion = documentVersion;
	}

	public byte[] getSignedDocument() {
		return signedDocument;
	}

	public void setSignedDocument(byte[] signedDocument) {
		this.signedDocument = signedDocument;
	}

	public Integer getDocid() {
		return docid;
	}

	public void setDocid(Integer docid) {
		this.docid = docid;
	}

	public Integer getSigid() {
		return sigid;
	}

	public void setSigid(Integer sigid) {
		this.sigid = sigid;
	}
}
