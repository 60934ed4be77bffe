/*
 * Exercises the signing entry points of Sign and CreateVisibleSignature with the keystore, PIN,
 * blank PDFs and sign and design data from TestData. Each result is reloaded with PDFBox and
 * passed to TestData's verify, whose count must equal the number of signatures applied. Appearance
 * images come back as Base64 text, which image() decodes so the tests can scan them for colours or
 * for where the ink is centred. The temporary folder is the fonts folder given to every call and
 * also scratch space for images and PDFs.
 */
package cz.obvator.sdk.sign;

import static cz.obvator.sdk.TestData.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.obvator.sdk.dto.DocumentDetail;
import cz.obvator.sdk.dto.SignData;
import cz.obvator.sdk.dto.SignOutput;
import cz.obvator.sdk.dto.SignatureDesign;
import cz.obvator.sdk.dto.SignatureDetail;
import cz.obvator.sdk.enums.SignType;
import cz.obvator.sdk.exceptions.SignatureComplexityException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTest {

	@TempDir
	File fonts;

	@Test
	void signDocumentWithDrawnSignature() throws Exception {
		// The bio-data text and the id 7 pass straight through and reappear as ObvaTor entries of
		// the signature dictionary checked below, next to the appearance image's Base64 text.
		SignOutput out = Sign.signDocument(pdf(0), "bio-data", png(drawing()), signData(), KEYSTORE, PIN,
				design(SignType.BIOMETRIC), fonts, null, false, 7);

		assertEquals("Signature1", out.getSignatureFieldName());
		assertEquals(1, out.getDocumentVersion());
		// the drawing, its blank margins cropped, is centred in the appearance
		BufferedImage appearance = image(out.getSignatureImageBase64());
		assertEquals(appearance.getWidth() / 2.0, meanX(appearance, Color.BLACK), 5);
		assertEquals(1, verify(out.getSignedDocument()));
		try (PDDocument doc = PDDocument.load(out.getSignedDocument())) {
			PDSignatureField field = doc.getSignatureFields().get(0);
			COSDictionary sig = field.getSignature().getCOSObject();
			assertEquals("bio-data", sig.getString("ObvaTorBioData"));
			assertEquals(out.getSignatureImageBase64(), sig.getString("ObvaTorSignatureImage"));
			assertEquals("7", sig.getString("ObvaTorSignatureId"));
			// 10 % and 20 % from the top left of a 612 x 792 page, 40 % by 10 % of it
			PDRectangle rect = field.getWidgets().get(0).getRectangle();
			// Traced: x = 0.1 × 612 = 61.2. The top edge lies 0.2 × 792 = 158.4 below the page
			// top, and PDF y counts up from the bottom, so the upper-right y is 792 − 158.4 =
			// 633.6. The width is 0.4 × 612 = 244.8 and the height is 0.1 × 792 = 79.2.
			assertEquals(61.2f, rect.getLowerLeftX(), 0.5f);
			assertEquals(792 - 158.4f, rect.getUpperRightY(), 0.5f);
			assertEquals(244.8f, rect.getWidth(), 0.5f);
			assertEquals(79.2f, rect.getHeight(), 0.5f);
			assertNotNull(field.getWidgets().get(0).getNormalAppearanceStream());
		}
	}

	@Test
	void signerNameIsTheAppearanceWithoutAnImage() throws Exception {
		SignatureDesign sd = design(SignType.DIGITAL);
		// A font name that is absent from the fonts folder does not stop signing. With no image,
		// the appearance shows blue pixels but no black ones.
		sd.setSdSignFont("missing");
		SignOutput out = Sign.signDocument(pdf(0), null, null, signData(), KEYSTORE, PIN, sd, fonts, null, false, null);

		BufferedImage appearance = image(out.getSignatureImageBase64());
		assertTrue(hasColour(appearance, Color.BLUE));
		assertFalse(hasColour(appearance, Color.BLACK));
		try (PDDocument doc = PDDocument.load(out.getSignedDocument())) {
			// without an alias, the certificate's CN with its e-mail name
			assertEquals("Jana Novakova <jana@example.com>", doc.getLastSignatureDictionary().getName());
		}

		File drawn = new File(fonts, "drawn.png");
		ImageIO.write(drawing(), "PNG", drawn);
		// Pointing the design at an image file brings that image's black pixels into the
		// appearance.
		sd.setSdImgPath(drawn.getPath());
		out = Sign.signDocument(pdf(0), null, null, signData(), KEYSTORE, PIN, sd, fonts, null, false, null);
		assertTrue(hasColour(image(out.getSignatureImageBase64()), Color.BLACK));
		assertEquals(1, verify(out.getSignedDocument()));
	}

	@Test
	void signerNameUsesTheFontOfTheFontsFolder() throws Exception {
		Path font;
		// Takes the first TrueType file found under the usual Linux font folder; where there is
		// none, the assumption below skips the test instead of failing it.
		try (Stream<Path> files = Files.walk(new File("/usr/share/fonts").toPath())) {
			font = files.filter(p -> p.toString().endsWith(".ttf")).findFirst().orElse(null);
		}
		assumeTrue(font != null, "no TrueType font on this machine");
		Files.copy(font, new File(fonts, "sigfont.ttf").toPath());
		SignData sf = signData();
		sf.setSigner("Jana Novakova");
		sf.setPageWidth(612);
		sf.setPageHeight(792);
		SignatureDesign sd = design(SignType.DIGITAL);
		// The font is named by the copied file's name without .ttf. An image that differs from the
		// one made with the missing name shows that the file was used.
		sd.setSdSignFont("sigfont");
		String withFont = CreateVisibleSignature.signatureImage(sf, sd, null, fonts, false, false);
		sd.setSdSignFont("missing");
		String fallback = CreateVisibleSignature.signatureImage(sf, sd, null, fonts, false, false);
		assertNotEquals(fallback, withFont);
		// the font file is closed once it is read
		File fontFile = new File(fonts, "sigfont.ttf").getCanonicalFile();
		// On Linux, /proc/self/fd holds one link per open descriptor of this process. Canonical
		// paths resolve those links, so a match would mean the font is still open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(fontFile, fd.getCanonicalFile());
		}
	}

	@Test
	void emptySignatureImageIsRefused() throws Exception {
		BufferedImage blank = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
		assertThrows(SignatureComplexityException.class, () -> CreateVisibleSignature.createSignatureWithDesigner(KEYSTORE,
				PIN, pdf(0), 0, blank, null, design(SignType.BIOMETRIC), fonts, signData(), false, null, null, false, null));
		// The same blank drawing passed through Sign.signDocument yields null instead of the
		// exception, so callers of that entry point must check for null.
		assertNull(Sign.signDocument(pdf(0), null, png(blank), signData(), KEYSTORE, PIN, design(SignType.BIOMETRIC), fonts,
				null, false, null));
	}

	@Test
	void multiSignDocuments() throws Exception {
		ArrayList<DocumentDetail> docs = new ArrayList<>();
		// Builds two documents with two signature requests each: ids 11 and 12 on document 1, and
		// 21 and 22 on document 2. In each, the first request is unnamed and the second names the
		// field approval.
		for (int docid = 1; docid <= 2; docid++) {
			DocumentDetail dd = new DocumentDetail();
			dd.setDocid(docid);
			dd.setDocToSign(pdf(0));
			dd.setSignatureDetails(new ArrayList<>(Arrays.asList(detail(10 * docid + 1, null), detail(10 * docid + 2, "approval"))));
			docs.add(dd);
		}
		List<SignOutput> outs = Sign.multiSignDocuments(docs, KEYSTORE, PIN, fonts, null, false);

		assertEquals(4, outs.size());
		// Outputs come document by document and then in request order. For i = 3: docid 3/2+1 = 2,
		// sigid 10×2+3%2+1 = 22, version 3%2+1 = 2, and the field is approval. An unnamed request
		// gets Signature1.
		for (int i = 0; i < 4; i++) {
			SignOutput out = outs.get(i);
			assertEquals(i / 2 + 1, out.getDocid());
			assertEquals(10 * (i / 2 + 1) + i % 2 + 1, out.getSigid());
			assertEquals(i % 2 + 1, out.getDocumentVersion());
			assertEquals(i % 2 == 0 ? "Signature1" : "approval", out.getSignatureFieldName());
		}
		byte[] signedTwice = outs.get(3).getSignedDocument();
		assertEquals(2, verify(signedTwice));

		// the named field is signed already
		SignData again = signData();
		again.setSigName("approval");
		// Asking to sign a field that already carries a signature returns null, not an exception.
		assertNull(Sign.signDocument(signedTwice, null, null, again, KEYSTORE, PIN, design(SignType.DIGITAL), fonts, null,
				false, null));
	}

	private static SignatureDetail detail(int sigid, String sigName) {
		SignatureDetail detail = new SignatureDetail();
		detail.setSigid(sigid);
		detail.setSf(signData());
		detail.getSf().setSigName(sigName);
		detail.setSd(design(SignType.DIGITAL));
		return detail;
	}

	@Test
	void initialsAreTheSignerName() throws Exception {
		SignData sf = signData();
		sf.setInitials("X.Y.");
		// When initials are set, they become the signature dictionary's name exactly as given;
		// without them, the expected name is J.N.
		assertEquals("X.Y.", signedName(sf));
		assertEquals("J.N.", signedName(signData()));
	}

	private String signedName(SignData sf) throws Exception {
		SignOutput out = CreateVisibleSignature.createSignatureWithDesigner(KEYSTORE, PIN, pdf(0), 0, null, null,
				design(SignType.DIGITAL), fonts, sf, true, null, "signer", false, null);
		try (PDDocument doc = PDDocument.load(out.getSignedDocument())) {
			return doc.getLastSignatureDictionary().getName();
		}
	}

	@Test
	void demoModeShowsTheDemoTexts() throws Exception {
		SignatureDesign sd = design(SignType.DIGITAL);
		// Demo mode rewrites the design object passed in: both text formats become ACME DEMO,
		// sdName becomes 0 and the appearance shows red.
		SignOutput out = Sign.signDocument(pdf(0), null, null, signData(), KEYSTORE, PIN, sd, fonts, null, true, null);

		assertEquals("ACME DEMO", sd.getSdTextFormat());
		assertEquals("ACME DEMO", sd.getSdText2Format());
		assertEquals(0, sd.getSdName());
		assertTrue(hasColour(image(out.getSignatureImageBase64()), Color.RED));
	}

	@Test
	void longTermValidationAddsTheCertificate() throws Exception {
		SignData sf = signData();
		sf.setValidateLTV(true);
		SignOutput out = Sign.signDocument(pdf(0), null, null, sf, KEYSTORE, PIN, design(SignType.DIGITAL), fonts, null,
				false, null);

		// Long-term validation adds a DSS dictionary to the catalog whose Certs array holds
		// exactly one entry, and the signature must still verify afterwards.
		try (PDDocument doc = PDDocument.load(out.getSignedDocument())) {
			COSDictionary dss = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
			COSArray certs = (COSArray) dss.getDictionaryObject(COSName.getPDFName("Certs"));
			assertEquals(1, certs.size());
		}
		assertEquals(1, verify(out.getSignedDocument()));
	}

	@Test
	void signatureImageIsSizedFromSignData() throws Exception {
		SignData sf = signData();
		sf.setSigner("Jana Novakova");
		sf.setPageWidth(612);
		sf.setPageHeight(792);
		BufferedImage image = image(CreateVisibleSignature.signatureImage(sf, design(SignType.BIOMETRIC), drawing(), fonts,
				false, false));
		// 40 % of the page is rendered 800 pixels wide, the height keeps the ratio of 244.8 x 79.2 points
		assertEquals(800, image.getWidth());
		// 800 × 79.2 / 244.8 = 258.8, so the height is cut to 258 rather than rounded to 259.
		assertEquals(258, image.getHeight());
		assertTrue(hasColour(image, Color.BLACK));
	}

	@Test
	void revokeSignatureOfAField() throws Exception {
		SignData sf = signData();
		sf.setSigName("approval");
		byte[] signed = Sign.signDocument(pdf(0), null, null, sf, KEYSTORE, PIN, design(SignType.DIGITAL), fonts, null,
				false, null).getSignedDocument();
		File in = new File(fonts, "signed.pdf");
		File out = new File(fonts, "revoked.pdf");
		Files.write(in.toPath(), signed);

		CreateVisibleSignature.revokeSignPDF(in, out, "approval");
		byte[] revoked = Files.readAllBytes(out.toPath());
		// The revoked file begins with every byte of the signed one, so revocation only appends.
		// The field stays in the form but loses both its signature and its appearance.
		assertArrayEquals(signed, Arrays.copyOf(revoked, signed.length));
		try (PDDocument doc = PDDocument.load(revoked)) {
			PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("approval");
			assertNull(field.getSignature());
			assertNull(field.getWidgets().get(0).getAppearance());
		}
		// An unknown field name fails with exactly this message, and a missing input file fails
		// with an IOException.
		assertEquals("PDSignatureField not exist",
				assertThrows(Exception.class, () -> CreateVisibleSignature.revokeSignPDF(in, out, "other")).getMessage());
		assertThrows(java.io.IOException.class,
				() -> CreateVisibleSignature.revokeSignPDF(new File(fonts, "none.pdf"), out, "approval"));
	}
}
