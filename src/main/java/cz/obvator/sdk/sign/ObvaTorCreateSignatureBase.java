package cz.obvator.sdk.sign;

import java.io.IOException;

import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Signing base whose key and certificates are set one by one, with the document's DocMDP
 * (certification) permissions.
 */
public abstract class ObvaTorCreateSignatureBase extends CreateSignatureBase {

	/**
	 * The DocMDP permission of the document's certification signature (1 to 3), or 0 without one.
	 */
	public int getMDPPermission(PDDocument doc) {
		return SigUtils.getMDPPermission(doc);
	}

	/**
	 * Makes the signature a certification signature with the given DocMDP permission.
	 */
	public void setMDPPermission(PDDocument doc, PDSignature signature, int accessPermissions) throws IOException {
		SigUtils.setMDPPermission(doc, signature, accessPermissions);
	}
}
