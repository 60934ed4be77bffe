package cz.obvator.sdk.sign;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Appends the long-term validation data (DSS) of a document's last signature.
 */
public class AddValidationInformation {

	public byte[] validateSignature(byte[] signedPdf) throws IOException {
		// the validation reads the certificates through the BouncyCastle provider; a second add is ignored
		Security.addProvider(new BouncyCastleProvider());
		File in = File.createTempFile("ltv_in_", ".pdf");
		File out = File.createTempFile("ltv_out_", ".pdf");
		try {
			Files.write(in.toPath(), signedPdf);
			new org.apache.pdfbox.examples.signature.validation.AddValidationInformation().validateSignature(in, out);
			return Files.readAllBytes(out.toPath());
		} finally {
			in.delete();
			out.delete();
		}
	}
}
