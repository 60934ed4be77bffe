/*
 * Checks that signatures carry an RFC 3161 time stamp from a local TimeStampAuthority. One open
 * instance and one that demands basic authentication are started once for the class and stopped
 * after all tests. The sign helper hands the authority's URL and credentials to
 * createSignatureWithDesigner in a TSAData, and assertTimeStamped checks each result the same way.
 * The server-side createSignature path takes the open authority's URL directly.
 */
package cz.obvator.sdk.sign;

import static cz.obvator.sdk.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.obvator.sdk.dto.SignOutput;
import cz.obvator.sdk.dto.TSAData;
import cz.obvator.sdk.enums.SignType;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TimeStampAuthority;

/**
 * The time-stamped signing jobs, against the time-stamp authority stand-in of stubs/.
 */
class TimeStampTest {

	static TimeStampAuthority open;
	static TimeStampAuthority guarded;

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, so url() is the only way to learn the address.
		open = new TimeStampAuthority(0, null, null);
		guarded = new TimeStampAuthority(0, "tsa-user", "tsa-pass");
	}

	@AfterAll
	static void stop() {
		open.close();
		guarded.close();
	}

	private byte[] sign(TimeStampAuthority tsa, String user, String password) throws Exception {
		TSAData tsaData = new TSAData();
		tsaData.setUseTSA(true);
		tsaData.setTsaUrl(tsa.url());
		tsaData.setTsaUsername(user);
		tsaData.setTsaPassword(password);
		SignOutput out = CreateVisibleSignature.createSignatureWithDesigner(KEYSTORE, PIN, pdf(0), 0, null, null,
				design(SignType.DIGITAL), dir, signData(), false, tsaData, null, false, null);
		return out.getSignedDocument();
	}

	/** Checks the signature and its time stamp: the stand-in's token on the hash of the signature value. */
	private static void assertTimeStamped(byte[] pdf, TimeStampAuthority tsa) throws Exception {
		assertEquals(1, verify(pdf));
		try (PDDocument doc = PDDocument.load(pdf)) {
			SignerInformation signer = signer(doc.getLastSignatureDictionary(), pdf);
			// The token sits in the signer's unsigned signature-time-stamp attribute; its first
			// value is parsed back into CMS signed data.
			Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			TimeStampToken token = new TimeStampToken(
					new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
			// The token is validated against this run's authority certificate. Its imprint must
			// equal the SHA-256 of the signature value, so the stamp covers the signature rather
			// than the PDF bytes.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateHolder(tsa.getCertificate())));
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
					token.getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	void signatureCarriesTheTimeStamp() throws Exception {
		assertTimeStamped(sign(open, null, null), open);
	}

	@Test
	void timeStampAuthorityWithCredentials() throws Exception {
		assertTimeStamped(sign(guarded, "tsa-user", "tsa-pass"), guarded);
		// A wrong password or missing credentials get a 401 from the authority, which the signing
		// call reports as an IOException.
		assertThrows(IOException.class, () -> sign(guarded, "tsa-user", "wrong"));
		assertThrows(IOException.class, () -> sign(guarded, null, null));
	}

	@Test
	void serverSignatureWithTimeStamp() throws Exception {
		File document = new File(dir, "contract_1.pdf");
		Files.write(document.toPath(), pdf(0));
		String signed = ObvaTorCreateSignature.createSignature(loadKeystore(), PIN, document, 1, open.url(), null, null,
				"Prague", "Approved", true, 10, 10, 1, 12, "dd.MM.yyyy", Color.BLACK);

		assertEquals(new File(dir, "contract_2.pdf").getAbsolutePath(), signed);
		assertTimeStamped(Files.readAllBytes(new File(signed).toPath()), open);
	}
}
