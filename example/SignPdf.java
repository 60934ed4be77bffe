/*
 * Signs a PDF from the command line. It fills the placement and signer details and picks a
 * biometric design when a fifth argument names a signature PNG, or a digital one otherwise. It
 * passes the PDF bytes, keystore bytes and password to Sign.signDocument, then writes the returned
 * signed bytes to the fourth argument's path.
 */
import cz.obvator.sdk.dto.SignData;
import cz.obvator.sdk.dto.SignOutput;
import cz.obvator.sdk.dto.SignatureDesign;
import cz.obvator.sdk.enums.SignType;
import cz.obvator.sdk.sign.Sign;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Signs a PDF with a PKCS#12 keystore, showing a signature PNG when one is given, else the
 * signer's name: SignPdf in.pdf keystore.p12 password out.pdf [signature.png]
 */
public class SignPdf {
	public static void main(String[] args) throws Exception {
		SignData sf = new SignData();
		// Position and size are percents of page 1: the box starts 55 % from the left and 75 %
		// from the top, and is 35 % wide and 12 % high.
		sf.setPage(1);
		sf.setLocX(55);
		sf.setLocY(75);
		sf.setWidth(35);
		sf.setHeight(12);
		sf.setFirstName("Jana");
		sf.setSecondName("Nováková");
		sf.setIpAddress("192.0.2.10");
		sf.setReason("Agreed");

		String image = args.length > 4 ? Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[4]))) : null;
		SignatureDesign sd = new SignatureDesign();
		sd.setSdType((image != null ? SignType.BIOMETRIC : SignType.DIGITAL).toString());
		sd.setSdName(4);
		sd.setSdIp(6);
		sd.setSdTime(1);
		sd.setSdTimeFormat("dd.MM.yyyy HH:mm");
		sd.setSdBorder(true);

		SignOutput out = Sign.signDocument(Files.readAllBytes(Paths.get(args[0])), null, image, sf,
				Files.readAllBytes(Paths.get(args[1])), args[2].toCharArray(), sd, new File("."), null, false, null);
		// A null result means signing failed, so the process exits with status 1 before any output
		// file is written.
		if (out == null) {
			System.err.println("Signing failed, see the log.");
			System.exit(1);
		}
		Files.write(Paths.get(args[3]), out.getSignedDocument());
		System.out.println("Signed field " + out.getSignatureFieldName() + " into " + args[3]);
	}
}
